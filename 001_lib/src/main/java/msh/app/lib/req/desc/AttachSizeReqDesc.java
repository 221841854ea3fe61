package msh.app.lib.req.desc;

import java.io.Serial;

import lombok.AllArgsConstructor;
import lombok.Getter;

import msh.app.lib.AnyOrAllType;
import msh.app.lib.ComparisonType;
import msh.app.lib.SizeUnit;
import msh.app.lib.req.desc.iface.IAttachSizeReqDesc;

/**
 * Met when any one, or all, of the attachments compare to the size as the comparison says.
 */
@Getter
@AllArgsConstructor
public class AttachSizeReqDesc implements IAttachSizeReqDesc {

	@Serial
	private static final long serialVersionUID = 7420986315570238846L;

	private final AnyOrAllType anyOrAllType;

	private final long size;

	private final SizeUnit sizeUnit;

	private final ComparisonType compareType;

	@Override
	public IAttachSizeReqDesc clone() throws CloneNotSupportedException {
		return (IAttachSizeReqDesc) super.clone();
	}
}
