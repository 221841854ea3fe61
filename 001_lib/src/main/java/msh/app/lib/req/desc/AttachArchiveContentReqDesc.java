/*
 * Describes an archive-content requirement for attachments as serializable settings: file-name
 * patterns, how they are matched, nested and unreadable archive handling, and a size limit. Both
 * non-default constructors lead into the full-argument constructor, which copies the pattern list,
 * so clones and copies never share a list with their source. maxBytes converts the size and unit
 * into a byte count through CommonHelper. summary builds the plain text that getDisplayValue
 * escapes into HTML.
 */
package msh.app.lib.req.desc;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import msh.app.lib.AbstractDescDisplayable;
import msh.app.lib.AnyOrAllType;
import msh.app.lib.SizeUnit;
import msh.app.lib.helpers.CommonHelper;
import msh.app.lib.req.desc.iface.IAttachArchiveContentReqDesc;
import msh.app.lib.req.iface.IReqDesc;
import msh.lib.base.SearchPatternType;
import msh.lib.base.iface.IContext;

import org.apache.commons.text.StringEscapeUtils;

public class AttachArchiveContentReqDesc extends AbstractDescDisplayable implements IAttachArchiveContentReqDesc {
	private static final long serialVersionUID = 4471806212381450011L;

	public static final long DEFAULT_MAX_SIZE = 20;
	public static final SizeUnit DEFAULT_MAX_SIZE_UNIT = SizeUnit.MB;

	/**
	 * List.of makes this default immutable, so the patterns field starts as a mutable ArrayList
	 * copy and edits on one instance never reach this shared constant.
	 */
	public static final List<String> EXECUTABLE_PATTERNS = List.of(
		"*.exe", "*.com", "*.scr", "*.pif", "*.bat", "*.cmd",
		"*.msi", "*.cpl", "*.dll", "*.js", "*.jse", "*.vbs", "*.vbe",
		"*.wsf", "*.wsh", "*.hta", "*.ps1", "*.lnk", "*.jar",
		"*.iso", "*.img", "*.vhd"
	);

	@Getter
	@Setter
	private List<String> patterns = new ArrayList<>( AttachArchiveContentReqDesc.EXECUTABLE_PATTERNS );

	@Getter
	@Setter
	private SearchPatternType searchPattern = SearchPatternType.WILDCARDS;

	@Getter
	@Setter
	private AnyOrAllType matchMode = AnyOrAllType.ANY;

	@Getter
	@Setter
	private boolean detectByContent = false;

	@Getter
	@Setter
	private boolean inspectNested = true;

	@Getter
	@Setter
	private boolean unreadableAsMatch = false;

	@Getter
	@Setter
	private long maxSize = AttachArchiveContentReqDesc.DEFAULT_MAX_SIZE;

	@Getter
	@Setter
	private SizeUnit maxSizeUnit = AttachArchiveContentReqDesc.DEFAULT_MAX_SIZE_UNIT;

	public AttachArchiveContentReqDesc() {
	}

	public AttachArchiveContentReqDesc(List<String> patterns, SearchPatternType searchPattern,
			AnyOrAllType matchMode, boolean detectByContent, boolean inspectNested,
			boolean unreadableAsMatch, long maxSize, SizeUnit maxSizeUnit) {
		// Copying here means a caller's list, or another descriptor's list reached through the
		// copy constructor, can change later without affecting this instance; a null list throws
		// NullPointerException.
		this.patterns = new ArrayList<>( patterns );
		this.searchPattern = searchPattern;
		this.matchMode = matchMode;
		this.detectByContent = detectByContent;
		this.inspectNested = inspectNested;
		this.unreadableAsMatch = unreadableAsMatch;
		this.maxSize = maxSize;
		this.maxSizeUnit = maxSizeUnit;
	}

	public AttachArchiveContentReqDesc(IAttachArchiveContentReqDesc other) {
		this( other.getPatterns(), other.getSearchPattern(), other.getMatchMode(),
				other.isDetectByContent(), other.isInspectNested(), other.isUnreadableAsMatch(),
				other.getMaxSize(), other.getMaxSizeUnit() );
	}

	@Override
	public IAttachArchiveContentReqDesc clone() throws CloneNotSupportedException {
		return new AttachArchiveContentReqDesc( this );
	}

	@Override
	public int compareTo(IReqDesc other) {
		// Only same-class descriptors are ordered, by their patterns joined with ";", so ["*.exe"]
		// sorts after ["*.bat"] because 'e' follows 'b'; any other kind of descriptor compares as
		// equal.
		if ( other instanceof AttachArchiveContentReqDesc desc ) {
			return String.join( ";", this.patterns ).compareTo( String.join( ";", desc.getPatterns() ) );
		}
		return 0;
	}

	@Override
	public String getDisplayName() {
		return "Archive Content";
	}

	@Override
	public String getDisplayValue(IContext context) {
		var desc = this.summary();
		// Escaping runs before the newline replacement; in the reverse order the inserted <br>
		// tags would themselves be escaped into visible text.
		return StringEscapeUtils.escapeHtml4( desc ).replace( "\n", "<br>" );
	}

	@Override
	public long maxBytes() {
		return CommonHelper.recalculateBytes( this.maxSize, this.maxSizeUnit );
	}

	public String summary() {
		var text = new StringBuilder();

		// Any mode other than ALL reads as "Any file: ", so the defaults give "Any file: *.exe;
		// *.com; ..." followed by the search type in brackets.
		text.append( this.matchMode == AnyOrAllType.ALL ? "All files: " : "Any file: " )
			.append( String.join( "; ", this.patterns ) )
			.append( " [" ).append( this.searchPattern.toStringDisplayable() ).append( "]" );

		if ( this.detectByContent ) {
			text.append( "\nOr executable by content" );
		}

		if ( !this.inspectNested ) {
			text.append( "\nNested archives not inspected" );
		}

		if ( this.unreadableAsMatch ) {
			text.append( "\nUnreadable archives match" );
		}

		return text.toString();
	}
}
