// Stand-in for the lib.cli.parser.core command-line library: builds commons-cli options.
package lib.cli.parser.core;

import org.apache.commons.cli.Option;

public class OptionFactory {
	/**
	 * Every option may take one value: the next word, unless that word is itself an option.
	 */
	public static Option create(String name) {
		return Option.builder(name).hasArg().optionalArg(true).build();
	}

	/**
	 * create keeps no state between calls, so there is nothing to clear.
	 */
	public static void reset() {
	}
}
