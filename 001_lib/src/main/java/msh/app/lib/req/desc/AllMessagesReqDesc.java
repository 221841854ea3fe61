/*
 * Descriptor without settings for the condition that every message meets; clone returns the Object
 * copy cast to the interface.
 */
package msh.app.lib.req.desc;

import java.io.Serial;

import msh.app.lib.req.desc.iface.IAllMessagesReqDesc;

/**
 * Met by every message.
 */
public class AllMessagesReqDesc implements IAllMessagesReqDesc {

	@Serial
	private static final long serialVersionUID = 8161027390745583120L;

	@Override
	public IAllMessagesReqDesc clone() throws CloneNotSupportedException {
		return (IAllMessagesReqDesc) super.clone();
	}
}
