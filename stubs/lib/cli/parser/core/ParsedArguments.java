// Stand-in for the lib.cli.parser.core command-line library: reads commons-cli's parsed command line.
package lib.cli.parser.core;

import org.apache.commons.cli.CommandLine;

public class ParsedArguments {
	private final CommandLine commandLine;

	ParsedArguments(CommandLine commandLine) {
		this.commandLine = commandLine;
	}

	public boolean has(String name) {
		return commandLine.hasOption(name);
	}

	/** The option's value, or null when it is absent or given without one. */
	public String value(String name) {
		return commandLine.getOptionValue(name);
	}
}
