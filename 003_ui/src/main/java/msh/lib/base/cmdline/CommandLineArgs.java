package msh.lib.base.cmdline;

import java.util.HashMap;

/**
 * Command line options: each option name, without its leading '-', mapped to its value
 *
 */
public class CommandLineArgs extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;
}
