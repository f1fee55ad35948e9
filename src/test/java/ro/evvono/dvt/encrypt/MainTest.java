/*
 * Tests the command-line tool end to end by running Main in a separate JVM inside a temporary
 * directory and checking its exit code, standard output and standard error. setUp writes one RSA
 * public key under several file names and formats, plus a small design, so each test can pass
 * relative paths. The recipe tests compare the printed text exactly, and the encryption tests call
 * open, which undoes each protected envelope with the matching private key. That check verifies
 * the HMAC tag and recovers the plaintext regions.
 */
package ro.evvono.dvt.encrypt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
	private static final String DESIGN = "module top;\n"
			+ "// a `protect marker in a comment\n"
			+ "`pragma protect begin\nassign b = ~a;\n`pragma protect end\n"
			+ "`protect\nwire $x = a;\n`endprotect\n"
			+ "endmodule\n";
	/**
	 * With (?s) the dot spans newlines, and the lazy .*? stops at the first end_protected, so each
	 * envelope is a separate match. Group 1 is the text the tag covers, and group 2 is the quoted
	 * Base64 tag written right after it.
	 */
	private static final Pattern ENVELOPE = Pattern.compile("(?s)(`pragma protect begin_protected\n.*?`pragma protect end_protected)=\"([^\"]*)\"");

	/**
	 * Static, so it is shared by setUp and every test, and all key and design files live in one
	 * directory.
	 */
	@TempDir
	static Path dir;
	static KeyPair vendor;
	static Path vendorPem;
	static Path design;

	/**
	 * One finished child process: its exit status and its full stdout and stderr decoded as UTF-8.
	 */
	record Run(int code, String out, String err) {}

	@BeforeAll
	static void setUp() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		vendor = generator.generateKeyPair();
		// Builds a standard SubjectPublicKeyInfo PEM with 64-character Base64 lines.
		String pem = "-----BEGIN PUBLIC KEY-----\n"
				+ Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(vendor.getPublic().getEncoded())
				+ "\n-----END PUBLIC KEY-----\n";
		vendorPem = Files.writeString(dir.resolve("dvt_key_acme_20260101.pem"), pem);
		// Same key under a name with no vendor segment, which the tool rejects as not
		// vendor-specific.
		Files.writeString(dir.resolve("dvt_key_20261109.pem"), pem);
		Files.writeString(dir.resolve("plain.pem"), pem);
		Files.writeString(dir.resolve("dvt_key_acme_20260101.txt"), pem);
		// CRLF line endings must give the same recipe as LF, apart from the key name.
		Files.writeString(dir.resolve("dvt_key_crlf_20260101.pem"), pem.replace("\n", "\r\n"));
		// Only the header is changed to the PKCS#1 label, and the tests expect this file to be
		// rejected.
		Files.writeString(dir.resolve("dvt_key_pkcs_20260101.pem"), pem.replace("PUBLIC KEY", "RSA PUBLIC KEY"));
		design = Files.writeString(dir.resolve("design.v"), DESIGN);
	}

	static Run main(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), Main.class.getName()));
		command.addAll(List.of(args));
		// The working directory is the temp dir, so bare names such as design.v and recipe.txt
		// resolve against it.
		Process process = new ProcessBuilder(command).directory(dir.toFile()).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		// Both streams are read to the end before waitFor, so the exit code belongs to a process
		// that has finished writing.
		return new Run(process.waitFor(), out, err);
	}

	static void assertFails(String message, String... args) throws Exception {
		Run run = main(args);
		assertEquals(1, run.code(), run.err());
		// This is a prefix match, because the messages under test are followed by a path or other
		// detail.
		assertTrue(run.err().startsWith("[ERROR] " + message), run.err());
	}

	/**
	 * Returns the Base64 text between the named marker line and the next named marker, with line
	 * breaks removed. The marker is assumed to be present.
	 */
	static String block(String envelope, String name, String next) {
		String marker = "`pragma protect " + name + "\n";
		int begin = envelope.indexOf(marker) + marker.length();
		return envelope.substring(begin, envelope.indexOf("\n`pragma protect " + next, begin)).replace("\n", "");
	}

	/** Opens each envelope of the output as its reader would, giving back the protected bodies. */
	static List<String> open(String output, PrivateKey key) throws Exception {
		List<String> bodies = new ArrayList<>();
		Matcher envelope = ENVELOPE.matcher(output);
		while (envelope.find()) {
			Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
			rsa.init(Cipher.DECRYPT_MODE, key);
			byte[] block = rsa.doFinal(Base64.getDecoder().decode(block(envelope.group(1), "key_block", "end_toolblock")));
			// Raw RSA returns the whole modulus-sized block, 256 bytes for the 2048-bit test key.
			// The last 64 bytes are the secret: bytes 0–31 are the AES-256 key and bytes 32–63 are
			// the HMAC key.
			byte[] root = Arrays.copyOfRange(block, block.length - 64, block.length);

			Mac mac = Mac.getInstance("HmacSHA512");
			mac.init(new SecretKeySpec(root, 32, 32, "HmacSHA512"));
			// The tag covers the exact envelope text from begin_protected through end_protected,
			// newlines included.
			String tag = Base64.getEncoder().encodeToString(mac.doFinal(envelope.group(1).getBytes(StandardCharsets.UTF_8)));
			assertEquals(envelope.group(2), tag);

			byte[] data = Base64.getDecoder().decode(block(envelope.group(1), "data_block", "end_protected"));
			Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The first 16 bytes of the data block are the CBC IV, and the rest is ciphertext.
			aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(root, 0, 32, "AES"), new IvParameterSpec(data, 0, 16));
			bodies.add(new String(aes.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8));
		}
		return bodies;
	}

	static void assertDesignProtected(String output) throws Exception {
		assertTrue(output.startsWith("module top;\n// a `protect marker in a comment\n`pragma protect begin_protected\n"), output);
		// The output must end with the tag's closing quote followed by the untouched endmodule
		// line.
		assertTrue(output.endsWith("\"\nendmodule\n"), output);
		// Both regions must be recovered in source order, with their trailing newline.
		assertEquals(List.of("assign b = ~a;\n", "wire $x = a;\n"), open(output, vendor.getPrivate()));
	}

	@Test
	void genRecipeWithCommonKey() throws Exception {
		Run run = main("-gen_recipe", "-author", "Jane Doe", "-author_info", "Chip Co");
		assertEquals(0, run.code(), run.err());
		// With no key file, the recipe names the common key and carries no key_public_key line.
		// The expected text ends without a newline.
		assertEquals("`pragma protect version=3\n"
				+ "`pragma protect author=\"Jane Doe\", author_info=\"Chip Co\"\n"
				+ "`pragma protect begin_toolblock\n"
				+ "`pragma protect key_keyowner=\"Acme Tools\", key_keyname=\"dvt_key_20261109\"\n"
				+ "`pragma protect key_method=\"rsa_no_padding\"\n"
				+ "`pragma protect end_toolblock\n"
				+ "`pragma protect data_method=\"aes256-cbc-hmac-sha512\"", run.out());

		assertFails("'gen_recipe' argument requires -author_info", "-gen_recipe", "-author", "Jane Doe");
		assertFails("Unrecognized option: -bogus", "-bogus");
	}

	@Test
	void genRecipeWithVendorKey() throws Exception {
		Run run = main("-gen_recipe", "-author", "A", "-author_info", "B", "-rsa_public_key", vendorPem.toString());
		assertEquals(0, run.code(), run.err());
		// The key name is the file name minus .pem. The key itself is printed as single-line
		// Base64 of its DER encoding.
		assertTrue(run.out().contains("key_keyname=\"dvt_key_acme_20260101\"\n`pragma protect key_method=\"rsa_no_padding\"\n"
				+ "`pragma protect key_public_key\n" + Base64.getEncoder().encodeToString(vendor.getPublic().getEncoded()) + "\n"), run.out());

		Run crlf = main("-gen_recipe", "-author", "A", "-author_info", "B", "-rsa_public_key", "dvt_key_crlf_20260101.pem");
		// Swapping one name segment makes the outputs equal, which shows the CRLF file is read
		// exactly like the LF one.
		assertEquals(run.out().replace("acme", "crlf"), crlf.out());

		assertFails("Could not read the public key content: ", "-gen_recipe", "-author", "A", "-author_info", "B", "-rsa_public_key", "dvt_key_pkcs_20260101.pem");
		assertFails("The key file is not vendor-specific: ", "-gen_recipe", "-author", "A", "-author_info", "B", "-rsa_public_key", "dvt_key_20261109.pem");
		assertFails("The key file is not vendor-specific: ", "-gen_recipe", "-author", "A", "-author_info", "B", "-rsa_public_key", "plain.pem");
		assertFails("Public key file does not have a .pem extension", "-gen_recipe", "-author", "A", "-author_info", "B", "-rsa_public_key", "dvt_key_acme_20260101.txt");
	}

	@Test
	void useRecipe() throws Exception {
		String recipe = main("-gen_recipe", "-author", "A", "-author_info", "B", "-rsa_public_key", vendorPem.toString()).out();
		Files.writeString(dir.resolve("recipe.txt"), recipe);
		Run run = main("-use_recipe", "recipe.txt", "-file", "design.v");
		assertEquals(0, run.code(), run.err());
		assertDesignProtected(run.out());
		assertTrue(run.out().contains("`pragma protect author=\"A\"\n`pragma protect author_info=\"B\"\n"), run.out());

		Files.writeString(dir.resolve("old.txt"), recipe.replace("`pragma protect version=3\n", ""));
		// A recipe that lacks the version line is refused.
		assertFails("Missing `pragma protect version=3", "-use_recipe", "old.txt", "-file", "design.v");
		assertFails("'use_recipe' argument requires -file", "-use_recipe", "recipe.txt");
	}

	@Test
	void recipeAndEncryption() throws Exception {
		Run run = main("-author", "A", "-author_info", "B", "-file", "design.v", "-rsa_public_key", vendorPem.toString());
		assertEquals(0, run.code(), run.err());
		assertDesignProtected(run.out());

		run = main("-author", "A", "-author_info", "B", "-file", "design.v");
		assertEquals(0, run.code(), run.err());
		Matcher envelope = ENVELOPE.matcher(run.out());
		assertTrue(envelope.find(), run.out());
		assertTrue(envelope.group(1).contains("key_keyname=\"dvt_key_20261109\""), envelope.group(1));
		// Without a vendor key, the common key is used. Its private part is unavailable here, so
		// only the block size is checked: 512 bytes of raw RSA output means a 4096-bit modulus.
		assertEquals(512, Base64.getDecoder().decode(block(envelope.group(1), "key_block", "end_toolblock")).length);

		assertFails("Input file path", "-author", "A", "-author_info", "B", "-file", "missing.v");
	}
}
