package msh.app.lib.action.desc;

import java.io.Serial;

import lombok.AllArgsConstructor;
import lombok.Getter;

import msh.app.lib.SizeUnit;

/**
 * Packs the attachments larger than the given size into one archive, skipping files that match the name or type patterns.
 */
@Getter
@AllArgsConstructor
public class AttachCompressActionDesc extends ActionDescAdapter {

	@Serial
	private static final long serialVersionUID = 1994803546414L;

	private final long value;

	private final SizeUnit sizeUnit;

	private final String skipFileName;

	private final String skipFileType;

	@Override
	public String getActionName() {
		return "Compress Attachments";
	}
}
