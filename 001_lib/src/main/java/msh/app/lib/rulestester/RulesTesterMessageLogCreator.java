package msh.app.lib.rulestester;

import msh.app.lib.log.MessageTextLogCreator;

/**
 * The log entry of a test message: the regular text entry, in local time.
 */
public class RulesTesterMessageLogCreator extends MessageTextLogCreator {

	public RulesTesterMessageLogCreator() {
		super(null);
	}
}
