/*
 * Holds the single direction setting of a direction condition, fixed at construction and read
 * through the Lombok getter.
 */
package msh.app.lib.req.desc;

import java.io.Serial;

import lombok.AllArgsConstructor;
import lombok.Getter;

import msh.app.lib.MessageDirection;
import msh.app.lib.req.iface.IReqDesc;

/**
 * Met when the message goes in the given direction.
 */
@Getter
@AllArgsConstructor
public class MessageDirectionReqDesc implements IReqDesc {

	@Serial
	private static final long serialVersionUID = 2815763390457118925L;

	private final MessageDirection messageDirection;

	@Override
	public MessageDirectionReqDesc clone() throws CloneNotSupportedException {
		// IReqDesc extends Cloneable, so this never throws; the copy is shallow.
		return (MessageDirectionReqDesc) super.clone();
	}
}
