package msh.app.lib.req.desc;

import java.io.Serial;

import lombok.AllArgsConstructor;
import lombok.Getter;

import msh.app.lib.HeaderConditionType;
import msh.app.lib.req.desc.iface.IMessageHeaderReqDesc;
import msh.lib.base.SearchPatternType;

/**
 * Met when the named header is there or not, or has or does not have the value, as the type says.
 */
@Getter
@AllArgsConstructor
public class MessageHeaderReqDesc implements IMessageHeaderReqDesc {

	@Serial
	private static final long serialVersionUID = 6037194825561904372L;

	private final HeaderConditionType type;

	private final SearchPatternType searchPattern;

	private final String name;

	private final String value;

	@Override
	public IMessageHeaderReqDesc clone() throws CloneNotSupportedException {
		return (IMessageHeaderReqDesc) super.clone();
	}
}
