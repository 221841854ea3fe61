package msh.app.lib.req.iface;

import java.util.List;
import java.util.Map;

/**
 * Matches the conditions (or the exceptions) of one rule against one message.
 */
public interface IReqProcessor {

	/**
	 * Runs every condition of the collection; the results are then read with the other methods.
	 */
	void proceed(IReqDescCollection col);

	boolean isAnyMatched();

	boolean isAllMatched();

	/**
	 * The condition types that matched so far for this message, each with the recipient addresses
	 * it matched ("" when it matched no particular address).
	 */
	Map<Class<?>, List<String>> getMatchedMap();

	IReqDescCollection getMatched();
}
