package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import msh.app.lib.action.desc.RunExecActionDesc;
import msh.app.lib.action.iface.IActionDesc;

/**
 * Holds a rule action that runs an executable with an argument string, optionally asynchronously,
 * and converts it to a RunExecActionDesc.
 */
public record RunExecutableActionItem(String path, String args, boolean async) implements PolicyRuleActionData {

	/**
	 * Null path and args become "". Async is a primitive, so an absent JSON value arrives as
	 * false.
	 */
	@JsonCreator
	public RunExecutableActionItem(
			@JsonProperty("path") String path,
			@JsonProperty("args") String args,
			@JsonProperty("async") boolean async) {
		this.path = Objects.isNull(path) ? "" : path;
		this.args = Objects.isNull(args) ? "" : args;
		this.async = async;
	}

	@Override
	@JsonIgnore
	public String getDisplayName() {
		// The trim drops the trailing space when args is empty, e.g. path "/bin/scan" gives "Run
		// executable - /bin/scan".
		return "Run executable - %s %s".formatted(path, args).trim();
	}

	@Override
	public IActionDesc toMilterDesc() {
		return new RunExecActionDesc(path, args, async);
	}
}
