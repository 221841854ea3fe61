package msh.app.lib.req.desc;

import java.io.Serial;

import lombok.AllArgsConstructor;
import lombok.Getter;

import msh.app.lib.MessageType;
import msh.app.lib.req.iface.IReqDesc;

/**
 * Met when the message is of the given type: new, reply, forward, encrypted or signed.
 */
@Getter
@AllArgsConstructor
public class MessageTypeReqDesc implements IReqDesc {

	@Serial
	private static final long serialVersionUID = 5628013947725516890L;

	private final MessageType messageType;

	@Override
	public MessageTypeReqDesc clone() throws CloneNotSupportedException {
		return (MessageTypeReqDesc) super.clone();
	}
}
