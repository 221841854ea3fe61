/*
 * Loads every templates row into a TemplateCollection with a single query on one connection, in
 * sort_order. Each row becomes one Template. Unknown or null type and embed-images values fall
 * back to fixed defaults instead of failing. Missing content becomes an empty body rather than
 * null.
 */
package msh.zr.store.rules;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import java.util.UUID;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.app.lib.templates.Template;
import msh.app.lib.templates.TemplateCollection;
import msh.zr.store.SettingsReadException;

/**
 * Reads all rows of the {@code templates} table into a {@link TemplateCollection}. Each row's
 * {@code html_content}/{@code text_content} are wrapped into a {@link Template.TemplateBody} carrying a
 * generated random id. Ordering is by {@code sort_order}.
 */
@Slf4j
@RequiredArgsConstructor
public class TemplatesReader {

    private final DataSource dataSource;

    /**
     * Reads every template into a {@link TemplateCollection}.
     *
     * @return the collection of all configured templates
     * @throws SettingsReadException when {@code SQL} access fails
     */
    public TemplateCollection read() {
        TemplateCollection templates = new TemplateCollection();
        String sql = "SELECT id, name, type, html_content, text_content, embed_images_type"
                + " FROM templates ORDER BY sort_order ASC";
        try (var connection = dataSource.getConnection();
                var statement = connection.prepareStatement(sql);
                ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                // An SQLException at any point discards the whole collection, so callers never
                // receive a partly filled one.
                templates.putTemplate(
                        Template.builder()
                                .id(rs.getString("id"))
                                .name(rs.getString("name"))
                                .type(templateType(rs.getString("type")))
                                .html(body(rs.getString("html_content")))
                                .text(body(rs.getString("text_content")))
                                .embedImagesType(
                                        embedImagesType(rs.getString("embed_images_type")))
                                .build());
            }
        } catch (SQLException e) {
            throw new SettingsReadException(e);
        }
        return templates;
    }

    /**
     * A new random UUID is generated on every call, so the html and text bodies of one template
     * get different ids and the ids change on each read. Null content becomes the empty string.
     */
    private Template.TemplateBody body(String content) {
        return Template.TemplateBody.builder()
                .id(UUID.randomUUID().toString())
                .content(Objects.isNull(content) ? "" : content)
                .build();
    }

    /**
     * valueOf needs the exact, case-sensitive constant name; for example "designer" throws
     * IllegalArgumentException and null throws NullPointerException, and both return DESIGNER.
     */
    private Template.TemplateType templateType(String value) {
        try {
            return Template.TemplateType.valueOf(value);
        } catch (IllegalArgumentException | NullPointerException e) {
            return Template.TemplateType.DESIGNER;
        }
    }

    /**
     * Same exact-name lookup as the template type; any unmatched or null value yields
     * ATTACH_IMAGES.
     */
    private Template.TemplateEmbedImagesType embedImagesType(String value) {
        try {
            return Template.TemplateEmbedImagesType.valueOf(value);
        } catch (IllegalArgumentException | NullPointerException e) {
            return Template.TemplateEmbedImagesType.ATTACH_IMAGES;
        }
    }
}
