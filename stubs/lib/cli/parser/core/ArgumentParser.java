// Stand-in for the lib.cli.parser.core command-line library.
package lib.cli.parser.core;

public interface ArgumentParser {
	ParsedArguments parse(OptionSet options, String[] args) throws Exception;
}
