/*
 * Describes an encrypted-attachment requirement: whether nested archives are inspected, whether
 * unreadable archives count as encrypted, and a size limit. clone goes through the copy
 * constructor, which passes every field to the field constructor. maxBytes converts the size and
 * unit to bytes through CommonHelper. summary supplies the text that getDisplayValue escapes into
 * HTML.
 */
package msh.app.lib.req.desc;

import lombok.Getter;
import lombok.Setter;

import msh.app.lib.AbstractDescDisplayable;
import msh.app.lib.SizeUnit;
import msh.app.lib.helpers.CommonHelper;
import msh.app.lib.req.desc.iface.IAttachEncryptedReqDesc;
import msh.app.lib.req.iface.IReqDesc;
import msh.lib.base.iface.IContext;

import org.apache.commons.text.StringEscapeUtils;

public class AttachEncryptedReqDesc extends AbstractDescDisplayable implements IAttachEncryptedReqDesc {
	private static final long serialVersionUID = 2958146011749203581L;

	public static final long DEFAULT_MAX_SIZE = 20;
	public static final SizeUnit DEFAULT_MAX_SIZE_UNIT = SizeUnit.MB;

	@Getter
	@Setter
	private boolean inspectNested = true;

	@Getter
	@Setter
	private boolean unreadableAsEncrypted = false;

	@Getter
	@Setter
	private long maxSize = AttachEncryptedReqDesc.DEFAULT_MAX_SIZE;

	@Getter
	@Setter
	private SizeUnit maxSizeUnit = AttachEncryptedReqDesc.DEFAULT_MAX_SIZE_UNIT;

	public AttachEncryptedReqDesc() {
	}

	public AttachEncryptedReqDesc(boolean inspectNested, boolean unreadableAsEncrypted, long maxSize, SizeUnit maxSizeUnit) {
		this.inspectNested = inspectNested;
		this.unreadableAsEncrypted = unreadableAsEncrypted;
		this.maxSize = maxSize;
		this.maxSizeUnit = maxSizeUnit;
	}

	public AttachEncryptedReqDesc(IAttachEncryptedReqDesc other) {
		this( other.isInspectNested(), other.isUnreadableAsEncrypted(), other.getMaxSize(), other.getMaxSizeUnit() );
	}

	@Override
	public IAttachEncryptedReqDesc clone() throws CloneNotSupportedException {
		return new AttachEncryptedReqDesc( this );
	}

	@Override
	public int compareTo(IReqDesc other) {
		return 0;
	}

	@Override
	public long maxBytes() {
		return CommonHelper.recalculateBytes( this.maxSize, this.maxSizeUnit );
	}

	@Override
	public String getDisplayName() {
		return "Attachment Encrypted";
	}

	@Override
	public String getDisplayValue(IContext context) {
		// HTML escaping runs before the newline swap, so the <br> tags that the swap adds stay
		// unescaped.
		var desc = this.summary();
		return StringEscapeUtils.escapeHtml4( desc ).replace( "\n", "<br>" );
	}

	public String summary() {
		// The base line is always present, and with default settings it is the whole summary; each
		// non-default flag appends one more line, so inspectNested set to false adds "Nested
		// archives not inspected".
		var text = new StringBuilder( "Password protected archives (ZIP, 7z, RAR)" );

		if ( !this.inspectNested ) {
			text.append( "\nNested archives not inspected" );
		}

		if ( this.unreadableAsEncrypted ) {
			text.append( "\nUnreadable archives count as encrypted" );
		}

		return text.toString();
	}
}
