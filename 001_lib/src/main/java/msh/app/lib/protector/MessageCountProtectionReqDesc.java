package msh.app.lib.protector;

import java.io.Serial;

import lombok.AllArgsConstructor;
import lombok.Getter;

import msh.app.lib.req.desc.iface.IMessageCountProtectionReqDesc;
import msh.lib.base.IntervalUnitType;

/**
 * Loop protection of an autoreply: when active, at most maxValue replies go to one sender per
 * intervalValue times the unit.
 */
@Getter
@AllArgsConstructor
public class MessageCountProtectionReqDesc implements IMessageCountProtectionReqDesc {

	@Serial
	private static final long serialVersionUID = 3907761528264410925L;

	private final boolean active;

	private final int maxValue;

	private final int intervalValue;

	private final IntervalUnitType per;

	@Override
	public IMessageCountProtectionReqDesc clone() throws CloneNotSupportedException {
		return (IMessageCountProtectionReqDesc) super.clone();
	}
}
