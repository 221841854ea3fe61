package msh.app.lib.req.desc;

import java.io.Serial;

import lombok.AllArgsConstructor;
import lombok.Getter;

import msh.app.lib.ComparisonType;
import msh.app.lib.req.desc.iface.IAttachCountReqDesc;

/**
 * Met when the number of attachments compares to the count as the comparison says.
 */
@Getter
@AllArgsConstructor
public class AttachCountReqDesc implements IAttachCountReqDesc {

	@Serial
	private static final long serialVersionUID = 5290461827730915463L;

	private final int count;

	private final ComparisonType compareType;

	@Override
	public IAttachCountReqDesc clone() throws CloneNotSupportedException {
		return (IAttachCountReqDesc) super.clone();
	}
}
