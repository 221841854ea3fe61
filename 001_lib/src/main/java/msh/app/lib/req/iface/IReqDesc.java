package msh.app.lib.req.iface;

import java.io.Serializable;

/**
 * The settings of one condition of a rule. Each condition handler is chosen by the descriptor's
 * class or interface.
 */
public interface IReqDesc extends Comparable<IReqDesc>, Cloneable, Serializable {

	IReqDesc clone() throws CloneNotSupportedException;

	/**
	 * Descriptors have no natural order unless they define one, so all compare as equal.
	 */
	@Override
	default int compareTo(IReqDesc other) {
		return 0;
	}
}
