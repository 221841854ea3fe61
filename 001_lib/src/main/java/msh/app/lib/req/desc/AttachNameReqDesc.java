/*
 * Descriptor whose fields are set once by the constructor: the file-name pattern text, which may
 * list several patterns separated by ';', and the pattern type used to match them. clone returns
 * the shallow Object copy.
 */
package msh.app.lib.req.desc;

import java.io.Serial;

import lombok.AllArgsConstructor;
import lombok.Getter;

import msh.app.lib.req.desc.iface.IAttachNameReqDesc;
import msh.lib.base.SearchPatternType;

/**
 * Met when an attachment's file name matches the pattern.
 */
@Getter
@AllArgsConstructor
public class AttachNameReqDesc implements IAttachNameReqDesc {

	@Serial
	private static final long serialVersionUID = 1946237055821367094L;

	private final String name;

	private final SearchPatternType searchPattern;

	@Override
	public IAttachNameReqDesc clone() throws CloneNotSupportedException {
		return (IAttachNameReqDesc) super.clone();
	}
}
