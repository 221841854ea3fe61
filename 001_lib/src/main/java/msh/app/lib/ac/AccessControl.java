package msh.app.lib.ac;

import java.io.Serial;
import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

import msh.lib.base.ac.iface.IAccessControl;

/**
 * Access control of the settings; off by default.
 */
@Getter
@Setter
public class AccessControl implements IAccessControl, Serializable {

	@Serial
	private static final long serialVersionUID = -8166327457730468126L;

	private boolean enabled = false;
}
