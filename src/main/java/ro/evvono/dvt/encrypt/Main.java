package ro.evvono.dvt.encrypt;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Command-line tool that generates `pragma protect recipes and encrypts the protected regions of files.
 */
public class Main {
	/**
	 * Maps a common key name to its Base64 X.509 public key. A recipe naming a well-formed common
	 * key that is absent here gets no key from this map.
	 */
	private static final Map<String, String> commonKeys;
	/**
	 * Used with matches(), so the whole name must be dvt_key_ plus eight digits with month 01 to
	 * 12 and day 01 to 31. The day is not checked against the month.
	 */
	private static final Pattern commonKeyNamePattern;
	/**
	 * The vendor part is one or two alphanumeric segments joined by _, followed by the date.
	 * dvt_key_20261109 has no vendor segment and does not match.
	 */
	private static final Pattern vendorKeyNamePattern;
	private static final String agentInfo;
	/**
	 * Comments are the first alternative, so a protect marker inside a comment matches as a
	 * comment and is left untouched. (?s) lets the body span lines, the lazy .*? pairs each begin
	 * with the nearest end, and group 7 is the body between the markers.
	 */
	private static final Pattern protectedRegionPattern;
	
	static {
		// Public keys known by all tools
		commonKeys = new HashMap<>();
		commonKeys.put("dvt_key_20261109", // Name of the public key
													"MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEA0I1TLWFkapiC1"
													+ "6HLB3oG97uQuI7vDxdbvM3evE9AHiVo2c2nOFfyoXFAN9J/RPWHFQf7B"
													+ "7kiqqZNTZrTbXLP6KR4e1pwwWm/jIATO2oJNf4ExsJ+n7hG91Ms2sRSz"
													+ "i3GatlKNfElv+Fd+1jwq9+YeMJK266v/g6UIOqtg15EuMoGIHXUSi+c4"
													+ "1YdBQiOpLeBXpROHakJkCQ3zdHA+I9GJCqiq2DqRIjJjgNa1lTtlQwC1"
													+ "oEf1GVQSypXHqdhM7xsKRW9o3Vb3Jd7ZQlolqIB+ZBhtEHw6QKKHcbmm"
													+ "Vj4BY/5pACge/VVl6VwRa0fHafCGOywQXa8dxghMBjuGXQwewSMNWzwj"
													+ "3WBIGGs5J5tVDVjaQeY/fEFjDoH7ZXhiaY2gd/qO15K15LNXsgnKeWcY"
													+ "inZRcUwEySaF77Fc2cbX9mCUyPt1t+nw0OUT0EnWf0Yom6GZmkImDxkU"
													+ "X70fs1OIp7G9fn2zSA2ZVK8WMsS2Ak+JAdtmUmc8gT7YitG4QfJ12VQV"
													+ "Sr7Zyxh96CQc0NcalS0WQoXb6Jtzf/9rCZJNixzuB/7hNayQRRoZqMCo"
													+ "T2OJvrglg9qrgpl5uUdCS8fYtiCTT7aERcCenDoF2i0uIjMrD2//l+zL"
													+ "tGfpGYaps8LZaIP09m1m5qLk0DNjTLsU2wIlflQ9hfVI304TVfNpFkCA"
													+ "wEAAQ==");

		// Common keys must be named according to the format dvt_key_YYYYMMDD
		commonKeyNamePattern = Pattern.compile("^dvt_key_(\\d{4}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01]))");
		
		// Vendor specific keys must be named according to the format dvt_key_${VENDOR}_YYYYMMDD
		vendorKeyNamePattern = Pattern.compile("^dvt_key_([a-zA-Z0-9]+(?:_[a-zA-Z0-9]+)?)_(\\d{4}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01]))");
		
		// Info about this Java application
		String version;
		try {
			// getPackage can return null, and the version is null without a manifest entry. Both
			// cases fall back to 0.0.0.
			version = Main.class.getPackage().getImplementationVersion();
		}
		catch (Exception e) {
			version = "0.0.0";
		}
		if (version == null || version.isBlank()) {
			version = "0.0.0";
		}
		agentInfo = "`pragma protect encrypt_agent_info=\"version:" + version + "\"";
		
		// Regex to search for protected regions
		protectedRegionPattern = Pattern.compile("(?s)((/\\*.*?\\*/)|(//[^\\r\\n]*))|(((`pragma protect begin|`protect)\\s+)(.*?)((`pragma protect end|`endprotect)))");
	}
	
    /**
     * Modes are tried in the order gen_recipe, use_recipe, then combined recipe and encryption.
     * gen_recipe wins when several are given, and it ignores -file.
     */
    public static void main(String[] args) {
		Options options = new Options();
		options.addOption(OptionBuilder.hasOptionalArg().create("gen_recipe"));
		options.addOption(OptionBuilder.hasOptionalArg().create("author"));
		options.addOption(OptionBuilder.hasOptionalArg().create("author_info"));
		options.addOption(OptionBuilder.hasOptionalArg().create("rsa_public_key"));
		options.addOption(OptionBuilder.hasOptionalArg().create("use_recipe"));
		options.addOption(OptionBuilder.hasOptionalArg().create("file"));

		CommandLineParser cmdParser = new DefaultParser();
		try {
			CommandLine cmd = cmdParser.parse(options, args);
			// Validate options dependencies
			if (cmd.hasOption("gen_recipe")) {
				if (!cmd.hasOption("author")) {
					throw new IllegalArgumentException("'gen_recipe' argument requires -author");					
				}
				if (!cmd.hasOption("author_info")) {
					throw new IllegalArgumentException("'gen_recipe' argument requires -author_info");					
				}
			}
			else if (cmd.hasOption("use_recipe")) {
				if (!cmd.hasOption("file")) {
					throw new IllegalArgumentException("'use_recipe' argument requires -file");					
				}
			}
			else {
				if (!cmd.hasOption("author")) {
					throw new IllegalArgumentException("Generate recipe and encryption requires -author");					
				}
				if (!cmd.hasOption("author_info")) {
					throw new IllegalArgumentException("Generate recipe and encryption requires -author_info");					
				}
				if (!cmd.hasOption("file")) {
					throw new IllegalArgumentException("Generate recipe and encryption requires -file");					
				}
			}
			
			// Generate recipe
			if (cmd.hasOption("gen_recipe")) {
				String rsaPublicKey = cmd.getOptionValue("rsa_public_key");
				String author = cmd.getOptionValue("author");
				String authorInfo = cmd.getOptionValue("author_info");
				
				try {
					//
					// Build recipe
					//

					StringBuilder sb = new StringBuilder();
					
					// Envelope
					appendLine(sb, "`pragma protect version=3");
					appendLine(sb, "`pragma protect author=\"" + author + "\", author_info=\"" + authorInfo + "\"");

					//
					// Key exchange
					//
					
					appendLine(sb, "`pragma protect begin_toolblock");

					if (rsaPublicKey != null) {
						// Absolute file path
						Path rsaPublicKeyFile = Path.of(rsaPublicKey).toAbsolutePath().normalize();
						
						// Key name
						String fileName = rsaPublicKeyFile.getFileName().toString();
						// This is the first ".pem" anywhere in the name, so a.pem.bak yields a.
						int n = fileName.indexOf(".pem");
						String keyName;
						if (n == -1) {
							throw new Exception("Public key file does not have a .pem extension");
						}
						else {
							keyName = fileName.substring(0, n);
							// Check if the name contains a known vendor
							Matcher vendorKeyMatcher = vendorKeyNamePattern.matcher(keyName);
							// The whole name before .pem must match: dvt_key_foo_20240131.pem
							// gives dvt_key_foo_20240131.
							if (!vendorKeyMatcher.matches()) {
								System.err.println("[ERROR] The key file is not vendor-specific: " + rsaPublicKeyFile.toString());
								System.exit(1);
							}
						}
						// Read content
						String publicKey = "";
						try {
							publicKey = readPublicKey(rsaPublicKeyFile);
							appendLine(sb, "`pragma protect key_keyowner=\"Acme Tools\", key_keyname=\""+keyName+"\"");
							appendLine(sb, "`pragma protect key_method=\"rsa_no_padding\"");
							appendLine(sb, "`pragma protect key_public_key");
							// The key goes on its own line right after key_public_key, because
							// use_recipe reads exactly that next line as the key.
							appendLine(sb, publicKey);
						}
						catch (IOException e) {
							System.err.println("[ERROR] Could not read the public key content: " + rsaPublicKeyFile.toString());
							System.exit(1);
						}
					}
					else {
						// Use the common public key
						appendLine(sb, "`pragma protect key_keyowner=\"Acme Tools\", key_keyname=\"dvt_key_20261109\"");
						appendLine(sb, "`pragma protect key_method=\"rsa_no_padding\"");
					}
					
					appendLine(sb, "`pragma protect end_toolblock");
					
					//
					// Data exchange
					//
					
					appendLine(sb, "`pragma protect data_method=\"aes256-cbc-hmac-sha512\"");
					
					// No key_block is written here, since use_recipe generates and wraps a root
					// key when the recipe is applied. trim drops the final newline.
					System.out.print(sb.toString().trim());
				}
				catch (Exception e) {
					System.err.println("[ERROR] " + e.getMessage());
					System.exit(1);
				}
			}
			// Reuse the recipe from a file to encrypt another file
			else if (cmd.hasOption("use_recipe")) {
				String recipeFile = cmd.getOptionValue("use_recipe");
				String fileToEncrypt = cmd.getOptionValue("file");
				try {
					String recipe = Files.readString(Path.of(recipeFile).toAbsolutePath().normalize());					
					// A new root key is made on every run, so applying one recipe twice gives
					// different key_blocks.
					SecretKey rootKey = generateSecretKey();
					
					// Validate format
					if (!recipe.contains("`pragma protect version=3")) {
						throw new Exception("Missing `pragma protect version=3");
					}
					if (!recipe.contains("`pragma protect begin_toolblock")) {
						throw new Exception("Missing `pragma protect begin_toolblock");
					}
					if (!recipe.contains("`pragma protect end_toolblock")) {
						throw new Exception("Missing `pragma protect end_toolblock");
					}
					if (!recipe.contains("`pragma protect author=")) {
						throw new Exception("Missing `pragma protect author");
					}
					if (!recipe.contains("`pragma protect data_method=\"aes256-cbc-hmac-sha512\"")) {
						throw new Exception("Missing ;`pragma protect data_method=\"aes256-cbc-hmac-sha512\"");
					}
					if (!recipe.contains("`pragma protect key_method=\"rsa_no_padding\"")) {
						throw new Exception("Missing `pragma protect key_method=\"rsa_no_padding\"");
					}
					if (!recipe.contains("`pragma protect key_keyowner=")) {
						throw new Exception("Missing `pragma protect key_keyowner");
					}
					
					// StringTokenizer skips empty lines, and lines are matched with equals, so a
					// line with trailing spaces or \r is not recognized. Unrecognized lines
					// outside the tool block are dropped.
					StringTokenizer st = new StringTokenizer(recipe, "\n");
					
					StringBuilder sb = new StringBuilder();
					String rsaPublicKey = null;
					
					// Process the recipe
					while (st.hasMoreElements()) {
						String line = st.nextToken();
						
						// The version line opens the envelope, so begin_protected, the agent and
						// the agent info are emitted where that line sits.
						if (line.equals("`pragma protect version=3")) {
							appendLine(sb, "`pragma protect begin_protected");
							appendLine(sb, line);
							appendLine(sb, "`pragma protect encrypt_agent=\"Acme Cipher Agent\"");
							appendLine(sb, agentInfo);
						}
						else if (line.equals("`pragma protect key_method=\"rsa_no_padding\"")) {
							appendLine(sb, line);
						}
						else if (line.equals("`pragma protect data_method=\"aes256-cbc-hmac-sha512\"")) {
							appendLine(sb, line);
						}
						else if (line.equals("`pragma protect begin_toolblock")) {
							appendLine(sb, line);
							
							//
							// Key exchange section
							//
							
							while (st.hasMoreElements()) {
								line = st.nextToken();
								if (line.equals("`pragma protect end_toolblock")) {
									if (rsaPublicKey == null) {
										throw new Exception("RSA public key not found");
									}
									
									//
									// Generate key_block
									//
									String keyBlock = wrapKey(rsaPublicKey, rootKey);
									if (keyBlock != null) {
										appendLine(sb, "`pragma protect key_block");
										appendLine(sb, keyBlock);
									}
									appendLine(sb, line);
									break;
								}
								else if (line.startsWith("`pragma protect key_keyowner=")) {
									appendLine(sb, line);
									int n = line.indexOf("key_keyname=");
									if (n != -1) {
										// Extract the name
										String keyName = extractValue(line, n, "key_keyname=");
										
										// When using a -use_recipe, allow the use of the built-in common key
										Matcher commonKeyMatcher = commonKeyNamePattern.matcher(keyName);
										if (commonKeyMatcher.matches()) {
											// A pattern-valid name missing from commonKeys yields
											// null, so a key_public_key line may still supply the
											// key.
											rsaPublicKey = commonKeys.get(keyName);											
										}
									}
								}
								else if (line.equals("`pragma protect key_public_key") && st.hasMoreElements()) {
									// The public key follows on the next line
									if (rsaPublicKey != null) {
										// A common key and an embedded public key are mutually
										// exclusive.
										throw new Exception("Built-in common key_keyname specified in recipe, delete key_public_key block");
									}
									// The marker and key line are consumed and not copied. When
									// the marker is the last line, it falls to the copy branch
									// instead.
									rsaPublicKey = st.nextToken();
								}
								else {
									appendLine(sb, line);
								}
							}
						}
						else if (line.startsWith("`pragma protect author=")) {
							// A gen_recipe line carries author and author_info together, and they
							// are split into two lines here.
							int n = line.indexOf("author=");
							if (n != -1) {
								String author = extractValue(line, n, "author=");
								appendLine(sb, "`pragma protect author=\"" + author + "\"");
							}
							n = line.indexOf("author_info=");
							if (n != -1) {
								String authorInfo = extractValue(line, n, "author_info=");
								appendLine(sb, "`pragma protect author_info=\"" + authorInfo + "\"");
							}
						}
						else if (line.startsWith("`pragma protect author_info=")) {
							appendLine(sb, line);
						}
					}
		
					String recipeWithKeyBlock = sb.toString();
					String encrypted = encryptFile(Path.of(fileToEncrypt).toAbsolutePath().normalize(), recipeWithKeyBlock, rootKey);
					// encryptFile prints its own error before returning null.
					if (encrypted == null) {
						System.exit(1);
					}
					System.out.print(encrypted);
				}
				catch (Exception e) {
					System.err.println("[ERROR] " + e.getMessage());
					System.exit(1);
				}
			} 
			// Generate the recipe and encrypt another file
			else {
				if (cmd.hasOption("author") && cmd.hasOption("author_info") && cmd.hasOption("file")) {
					String author = cmd.getOptionValue("author");
					String authorInfo = cmd.getOptionValue("author_info");
					String fileToEncrypt = cmd.getOptionValue("file");
					String rsaPublicKey = cmd.getOptionValue("rsa_public_key");
					
					try {
						SecretKey rootKey = generateSecretKey();
						String recipeWithKeyBlock = buildRecipe(author, authorInfo, rootKey, rsaPublicKey);
						String encrypted = encryptFile(Path.of(fileToEncrypt).toAbsolutePath().normalize(), recipeWithKeyBlock, rootKey);
						if (encrypted == null) {
							System.exit(1);
						}
						System.out.print(encrypted);
					}
					catch (Exception e) {
						System.err.println("[ERROR] " + e.getMessage());
						System.exit(1);
					}
				}
			}
		} 
		catch (Exception e) {
			System.err.println("[ERROR] " + e.getMessage());
			System.exit(1);
		}
    }
    
    //
    // Helper methods
    //
    
    /**
     * Encrypt the file and inject the recipe into the sections that must not be visible to the end-user.
     * 
     * @param fileToEncrypt Absolute path to the file that needs to be encrypted.
	 * @param recipe The recipe to use for file encryption.
	 * @param secretKey The secret key the will be used to encrypt the data.
	 * @return The encrypted file.
     */
    private static String encryptFile(Path fileToEncrypt, String recipe, SecretKey secretKey) {
    	try {
    		String content = Files.readString(fileToEncrypt);
    		Matcher matcher = protectedRegionPattern.matcher(content);
    		// Each whole match, markers included, is replaced: comments by themselves, regions by
    		// the full encrypted envelope. quoteReplacement keeps any $ or \ in the text from
    		// being read as a group reference.
    		content = matcher.replaceAll(mr -> {
    			try {
    				// Don't process comments
    				if (mr.group(0).startsWith("//") || mr.group(0).startsWith("/*")) {
    					return Matcher.quoteReplacement(mr.group(0));
    				} else {
    					return Matcher.quoteReplacement(encryptData(mr.group(7), recipe, secretKey));
    				}
    			} catch (Exception e) {
    				// replaceAll's function cannot throw checked exceptions, so failures are
    				// wrapped here and unwrapped in the handler below.
    				throw new RuntimeException(e);
    			}
    		});
    		
    		return content;
    	}
    	catch (IOException e) {
    		System.err.println("[ERROR] Input file path '"+fileToEncrypt+"'is not valid");
    		return null;
    	}
    	catch (RuntimeException e) {
    		// A RuntimeException without a cause returns null with no message. Either way, null
    		// makes the caller exit with status 1.
    		Throwable cause = e.getCause();
    		if (cause != null) {
    			System.err.println("[ERROR] The encryption of the file failed because of: " + cause.getMessage());				    			
    		}
    		return null;
    	}
    }
    
    /**
     * Read and return the content of a RSA key in `.pem` format as a single line string.
     * 
     * @param publicKeyFile The file containing the RSA Public Key.
     * @return The public key from the file as a single line string.
     * @throws IOException An error occurred while accessing the file content, or it has no PUBLIC KEY markers.
     */
    private static String readPublicKey(Path publicKeyFile) throws IOException {
		String content = Files.readString(publicKeyFile);
		int begin = content.indexOf("-----BEGIN PUBLIC KEY-----");
		int end = content.indexOf("-----END PUBLIC KEY-----");
		if (begin == -1 || end == -1) {
			// Missing markers, as in a PKCS#1 "RSA PUBLIC KEY" file, are a read error for the callers.
			throw new IOException("No PUBLIC KEY markers in " + publicKeyFile);
		}
		// 26 is the length of "-----BEGIN PUBLIC KEY-----", so the cut starts right after that
		// marker and stops before the end marker.
		content = content.substring(begin + 26, end);
		
		// Combine the multi-line string into a single line string, also for CRLF line endings
		StringTokenizer st = new StringTokenizer(content, "\r\n");
		StringBuilder sb = new StringBuilder();
		while (st.hasMoreElements()) {
			sb.append(st.nextToken());
		}
		
		return sb.toString();
    }
    
    /**
     * Build the entire recipe used when encrypting the data.
     * 
     * @param author The author written into the recipe.
     * @param authorInfo The author information written into the recipe.
     * @param rootKey The secret encryption key used to encrypt the data.
     * @param rsaPublicKey Path to the RSA Public Key file used to encrypt the secret root key, or null for the common key.
     * @return The entire encryption recipe, in `pragma protect format.
     */
    private static String buildRecipe(String author, String authorInfo, SecretKey rootKey, String rsaPublicKey) {
    	try {
	    	StringBuilder sb = new StringBuilder();
		
			appendLine(sb, "`pragma protect begin_protected");
			appendLine(sb, "`pragma protect version=3");
			appendLine(sb, "`pragma protect encrypt_agent=\"Acme Cipher Agent\"");
			appendLine(sb, agentInfo);
			appendLine(sb, "`pragma protect author=\"" + author + "\"");
			appendLine(sb, "`pragma protect author_info=\"" + authorInfo + "\"");
		
			//
			// key_exchange
			//
		
			appendLine(sb, "`pragma protect begin_toolblock");
		
			if (rsaPublicKey == null) {
				appendLine(sb, "`pragma protect key_keyowner=\"Acme Tools\", key_keyname=\"dvt_key_20261109\"");
				appendLine(sb, "`pragma protect key_method=\"rsa_no_padding\"");
				
				String keyBlock = wrapKey(commonKeys.get("dvt_key_20261109"), rootKey);
				if (keyBlock != null) {
					appendLine(sb, "`pragma protect key_block");
					appendLine(sb, keyBlock);
				}
			}
			else {
				// Absolute file path
				Path rsaPublicKeyFile = Path.of(rsaPublicKey).toAbsolutePath().normalize();
				
				String fileName = rsaPublicKeyFile.getFileName().toString();
				int n = fileName.indexOf(".pem");
				String keyName;
				if (n == -1) {
					throw new Exception("Public key file does not have a .pem extension");
				}
				else {
					keyName = fileName.substring(0, n);
					// Check if the name contains a known vendor
					Matcher vendorKeyMatcher = vendorKeyNamePattern.matcher(keyName);
					if (!vendorKeyMatcher.matches()) {
						throw new Exception("The key file is not vendor-specific: " + rsaPublicKeyFile.toString());
					}
				}
				try {
					String publicKey = readPublicKey(rsaPublicKeyFile);
					appendLine(sb, "`pragma protect key_keyowner=\"Acme Tools\", key_keyname=\"" + keyName + "\"");
					appendLine(sb, "`pragma protect key_method=\"rsa_no_padding\"");
					
					String keyBlock = wrapKey(publicKey, rootKey);
					if (keyBlock != null) {
						appendLine(sb, "`pragma protect key_block");
						appendLine(sb, keyBlock);
					}
				}
				catch (IOException e) {
					System.err.println("[ERROR] Could not read the public key content: " + rsaPublicKeyFile.toString());
					// This exits instead of throwing, so the caller's error handler does not run.
					System.exit(1);
				}
			}
			appendLine(sb, "`pragma protect end_toolblock");
		
			//
			// data_exchange
			//
		
			appendLine(sb, "`pragma protect data_method=\"aes256-cbc-hmac-sha512\"");
			
			return sb.toString();
    	}
    	catch (Throwable t) {
    		// This rethrows checked exceptions unchanged without declaring them. main's catch of
    		// Exception reports them, but an Error is not caught there.
    		throw sneakyThrow(t);
    	}
    }
    
    /**
     * Extract a value from the format of key=value which can also mean key="value".
     * 
     * @param line  The line form where the value needs to be extracted from.
     * @param index The index form where the search should start.
     * @param expectedKey The expected key
     * @return The value which is stripped of any quotes.
     */
    private static String extractValue(String line, int index, String expectedKey) {
		// The value ends at the line end or at the first comma after index. From author= in
		// author="x", author_info="y" the value is x. A value holding a comma is cut at that
		// comma.
		int n = line.indexOf("\n", index);
		if (n == -1) {
			n = line.length();
		}
		String sub = line.substring(index, n);
		int comma = sub.indexOf(",");
		if (comma != -1) {
			n = index + comma;
		}
		String value = line.substring(index + expectedKey.length(), n);
		// Quotes are removed only when present at both ends.
		if (value.startsWith("\"") && value.endsWith("\"")) {
			value = value.substring(1, value.length() - 1);
		}
		return value;
    }

    /**
     * Encrypt data using the protect recipe and the provided secret root key.
     * 
     * @param dataToEncrypt The plain text to encrypt.
     * @param baseRecipe The recipe to use to encrypt the data.
     * @param rootKey The secret root key used to encrypt the data.
     * @return The recipe followed by the data encrypted in AES/CBC mode and its HMAC-SHA512 digest.
     */
    private static String encryptData(String dataToEncrypt, String baseRecipe, SecretKey rootKey) {
		try {
			StringBuilder sb = new StringBuilder();
			
			// The 64-byte root key is split in half: bytes 0 to 31 become the AES-256 key and
			// bytes 32 to 63 the HMAC key.
			SecretKeySpec aesKey = rootKey.getEncoded() == null ? null : new SecretKeySpec(Arrays.copyOfRange(rootKey.getEncoded(), 0, rootKey.getEncoded().length / 2), "AES");
			SecretKeySpec hmacShaKey = rootKey.getEncoded() == null ? null : new SecretKeySpec(Arrays.copyOfRange(rootKey.getEncoded(), rootKey.getEncoded().length / 2, rootKey.getEncoded().length), "AES");
			
			sb.append(baseRecipe);
			
			// Generate the Initialization Vector
			byte[] iv = new byte[16];
			// Each protected region gets a fresh IV, while all regions of one file share one root
			// key and recipe.
			new SecureRandom().nextBytes(iv);
			IvParameterSpec iv_spec = new IvParameterSpec(iv);
			
			// Initialize AES/CBC/PKCS5Padding mode
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, aesKey, iv_spec);
			
			// Encrypt the file
			byte[] encrypted = cipher.doFinal(dataToEncrypt.getBytes(StandardCharsets.UTF_8));
			// The 16-byte IV is stored in front of the ciphertext so both travel in one Base64
			// block. A 10-byte input pads to 16 bytes, giving 32 bytes and 44 Base64 characters.
			byte[] iv_encrypted = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, iv_encrypted, 0, iv.length);
			System.arraycopy(encrypted, 0, iv_encrypted, iv.length, encrypted.length);
			// Base64 text is broken after every 80 characters, so 100 characters become 80, a
			// newline and 20.
			String data = Base64.getEncoder().encodeToString(iv_encrypted).replaceAll("(.{80})", "$1\n");

			if (data == null) {
				throw new Exception("Encryption failed");
			}
			appendLine(sb, "`pragma protect data_block");
			appendLine(sb, data);
			sb.append("`pragma protect end_protected");
			
			// The digest covers the recipe, data_block and end_protected. This snapshot is taken
			// before the `=" is appended, so the digest never covers its own text.
			String digestedText = sb.toString();
			
			// Compute the digest over the encrypted data
			sb.append("=\"");
			Mac sha512_HMAC = Mac.getInstance("HmacSHA512");
			sha512_HMAC.init(hmacShaKey);
			byte[] mac_data = sha512_HMAC.doFinal(digestedText.getBytes(StandardCharsets.UTF_8));
			// The Base64 HMAC-SHA512 tag attaches directly after end_protected, which is why that
			// marker got no newline; the output ends as end_protected="<tag>".
			sb.append(Base64.getEncoder().encodeToString(mac_data)).append("\"");
			return sb.toString();
		} 
		catch (Exception e) {
			throw new RuntimeException(e);
		}
    }

    /**
     * Wrap the root key using the RSA Public Key.
     * 
     * @param publicRSAKeyString The RSA Public Key used to protect the secret root key.
     * @param rootKey The secret root key that is used to encrypt/decrypt data.
     * @return The Base64 encrypted representation of the secret root key protected by the RSA Public Key.
     * @throws InvalidKeyException Invalid RSA key.
     * @throws NoSuchAlgorithmException The RSA algorithm was not found.
     * @throws InvalidKeySpecException Invalid RSA key.
     * @throws BadPaddingException Bad padding detected.
     * @throws IllegalBlockSizeException Illegal block size detected.
     * @throws NoSuchPaddingException Padding scheme unsupported.
     */
	private static String wrapKey(String publicRSAKeyString, SecretKey rootKey)
			throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		// A null key string or root key yields null, and callers then leave out the key_block
		// lines entirely.
		if (publicRSAKeyString == null || rootKey == null) {
			return null;
		}
		
		// Get key
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.getDecoder().decode(publicRSAKeyString));
		KeyFactory factory = KeyFactory.getInstance("RSA");
		PublicKey publicRSAKey = factory.generatePublic(keySpec);
		
		// Initialize a cipher in RSA mode with NO_PADDING
		Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, publicRSAKey);
		
		// Do the encryption of the SecretKey with the loaded public key
		BigInteger modulus = ((RSAKey)publicRSAKey).getModulus();
		// Block size is the modulus length rounded up to whole bytes. A 4096-bit modulus gives
		// (4096 + 7) / 8 = 512 bytes, so a 64-byte root key gets 448 random padding bytes.
		int blockSize = (modulus.bitLength() + 7) / 8;
		byte[] r = rootKey.getEncoded();
		// A modulus of 504 bits or fewer gives a block under 64 bytes and is rejected here.
		if (r.length > blockSize) {
			throw new IllegalArgumentException("Unexpected internal error, root key too long");
		}
		
		SecureRandom rnd = new SecureRandom();
		int paddingSize = blockSize - r.length;
		/*
		 * The root key is right-aligned in a block of the modulus size and prefixed with random padding.
		 * The padding is regenerated until the padded message is not greater than the modulus.
		 */
		byte[] toEnc = new byte[blockSize];
		// Random leading bytes can make the block larger than the modulus as a number, which raw
		// RSA cannot encrypt, so the padding is redrawn until the block is not greater.
		do {
		
			// r is the root key generated by us
			byte[] randomBytes = new byte[paddingSize];
			rnd.nextBytes(randomBytes);
			System.arraycopy(randomBytes, 0, toEnc, 0, paddingSize);
			System.arraycopy(r, 0, toEnc, blockSize - r.length, r.length);

		}
		while (new BigInteger(1, toEnc).compareTo(modulus) > 0);
		
		byte[] res = cipher.doFinal(toEnc);
		return Base64.getEncoder().encodeToString(res).replaceAll("(.{80})", "$1\n");
	}

	/**
	 * Append a line to a protect region.
	 * 
	 * @param sb The protect region to append the line to.
	 * @param line The line to append.
	 */
	private static void appendLine(StringBuilder sb, String line) {
		// Every line gets \n, the last one too. gen_recipe trims the final one before printing.
		sb.append(line).append("\n");
	}
	
	/**
	 * This method will generate a secret key using HmacSHA512 algorithm.
	 * 
	 * @return The secret key.
	 * @throws NoSuchAlgorithmException The algorithm was not found.
	 */
	private static SecretKey generateSecretKey() throws NoSuchAlgorithmException {
        KeyGenerator keyGen = KeyGenerator.getInstance("HmacSHA512");
        // 512 bits gives a 64-byte key, which encryptData splits into AES and HMAC halves and
        // wrapKey places at the end of the RSA block.
        keyGen.init(512);
        return keyGen.generateKey();
    }

	/**
	 * Rethrow any throwable, including checked exceptions, without declaring it.
	 * 
	 * @param thrown The throwable to rethrow.
	 * @return Never returns normally.
	 * @throws T Always.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
