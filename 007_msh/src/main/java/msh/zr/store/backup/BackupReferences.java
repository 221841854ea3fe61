/*
 * Scans the rows of a backup section for template and attachment ids and rewrites old ids to new
 * ones. of walks every table of the section. A template_id column value counts as a template id as
 * it is; other text that looks like JSON is parsed and searched at any depth for templateId and
 * attachmentId fields. Each hit is tagged with the name of the rule its row belongs to, found by
 * following parent links. remap replaces ids either as a whole value or inside JSON text, and text
 * that fails to parse passes through unchanged.
 */
package msh.zr.store.backup;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Finds template and attachment ids in row values, also inside JSON text, and rewrites them.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
class BackupReferences {

    private static final String TEMPLATE_COLUMN = "template_id";

    private static final String TEMPLATE_FIELD = "templateId";

    private static final String ATTACHMENT_FIELD = "attachmentId";

    enum Target {
        TEMPLATE,
        ATTACHMENT
    }

    record Reference(Target target, String id, String ruleName) {
    }

    private final ObjectMapper objectMapper;

    /** Every id the rows of a section point at, each with the name of the rule carrying it. */
    List<Reference> of(BackupSection section, Map<String, List<Map<String, Object>>> tables) {
        // Specs by table name let ruleName step from a child spec to its parent's spec.
        var specs = new LinkedHashMap<String, TableSpec>();
        section.getTables().forEach(spec -> specs.put(spec.table(), spec));
        // Rows of every table with an id column, by id, to name a child's rule after its root.
        var byId = new HashMap<String, Map<Object, Map<String, Object>>>();
        section.getTables().stream().filter(spec -> nonNull(spec.idColumn())).forEach(spec -> {
            var index = new HashMap<Object, Map<String, Object>>();
            // The index is keyed by the id column's value, so a later row with the same id
            // replaces an earlier one.
            tables.getOrDefault(spec.table(), List.of()).forEach(row -> index.put(row.get(spec.idColumn()), row));
            byId.put(spec.table(), index);
        });
        var references = new ArrayList<Reference>();
        for (var spec : section.getTables()) {
            for (var row : tables.getOrDefault(spec.table(), List.of())) {
                var found = new ArrayList<Map.Entry<Target, String>>();
                // Every column of the row is scanned, so one row can yield several references, all
                // under the same rule name.
                row.forEach((column, value) -> collect(column, value, found));
                if (found.isEmpty()) {
                    continue;
                }
                var ruleName = ruleName(section, spec, row, specs, byId);
                found.forEach(entry -> references.add(new Reference(entry.getKey(), entry.getValue(), ruleName)));
            }
        }
        return references;
    }

    /** The name of the rule the reference belongs to: its root for a child, or the row itself. */
    private String ruleName(BackupSection section, TableSpec spec, Map<String, Object> row, Map<String, TableSpec> specs,
                            Map<String, Map<Object, Map<String, Object>>> byId) {
        var current = row;
        var currentSpec = spec;
        // The climb stops at the section's count table or at a table without a parent, and the
        // name column of the row reached there names the rule.
        while (!currentSpec.table().equals(section.getCountTable()) && currentSpec.hasParent()) {
            var parent = byId.getOrDefault(currentSpec.parentTable(), Map.of())
                    .get(current.get(currentSpec.parentColumn()));
            if (isNull(parent)) {
                return "?"; // an orphaned child
            }
            current = parent;
            currentSpec = specs.get(currentSpec.parentTable());
        }
        return Optional.ofNullable(current.get("name")).map(Object::toString).orElse("?");
    }

    private void collect(String column, Object value, List<Map.Entry<Target, String>> found) {
        // Only non-blank strings can carry an id; numbers, null and other values are skipped.
        if (!(value instanceof String text) || text.isBlank()) {
            return;
        }
        // The template_id column is taken as an id directly, without looking for JSON inside it.
        if (TEMPLATE_COLUMN.equals(column)) {
            found.add(Map.entry(Target.TEMPLATE, text));
            return;
        }
        parseJson(text).ifPresent(node -> collectIn(node, found));
    }

    private void collectIn(JsonNode node, List<Map.Entry<Target, String>> found) {
        if (node instanceof ObjectNode object) {
            object.fields().forEachRemaining(field -> {
                var child = field.getValue();
                // A text field counts only under templateId or attachmentId; objects and arrays
                // are searched recursively, while other text does nothing.
                if (child.isTextual() && !child.asText().isBlank()) {
                    if (TEMPLATE_FIELD.equals(field.getKey())) {
                        found.add(Map.entry(Target.TEMPLATE, child.asText()));
                    } else if (ATTACHMENT_FIELD.equals(field.getKey())) {
                        found.add(Map.entry(Target.ATTACHMENT, child.asText()));
                    }
                } else {
                    collectIn(child, found);
                }
            });
        } else if (node instanceof ArrayNode array) {
            array.forEach(child -> collectIn(child, found));
        }
    }

    /** The value with every id mapped to its new one; values without references come back as is. */
    Object remap(Object value, Map<String, String> changedIds) {
        // An empty map or a non-string value comes back untouched, with no JSON parse.
        if (changedIds.isEmpty() || !(value instanceof String text)) {
            return value;
        }
        // A value equal to an old id is replaced whole; with {t1→t2}, "t1" becomes "t2".
        if (changedIds.containsKey(text)) {
            return changedIds.get(text);
        }
        // Text is rewritten only when replaceIn changed something, so untouched JSON keeps its
        // original formatting rather than the mapper's output.
        return parseJson(text)
                .filter(node -> replaceIn(node, changedIds))
                .map(this::write)
                .orElse(text);
    }

    private boolean replaceIn(JsonNode node, Map<String, String> changedIds) {
        var changed = false;
        if (node instanceof ObjectNode object) {
            // Field names are copied into a list first, so the loop does not iterate the object
            // while put rewrites its fields.
            var names = new ArrayList<String>();
            object.fieldNames().forEachRemaining(names::add);
            for (var name : names) {
                var child = object.get(name);
                // Unlike collectIn, any text field or array element whose whole value is an old id
                // is replaced, whatever its key.
                if (child.isTextual() && changedIds.containsKey(child.asText())) {
                    object.put(name, changedIds.get(child.asText()));
                    changed = true;
                } else {
                    changed |= replaceIn(child, changedIds);
                }
            }
        } else if (node instanceof ArrayNode array) {
            for (var i = 0; i < array.size(); i++) {
                var child = array.get(i);
                if (child.isTextual() && changedIds.containsKey(child.asText())) {
                    array.set(i, TextNode.valueOf(changedIds.get(child.asText())));
                    changed = true;
                } else {
                    changed |= replaceIn(child, changedIds);
                }
            }
        }
        return changed;
    }

    private Optional<JsonNode> parseJson(String text) {
        var trimmed = text.strip();
        // Only text starting with { or [ after stripping is parsed, which keeps plain ids and
        // words from being read as JSON scalars.
        if (!trimmed.startsWith("{") && !trimmed.startsWith("[")) {
            return Optional.empty();
        }
        try {
            return Optional.of(objectMapper.readTree(trimmed));
        } catch (JsonProcessingException ex) {
            return Optional.empty(); // a value that only looks like json stays as it is
        }
    }

    private String write(JsonNode node) {
        try {
            return objectMapper.writeValueAsString(node);
        } catch (JsonProcessingException ex) {
            throw new IllegalStateException(ex); // writing back what was just read must not fail
        }
    }
}
