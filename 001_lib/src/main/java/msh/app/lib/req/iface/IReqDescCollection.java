package msh.app.lib.req.iface;

import java.util.List;

import msh.app.lib.AnyOrAllType;

/**
 * The conditions (or the exceptions) of one rule, in order, with whether any one or all of them
 * must be met.
 */
public interface IReqDescCollection extends List<IReqDesc> {

	AnyOrAllType getMatchMode();

	IReqDesc getAt(int index);

	void setAt(int index, IReqDesc desc);

	void removeAt(int index);
}
