// Stand-in for the lib.cli.parser.core command-line library: hands the parsing on to commons-cli.
package lib.cli.parser.core;

import org.apache.commons.cli.DefaultParser;

public class StandardArgumentParser implements ArgumentParser {
	@Override
	public ParsedArguments parse(OptionSet options, String[] args) throws Exception {
		return new ParsedArguments(new DefaultParser().parse(options.options, args));
	}
}
