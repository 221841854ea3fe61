/*
 * Builds and opens a Vaadin dialog that edits an archive-content condition, seeds every field from
 * the existing item or from a default one, and passes a new item to the caller's onSave callback
 * once OK passes validation. The constructor hands the repository and ObjectMapper to the
 * superclass, and this class supplies it with the condition type, menu label and data class. The
 * OK handler checks three things in order: patterns or content detection, then size, then unit.
 * Each failure selects the tab that holds the field and returns, so the dialog stays open and
 * onSave is not called.
 */
package msh.zr.web.views.policyrules.conditions.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.tabs.TabSheet;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextArea;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import msh.app.lib.AnyOrAllType;
import msh.app.lib.SizeUnit;
import msh.app.lib.req.desc.AttachArchiveContentReqDesc;
import msh.lib.base.SearchPatternType;
import msh.zr.store.rules.conditions.ArchiveContentConditionItem;
import msh.zr.store.rules.conditions.PolicyRuleConditionData;
import msh.zr.store.rules.conditions.PolicyRuleConditionType;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrRuleDocs;
import msh.zr.web.help.ZrRulePage;
import msh.zr.web.repository.master.PolicyRuleConditionDetailsRepository;

import org.springframework.stereotype.Component;

/**
 * Editor for the "Archive content" condition (ARCHIVE_CONTENT): one tabbed dialog
 * describing which file names match inside an attached archive.
 *
 * Each tab carries one facet of the same condition:
 *
 *   Files       the patterns, and how they are matched.
 *   Condition   when the archive is a match: any file matches, or all of them do.
 *   Options     detection details: executables by content, nested archives,
 *               unreadable archives, and the size ceiling.
 */
@Component
public class ArchiveContentConditionHandler extends JsonPayloadConditionHandler<ArchiveContentConditionItem> {

    static final String TITLE = "Archive content";

    static final String TAB_FILES = "Files";
    static final String TAB_CONDITION = "Condition";
    static final String TAB_OPTIONS = "Options";

    /** Radio labels for {@link ArchiveContentConditionItem#unreadableAsMatch()}. */
    static final String UNREADABLE_IGNORE = "Ignore them";
    static final String UNREADABLE_MATCH = "Treat them as a match";

    public ArchiveContentConditionHandler(PolicyRuleConditionDetailsRepository conditionDetailsRepo,
                                          ObjectMapper objectMapper) {
        super(conditionDetailsRepo, objectMapper);
    }

    @Override
    public PolicyRuleConditionType conditionType() {
        return PolicyRuleConditionType.ARCHIVE_CONTENT;
    }

    @Override
    public String menuLabel() {
        return TITLE;
    }

    @Override
    protected Class<ArchiveContentConditionItem> dataClass() {
        return ArchiveContentConditionItem.class;
    }

