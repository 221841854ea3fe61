package msh.zr.web.service;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import msh.app.lib.templates.Template;
import msh.zr.store.backup.RuleUsages;
import msh.zr.web.entity.master.TemplateEntity;
import msh.zr.web.repository.master.TemplateRepository;
import msh.zr.web.views.templates.TemplateItem;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Thin service over the templates repository: the CRUD entry point for
 * the templates page.
 */
@Service
public class TemplatesService {

    private final TemplateRepository repository;
    private final RuleUsages ruleUsages;

    public TemplatesService(TemplateRepository repository, RuleUsages ruleUsages) {
        this.repository = repository;
        this.ruleUsages = ruleUsages;
    }

    /**
     * The rules, sorted and without duplicates, that still use any of the given templates.
     */
    public List<String> usedBy(Collection<String> ids) {
        try {
            // The usage map is read once per call. Ids without an entry add nothing, and an empty
            // id collection gives an empty list. SQLException is rethrown unchecked so a
            // transactional caller rolls back.
            Map<String, List<String>> usages = ruleUsages.templates();
            return ids.stream().flatMap(id -> usages.getOrDefault(id, List.of()).stream())
                    .distinct().sorted().toList();
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not read the rules that use templates.", ex);
        }
    }

    /** All templates, name-sorted (case-insensitive). */
    public List<TemplateItem> getTemplates() {
        return repository.findAll().stream().map(this::toItem)
                .sorted(Comparator.comparing(TemplateItem::getName, String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());
    }

    public Optional<TemplateItem> findById(String id) {
        return repository.findById(id).map(this::toItem);
    }

    /** Upserts {@code item}; a new template goes to the end of the list. */
    @Transactional
    public void save(TemplateItem item) {
        // An existing template keeps its stored sort order across edits. Only an id not yet stored
        // gets a new position at the end.
        int sortOrder = repository.findById(item.getId())
                .map(TemplateEntity::getSortOrder)
                .orElseGet(this::nextSortOrder);
        repository.save(toEntity(item, sortOrder));
    }

    /** Duplicates the template with the given id with a fresh key and appends it to the end of the list. */
    @Transactional
    public TemplateItem cloneTemplate(String id) {
        // An unknown id throws NoSuchElementException, and nothing is saved.
        TemplateEntity source = repository.findById(id).orElseThrow();
        // The copy gets a random UUID, so cloning the same source twice gives two separate rows.
        TemplateEntity clone = new TemplateEntity(
                UUID.randomUUID().toString(),
                "Clone of " + source.getName(),
                source.getType(),
                source.getHtmlContent(),
                source.getTextContent(),
                source.getEmbedImagesType(),
                source.getDesignerSource(),
                nextSortOrder());
        return toItem(repository.save(clone));
    }

    /** Deletes one template. A template a rule still uses cannot be removed. */
    @Transactional
    public void remove(String id) {
        // The check runs before the delete, so a refused removal leaves the row in place.
        refuseInUse(List.of(id));
        repository.deleteById(id);
    }

    /** Deletes every template. Refuses while any template a rule uses remains. */
    @Transactional
    public void removeAll() {
        // All ids are checked first, so one template in use blocks the whole deletion.
        refuseInUse(repository.findAll().stream().map(TemplateEntity::getId).toList());
        repository.deleteAll();
    }

    /** Throws if any of the given templates still has a rule using it. */
    private void refuseInUse(Collection<String> ids) {
        List<String> rules = usedBy(ids);
        if (!rules.isEmpty()) {
            throw new IllegalStateException("Templates in use by " + String.join(", ", rules));
        }
    }

    /** The sort order a new template joins at: one past the current maximum. */
    private int nextSortOrder() {
        // Gaps are ignored. For example, orders 0, 1 and 4 give 5, and an empty table gives -1 + 1
        // = 0.
        return repository.findAll().stream().mapToInt(TemplateEntity::getSortOrder).max().orElse(-1) + 1;
    }

    private TemplateItem toItem(TemplateEntity e) {
        // valueOf throws IllegalArgumentException if a stored type string is not an exact constant
        // name.
        return new TemplateItem(e.getId(), e.getName(),
                Template.TemplateType.valueOf(e.getType()),
                e.getHtmlContent(), e.getTextContent(),
                Template.TemplateEmbedImagesType.valueOf(e.getEmbedImagesType()),
                e.getDesignerSource());
    }

    private TemplateEntity toEntity(TemplateItem item, int sortOrder) {
        // Enums are stored by name(), which is the form toItem reads back with valueOf.
        return new TemplateEntity(
                item.getId(), item.getName(), item.getType().name(),
                item.getHtmlContent(), item.getTextContent(),
                item.getEmbedImagesType().name(), item.getDesignerSource(),
                sortOrder);
    }
}
