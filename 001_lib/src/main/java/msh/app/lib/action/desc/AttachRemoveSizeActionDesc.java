package msh.app.lib.action.desc;

import java.io.Serial;

import lombok.AllArgsConstructor;
import lombok.Getter;

import msh.app.lib.ComparisonType;
import msh.app.lib.SizeUnit;

/**
 * Removes the attachments whose size compares to the given size as the comparison says.
 */
@Getter
@AllArgsConstructor
public class AttachRemoveSizeActionDesc extends ActionDescAdapter {

	@Serial
	private static final long serialVersionUID = 10313974203552L;

	private final long value;

	private final SizeUnit sizeUnit;

	private final ComparisonType comparisonType;

	@Override
	public String getActionName() {
		return "Remove Attachments by Size";
	}
}
