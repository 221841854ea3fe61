package msh.app.lib.req.desc;

import java.io.Serial;

import lombok.AllArgsConstructor;
import lombok.Getter;

import msh.app.lib.EncodingConvertType;
import msh.app.lib.req.iface.IReqDesc;

/**
 * The stored template that a signature or disclaimer rule inserts, and the charset it is inserted
 * in.
 */
@Getter
@AllArgsConstructor
public class TemplateReqDesc implements IReqDesc {

	@Serial
	private static final long serialVersionUID = 6652093148807319542L;

	private final String templateId;

	private final EncodingConvertType encodingConvertType;

	@Override
	public TemplateReqDesc clone() throws CloneNotSupportedException {
		return (TemplateReqDesc) super.clone();
	}
}
