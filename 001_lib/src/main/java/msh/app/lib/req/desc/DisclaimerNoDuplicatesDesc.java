package msh.app.lib.req.desc;

import java.io.Serial;

import lombok.AllArgsConstructor;
import lombok.Getter;

import msh.app.lib.req.iface.IReqDesc;

/**
 * Exception of a disclaimer rule: when enabled, no disclaimer is added to a body that already
 * holds its text. The sensitivity, 1 to 10, is the share in tenths of the text that must be found.
 */
@Getter
@AllArgsConstructor
public class DisclaimerNoDuplicatesDesc implements IReqDesc {

	@Serial
	private static final long serialVersionUID = 4015367829914652371L;

	private final boolean enabled;

	private final int sensitivity;

	@Override
	public DisclaimerNoDuplicatesDesc clone() throws CloneNotSupportedException {
		return (DisclaimerNoDuplicatesDesc) super.clone();
	}
}
