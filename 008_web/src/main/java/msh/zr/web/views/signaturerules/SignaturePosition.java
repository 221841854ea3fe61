/*
 * Pairs a template position type with a value; regex() gives a REGEX position with an empty value.
 */
package msh.zr.web.views.signaturerules;

import msh.app.lib.TemplatePositionType;

public record SignaturePosition(
		TemplatePositionType type, String value) {

	public static SignaturePosition regex() {
		return new SignaturePosition(TemplatePositionType.REGEX, "");
	}

}
