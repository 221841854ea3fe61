package msh.app.lib.action.desc;

import java.io.Serial;

import lombok.AllArgsConstructor;
import lombok.Getter;

import msh.app.lib.EncodingConvertType;
import msh.app.lib.TemplatePosition;

/**
 * Inserts the signature template into the message body at the given position.
 */
@Getter
@AllArgsConstructor
public class AddSignatureActionDesc extends ActionDescAdapter {

	@Serial
	private static final long serialVersionUID = 8573094166226437171L;

	private final String templateId;

	private final TemplatePosition position;

	private final EncodingConvertType encodingType;

	@Override
	public String getActionName() {
		return "Add Signature";
	}
}
