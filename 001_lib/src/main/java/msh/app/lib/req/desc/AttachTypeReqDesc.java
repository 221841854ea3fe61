/*
 * Immutable settings of an attachment content-type condition, fixed by the all-args constructor
 * and read through the Lombok getters that IAttachTypeReqDesc declares.
 */
package msh.app.lib.req.desc;

import java.io.Serial;

import lombok.AllArgsConstructor;
import lombok.Getter;

import msh.app.lib.req.desc.iface.IAttachTypeReqDesc;
import msh.lib.base.SearchPatternType;

/**
 * Met when an attachment's content type matches the pattern.
 */
@Getter
@AllArgsConstructor
public class AttachTypeReqDesc implements IAttachTypeReqDesc {

	@Serial
	private static final long serialVersionUID = 3702514968124092751L;

	private final String type;

	private final SearchPatternType searchPattern;

	@Override
	public IAttachTypeReqDesc clone() throws CloneNotSupportedException {
		// Cannot throw, since IReqDesc extends Cloneable; the copy is shallow and shares both
		// field values.
		return (IAttachTypeReqDesc) super.clone();
	}
}
