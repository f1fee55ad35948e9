// Stand-in for the lib.cli.parser.core command-line library: holds the options in commons-cli's Options.
package lib.cli.parser.core;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class OptionSet {
	final Options options = new Options();

	public void add(Option option) {
		options.addOption(option);
	}
}
