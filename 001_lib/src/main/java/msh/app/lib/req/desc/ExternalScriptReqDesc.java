/*
 * Describes a requirement decided by running an external script. It holds the command and
 * arguments, the message input the script gets, and whether it matches on exit code or on output.
 * It also holds the timeout, whether a failed run matches, and an optional name for the result.
 * The copy constructor copies each field one by one and clone relies on it, so a new field must
 * also be copied there to survive cloning. summary builds the readable text that getDisplayValue
 * escapes into HTML.
 */
package msh.app.lib.req.desc;

import lombok.Getter;
import lombok.Setter;

import msh.app.lib.AbstractDescDisplayable;
import msh.app.lib.ComparisonType;
import msh.app.lib.external.MessageInput;
import msh.app.lib.external.ScriptMatchOn;
import msh.app.lib.req.desc.iface.IExternalScriptReqDesc;
import msh.app.lib.req.iface.IReqDesc;
import msh.lib.base.SearchPatternType;
import msh.lib.base.iface.IContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

public class ExternalScriptReqDesc extends AbstractDescDisplayable implements IExternalScriptReqDesc {
	private static final long serialVersionUID = 4178923046115528871L;

	public static final int DEFAULT_TIMEOUT_SECONDS = 10;
	public static final int MAX_TIMEOUT_SECONDS = 300;
	public static final int TIMEOUT_WARNING_SECONDS = 60;
	/**
	 * Exit codes are held as text; the default is "0", paired with the default EQ comparison.
	 */
	public static final String DEFAULT_EXIT_CODES = "0";

	@Getter
	@Setter
	private String scriptPath = "";

	@Getter
	@Setter
	private String arguments = "";

	@Getter
	@Setter
	private MessageInput messageInput = MessageInput.NONE;

	@Getter
	@Setter
	private ScriptMatchOn matchOn = ScriptMatchOn.EXIT_CODE;

	@Getter
	@Setter
	private ComparisonType exitComparison = ComparisonType.EQ;

	@Getter
	@Setter
	private String exitCodes = ExternalScriptReqDesc.DEFAULT_EXIT_CODES;

	@Getter
	@Setter
	private String outputPattern = "";

	@Getter
	@Setter
	private SearchPatternType outputPatternType = SearchPatternType.EXACT;

	@Getter
	@Setter
	private boolean outputFirstLineOnly = true;

	@Getter
	@Setter
	private int timeoutSeconds = ExternalScriptReqDesc.DEFAULT_TIMEOUT_SECONDS;

	@Getter
	@Setter
	private boolean matchOnError = false;

	@Getter
	@Setter
	private String resultName = "";

	public ExternalScriptReqDesc() {
	}

	/**
	 * String fields are immutable, so sharing their references with the source leaves the two
	 * descriptors independent.
	 */
	public ExternalScriptReqDesc(IExternalScriptReqDesc other) {
		this.scriptPath = other.getScriptPath();
		this.arguments = other.getArguments();
		this.messageInput = other.getMessageInput();
		this.matchOn = other.getMatchOn();
		this.exitComparison = other.getExitComparison();
		this.exitCodes = other.getExitCodes();
		this.outputPattern = other.getOutputPattern();
		this.outputPatternType = other.getOutputPatternType();
		this.outputFirstLineOnly = other.isOutputFirstLineOnly();
		this.timeoutSeconds = other.getTimeoutSeconds();
		this.matchOnError = other.isMatchOnError();
		this.resultName = other.getResultName();
	}

	@Override
	public IExternalScriptReqDesc clone() throws CloneNotSupportedException {
		return new ExternalScriptReqDesc( this );
	}

	@Override
	public int compareTo(IReqDesc other) {
		return 0;
	}

	@Override
	public String getDisplayName() {
		return "External Script";
	}

	@Override
	public String getDisplayValue(IContext context) {
		var desc = this.summary();
		return StringEscapeUtils.escapeHtml4( desc ).replace( "\n", "<br>" );
	}

	public String summary() {
		// Blank arguments leave just the path; otherwise one space and the trimmed arguments
		// follow, so path "check.sh" with arguments "  -v " gives "check.sh -v".
		var command = StringUtils.isBlank( this.arguments ) ? this.scriptPath : this.scriptPath + " " + this.arguments.trim();
		var text = new StringBuilder( command ).append( "\n" );

		if ( this.matchOn == ScriptMatchOn.OUTPUT ) {
			// A switch expression without a default compiles only while its cases cover every
			// SearchPatternType constant, so adding a constant forces this text to be extended.
			text.append( "Output " ).append( switch ( this.outputPatternType ) {
				case EXACT -> "contains ";
				case REGEX -> "matches ";
				case WILDCARDS -> "is like ";
			} ).append( this.outputPattern ).append( this.outputFirstLineOnly ? " (first line)" : "" );
		} else {
			text.append( "Exit code " ).append( this.exitComparison.toStringFull() )
				.append( " " ).append( this.exitCodes );
		}

		if ( this.matchOnError ) {
			text.append( "\nMatches when the script fails" );
		}

		if ( StringUtils.isNotBlank( this.resultName ) ) {
			// A blank or empty result name adds no line; otherwise the name is trimmed before
			// display.
			text.append( "\nResult saved as " ).append( this.resultName.trim() );
		}

		return text.toString();
	}
}
