/*
 * Assembles signature settings by running the same pattern query twice, once for the HTML kind and
 * once for the plain kind, each on a fresh connection. readKind collects patterns in stored order
 * and falls back to the caller's default list when the kind has no rows. A SQLException from
 * either query aborts the whole read.
 */
package msh.zr.store;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.app.lib.iface.ISignatureSettings;
import msh.app.lib.settings.signaturerules.SignatureSettings;

/**
 * Reads the signature position patterns (reply separators) per kind from
 * {@code signature_position_patterns}, ordered by {@code sort_order}.
 * When a kind has no stored rows its default list is used.
 */
@Slf4j
@RequiredArgsConstructor
public class SignaturePositionReader {

	public static final String KIND_HTML = "HTML";
	public static final String KIND_PLAIN = "PLAIN";

	private final DataSource dataSource;

	public ISignatureSettings read() {
		SignatureSettings settings = new SignatureSettings();
		// Both default lists are built before querying, even when stored rows end up replacing
		// them.
		settings.setHtmlItems(readKind(KIND_HTML, SignatureSettings.createHtmlDefaults()));
		settings.setPlainItems(readKind(KIND_PLAIN, SignatureSettings.createPlainDefaults()));
		return settings;
	}

	private List<String> readKind(String kind, List<String> defaults) {
		String sql = "SELECT pattern FROM signature_position_patterns WHERE kind = ? ORDER BY sort_order ASC";
		ArrayList<String> patterns = new ArrayList<>();
		try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setString(1, kind);
			try (ResultSet rs = statement.executeQuery()) {
				// A NULL pattern column is added as a null entry; only a complete absence of rows
				// triggers the defaults.
				while (rs.next()) {
					patterns.add(rs.getString("pattern"));
				}
			}
		} catch (SQLException e) {
			throw new SettingsReadException(e);
		}
		if (patterns.isEmpty()) {
			log.debug("No {} reply separators stored, using the defaults", kind);
			// The caller's defaults list is returned itself, so that same list ends up stored in
			// the settings object.
			return defaults;
		}
		return patterns;
	}
}
