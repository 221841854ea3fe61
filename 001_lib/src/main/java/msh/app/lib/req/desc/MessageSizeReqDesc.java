/*
 * Holds a size condition as an amount, its unit and a comparison, fixed at construction and
 * exposed through IMessageSizeReqDesc.
 */
package msh.app.lib.req.desc;

import java.io.Serial;

import lombok.AllArgsConstructor;
import lombok.Getter;

import msh.app.lib.ComparisonType;
import msh.app.lib.SizeUnit;
import msh.app.lib.req.desc.iface.IMessageSizeReqDesc;

/**
 * Met when the message size compares to the value as the comparison says.
 */
@Getter
@AllArgsConstructor
public class MessageSizeReqDesc implements IMessageSizeReqDesc {

	@Serial
	private static final long serialVersionUID = 1270584936617024389L;

	/**
	 * The amount in sizeUnit; the limit is only known from both fields together.
	 */
	private final long value;

	private final SizeUnit sizeUnit;

	private final ComparisonType compareType;

	@Override
	public IMessageSizeReqDesc clone() throws CloneNotSupportedException {
		return (IMessageSizeReqDesc) super.clone();
	}
}
