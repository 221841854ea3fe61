package msh.app.lib.action.desc;

import java.io.Serial;

import lombok.AllArgsConstructor;
import lombok.Getter;

import msh.app.lib.DisclaimerPositionType;
import msh.app.lib.EncodingConvertType;

/**
 * Inserts the disclaimer template at the top or the bottom of the message body.
 */
@Getter
@AllArgsConstructor
public class AddDisclaimerActionDesc extends ActionDescAdapter {

	@Serial
	private static final long serialVersionUID = -4424830880139925634L;

	private final String templateId;

	private final DisclaimerPositionType positionType;

	private final EncodingConvertType encodingType;

	@Override
	public String getActionName() {
		return "Add Disclaimer";
	}
}