    @Override
    public void openDialog(ZrRuleDocs rule, PolicyRuleConditionData existing, Consumer<PolicyRuleConditionData> onSave) {
        // Anything that is not an ArchiveContentConditionItem, null included, gets a new default
        // item: the executable pattern list, wildcards, ANY, no content detection, nested
        // inspection on, unreadable archives ignored, and size 20 in the default unit. The
        // constructor is positional, and its argument order must match the one used on save.
        ArchiveContentConditionItem sample = (existing instanceof ArchiveContentConditionItem ai)
                ? ai
                : new ArchiveContentConditionItem(
                AttachArchiveContentReqDesc.EXECUTABLE_PATTERNS, SearchPatternType.WILDCARDS,
                AnyOrAllType.ANY, false, true, false, 20L, AttachArchiveContentReqDesc.DEFAULT_MAX_SIZE_UNIT);

        Dialog dialog = new Dialog();
        dialog.setHeaderTitle(TITLE);
        dialog.setWidth("600px");

        TextArea patterns = new TextArea("File names inside the archive");
        patterns.setHelperText("One pattern per line. A new condition lists the file types Windows runs when opened; remove the ones you do not want.");
        patterns.setWidthFull();
        patterns.setMinHeight("140px");
        patterns.setMaxHeight("240px");
        // The patterns are joined with newlines so that patterns() can split them back into the
        // same list on save.
        patterns.setValue(String.join("\n", sample.patterns()));

        RadioButtonGroup<SearchPatternType> searchPattern = new RadioButtonGroup<>();
        searchPattern.setLabel("Match using");
        searchPattern.setItems(SearchPatternType.values());
        searchPattern.setItemLabelGenerator(SearchPatternType::toStringDisplayable);
        searchPattern.setValue(sample.searchPattern());

        RadioButtonGroup<AnyOrAllType> matchMode = new RadioButtonGroup<>();
        matchMode.setLabel("The condition is met when");
        matchMode.setItems(AnyOrAllType.ANY, AnyOrAllType.ALL);
        // Only ALL gets the "only these" wording. Every other value is labelled as "Any file
        // matches".
        matchMode.setItemLabelGenerator(t -> (t == AnyOrAllType.ALL)
                ? "All files match (the archive contains only these)"
                : "Any file matches");
        matchMode.setValue(sample.matchMode());

        Checkbox detectByContent = new Checkbox(
                "Also match files that are executables by their content, whatever their name",
                sample.detectByContent());

        Checkbox inspectNested = new Checkbox("Inspect archives inside archives", sample.inspectNested());

        // The boolean unreadableAsMatch is shown as two string choices. On save, only an exact
        // equality with UNREADABLE_MATCH gives true, so a null selection is saved as false.
        RadioButtonGroup<String> unreadable = new RadioButtonGroup<>();
        unreadable.setLabel("Archives whose content cannot be listed");
        unreadable.setItems(UNREADABLE_IGNORE, UNREADABLE_MATCH);
        unreadable.setValue(sample.unreadableAsMatch() ? UNREADABLE_MATCH : UNREADABLE_IGNORE);
        unreadable.setHelperText("For example a 7z or RAR archive with encrypted "
                + "file names, or a damaged one");

        Span sizeHeading = new Span("Largest archive to inspect");
        sizeHeading.getStyle().set("font-weight", "600").set("margin-top", "12px");
        NumberField maxSize = new NumberField("Size");
        maxSize.setWidthFull();
        maxSize.setMin(1);
        maxSize.setStep(1);
        maxSize.setStepButtonsVisible(true);
        // NumberField holds a Double, so the long size is widened here and rounded back with
        // Math.round on save.
        maxSize.setValue((double) sample.maxSize());
        ComboBox<SizeUnit> maxSizeUnit = new ComboBox<>("Unit");
        maxSizeUnit.setWidthFull();
        maxSizeUnit.setItems(SizeUnit.values());
        maxSizeUnit.setItemLabelGenerator(SizeUnit::toString);
        maxSizeUnit.setValue(sample.maxSizeUnit());
        maxSizeUnit.setHelperText("Larger archives are skipped");

        TabSheet tabSheet = new TabSheet();
        tabSheet.setMinWidth("0");
        // Tab order matters: the OK handler selects tab 0 for pattern errors and tab 2 for size
        // and unit errors. Reordering the tabs means updating those indices.
        tabSheet.add(TAB_FILES, buildTab(patterns, searchPattern));
        tabSheet.add(TAB_CONDITION, buildTab(matchMode));
        tabSheet.add(TAB_OPTIONS, buildTab(detectByContent, inspectNested, unreadable,
                sizeHeading, maxSize, maxSizeUnit));

        dialog.add(tabSheet);

        Button ok = new Button("OK");
        ok.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        ok.addClickListener(e -> {
            List<String> values = patterns(patterns.getValue());
            // Without a name and without content detection there is nothing to match on.
            if (values.isEmpty() && !detectByContent.getValue()) {
                tabSheet.setSelectedIndex(0);
                patterns.setInvalid(true);
                patterns.setErrorMessage("Enter at least one pattern, or match executables by content");
                return;
            }
            // An empty NumberField returns null. This explicit check is what stops an empty or
            // sub-1 value from being saved, whatever setMin(1) shows in the field.
            Double size = maxSize.getValue();
            if (Objects.isNull(size) || size < 1) {
                tabSheet.setSelectedIndex(2);
                maxSize.setInvalid(true);
                maxSize.setErrorMessage("Enter a size of at least 1");
                return;
            }
            SizeUnit unit = maxSizeUnit.getValue();
            if (Objects.isNull(unit)) {
                tabSheet.setSelectedIndex(2);
                maxSizeUnit.setInvalid(true);
                maxSizeUnit.setErrorMessage("Choose a unit");
                return;
            }
            // Math.round turns the double into the stored long, for example 2.6 becomes 3. Because
            // size is already at least 1 here, the result is never below 1; 1.4 becomes 1.
            onSave.accept(new ArchiveContentConditionItem(
                    values,
                    searchPattern.getValue(),
                    matchMode.getValue(),
                    detectByContent.getValue(),
                    inspectNested.getValue(),
                    UNREADABLE_MATCH.equals(unreadable.getValue()),
                    Math.round(size),
                    unit));
            // The dialog closes only after onSave has accepted the new item.
            dialog.close();
        });
        // Cancel closes without calling onSave, so the caller keeps its previous condition.
        Button cancel = new Button("Cancel", e -> dialog.close());
        dialog.getFooter().add(cancel, ok);

        // Adds the help link for this rule's archive-content page to the dialog.
        OnlineHelpLinks.addToDialog(dialog, rule, ZrRulePage.CONDITION_ARCHIVE_CONTENT);

        dialog.open();
    }

    /**
     * Wraps the given components in a vertical column without padding or spacing, so the three
     * tabs line up alike.
     */
    private static VerticalLayout buildTab(com.vaadin.flow.component.Component... parts) {
        VerticalLayout tab = new VerticalLayout(parts);
        tab.setPadding(false);
        tab.setSpacing(false);
        // Lets the tab shrink below its natural width.
        tab.setMinWidth("0");
        return tab;
    }

    /** One pattern per line, trimmed, blanks and duplicates dropped. */
    static List<String> patterns(String text) {
        // Null gives an empty list, which the OK handler rejects unless content detection is on.
        if (Objects.isNull(text)) {
            return List.of();
        }
        // \R matches any line break, including \n, \r\n and \r. Example: " a.exe
        // \r\n\r\na.exe\n*.js" yields [a.exe, *.js]. The blank line is dropped, and the repeat is
        // removed while the first occurrence keeps its place.
        return Arrays.stream(text.split("\\R"))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .distinct()
                .toList();
    }
}
