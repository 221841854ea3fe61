/*
 * Holds a rule's requirement descriptors as an ordered list together with a match mode, which says
 * whether all of them or any one must be met. The interface's index methods map directly onto the
 * list's get, set and remove.
 */
package msh.app.lib.req;

import java.io.Serial;
import java.util.ArrayList;

import lombok.Getter;

import msh.app.lib.AnyOrAllType;
import msh.app.lib.req.iface.IReqDesc;
import msh.app.lib.req.iface.IReqDescCollection;

public class ReqDescCollection extends ArrayList<IReqDesc> implements IReqDescCollection {

	@Serial
	private static final long serialVersionUID = -5530718249461385127L;

	@Getter
	private final AnyOrAllType matchMode;

	/**
	 * All the conditions must be met.
	 */
	public ReqDescCollection() {
		this(AnyOrAllType.ALL);
	}

	public ReqDescCollection(AnyOrAllType matchMode) {
		this.matchMode = matchMode;
	}

	@Override
	public IReqDesc getAt(int index) {
		return get(index);
	}

	@Override
	public void setAt(int index, IReqDesc desc) {
		set(index, desc);
	}

	@Override
	public void removeAt(int index) {
		remove(index);
	}
}
