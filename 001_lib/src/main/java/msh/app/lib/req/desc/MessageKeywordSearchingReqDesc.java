/*
 * Carries the three settings of a keyword condition, fixed at construction: how the pattern is
 * read, the pattern text, and which part of the message is searched.
 */
package msh.app.lib.req.desc;

import java.io.Serial;

import lombok.AllArgsConstructor;
import lombok.Getter;

import msh.app.lib.SearchKeywordsInType;
import msh.app.lib.req.iface.IReqDesc;
import msh.lib.base.SearchPatternType;

/**
 * Met when the subject, the body, or either of them contains the pattern.
 */
@Getter
@AllArgsConstructor
public class MessageKeywordSearchingReqDesc implements IReqDesc {

	@Serial
	private static final long serialVersionUID = 4483905716628301547L;

	private final SearchPatternType searchPatternType;

	private final String pattern;

	private final SearchKeywordsInType searchKeywordsIn;

	@Override
	public MessageKeywordSearchingReqDesc clone() throws CloneNotSupportedException {
		// The shallow copy shares the pattern string, which is immutable.
		return (MessageKeywordSearchingReqDesc) super.clone();
	}
}
