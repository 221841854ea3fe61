package msh.lib.base.cmdline;

import java.util.Set;

import msh.lib.base.exceptions.MshException;

/**
 * Parses command line options given as "-name value" pairs, accepting only the allowed names
 *
 */
public class CommandLineParser {

	private final String[] args;
	private final Set<String> allowedNames;

	/**
	 * constructor
	 * @param args         - the command line
	 * @param allowedNames - the option names accepted, without the leading '-'
	 */
	public CommandLineParser(final String[] args, final String[] allowedNames) {
		this.args = args;
		this.allowedNames = Set.of(allowedNames);
	}

	/**
	 * Parses the command line; an option given twice keeps its last value
	 *
	 * @return the options by name, e.g. "-milter-port 7080" gives milter-port = 7080
	 * @throws MshException when an argument is not an option, its name is not allowed or its value is missing
	 */
	public CommandLineArgs proceed() throws MshException {
		CommandLineArgs result = new CommandLineArgs();
		for (int i = 0; i < args.length; i += 2) {
			String arg = args[i];
			if (!arg.startsWith("-")) {
				throw new MshException("Unexpected argument: " + arg);
			}
			String name = arg.substring(1);
			if (!allowedNames.contains(name)) {
				throw new MshException("Unknown option: " + arg);
			}
			if (i + 1 >= args.length) {
				throw new MshException("Missing value of option: " + arg);
			}
			result.put(name, args[i + 1]);
		}
		return result;
	}
}
