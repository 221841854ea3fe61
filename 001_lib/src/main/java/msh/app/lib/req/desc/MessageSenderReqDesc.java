package msh.app.lib.req.desc;

import java.io.Serial;

import lombok.AllArgsConstructor;
import lombok.Getter;

import msh.app.lib.MatchByType;
import msh.app.lib.req.iface.IReqDesc;
import msh.lib.base.SearchPatternType;

/**
 * Met when the sender matches: by address patterns (separated by ";"), or as the directory user,
 * group member, group address or domain that the match type selects.
 */
@Getter
@AllArgsConstructor
public class MessageSenderReqDesc implements IReqDesc {

	@Serial
	private static final long serialVersionUID = 3349016725581094736L;

	private final MatchByType matchByType;

	private final String emailAddress;

	private final SearchPatternType searchPatternType;

	private final UserMatch userMatch;

	private final GroupMatch groupMatch;

	private final DomainMatch domainMatch;

	/**
	 * Whether the aliases of directory users and groups count as their addresses.
	 */
	private final boolean matchAliases;

	@Override
	public MessageSenderReqDesc clone() throws CloneNotSupportedException {
		return (MessageSenderReqDesc) super.clone();
	}
}
