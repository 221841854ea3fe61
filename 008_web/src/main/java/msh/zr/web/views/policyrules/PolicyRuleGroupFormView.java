/*
 * Serves a routed form that adds, edits or clones a policy rule group, chosen by the mode route
 * parameter. The constructor builds the fields and buttons once, and each navigation runs
 * beforeEnter to load or create the group bean and bind it. Binder writes field edits straight
 * into that bean, so Save only validates, hands the bean to the rules service and returns to the
 * rules list. In clone mode, Save also copies the source group's rules to the new group id after
 * adding it.
 */
package msh.zr.web.views.policyrules;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.router.RouteParameters;

import jakarta.annotation.security.PermitAll;

import java.util.Objects;
import java.util.UUID;

import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.PolicyRulesService;
import msh.zr.web.views.Breadcrumb;
import msh.zr.web.views.ContentColumn;
import msh.zr.web.views.MainLayout;

/**
 * The optional groupId segment lets add routes leave it out, while edit and clone read it.
 */
@Route(value = "policy-rules/form/:mode/:groupId?", layout = MainLayout.class)
@PageTitle("Policy Rule Group - MSH Zimbra Rules")
@PermitAll
public class PolicyRuleGroupFormView extends VerticalLayout implements BeforeEnterObserver {

    private final PolicyRulesService rulesService;

    private final Binder<PolicyRuleGroupItem> binder = new Binder<>(PolicyRuleGroupItem.class);

    // HEADER
    private final H2 wndTitle = new H2();
    private final Span wndBreadcrumbCurrent = new Span();

    // FORM
    private final TextField wndTextFieldName = new TextField("Group Name");
    private final Checkbox wndCheckboxActive = new Checkbox("Active");

    /**
     * Bound through setBean, so field edits change this object directly and Save passes it on as
     * it is.
     */
    private PolicyRuleGroupItem bean;
    /**
     * Any mode other than edit or clone, including a missing one, is handled as an add.
     */
    private String mode = "add";
    /**
     * Read by the Save handler to know whose rules to copy to the new group.
     */
    private String cloneSourceGroupId;

    public PolicyRuleGroupFormView(final PolicyRulesService rulesService) {
        this.rulesService = rulesService;
        buildForm();
    }

    @Override
    public void beforeEnter(final BeforeEnterEvent event) {
        final RouteParameters params = event.getRouteParameters();
        mode = params.get("mode").orElse("add");
        switch (mode) {
            case "edit" -> {
                // A missing groupId, or one the service does not find, yields a new active,
                // unnamed group with a random id and both next flags true.
                bean = params.get("groupId")
                        .flatMap(rulesService::getGroup)
                        .orElseGet(() -> new PolicyRuleGroupItem(UUID.randomUUID().toString(), true, "", true, true));
                setPageTitle("Edit Policy Rule Group");
            }
            case "clone" -> {
                // Kept apart from the bean because the copy gets a new id, so the source id is
                // otherwise lost.
                cloneSourceGroupId = params.get("groupId").orElse(null);
                // The copy gets a fresh id and a prefixed name, so a source named Spam becomes
                // Clone of Spam, and it keeps the source's active and next flags.
                bean = params.get("groupId")
                        .flatMap(rulesService::getGroup)
                        .map(g -> new PolicyRuleGroupItem(UUID.randomUUID().toString(), g.isActive(),
                                "Clone of " + g.getName(), g.isNextIfApplied(), g.isNextIfNotApplied()))
                        .orElseGet(() -> new PolicyRuleGroupItem(UUID.randomUUID().toString(), true, "", true, true));
                setPageTitle("Add Policy Rule Group");
            }
            default -> {
                bean = new PolicyRuleGroupItem(UUID.randomUUID().toString(), true, "", true, true);
                setPageTitle("Add Policy Rule Group");
            }
        }
        // Runs after the switch so every mode binds its chosen bean, and the fields refresh from
        // it.
        binder.setBean(bean);
    }

    private void setPageTitle(final String text) {
        wndTitle.setText(text);
        wndBreadcrumbCurrent.setText(text);
    }

    private void buildForm() {
        wndTextFieldName.setWidthFull();

        // asRequired makes validate fail on an empty name, which blocks Save.
        binder.forField(wndTextFieldName)
                .asRequired("Group name is required")
                .bind(PolicyRuleGroupItem::getName, PolicyRuleGroupItem::setName);

        binder.forField(wndCheckboxActive)
                .bind(PolicyRuleGroupItem::isActive, PolicyRuleGroupItem::setActive);

        final Button wndButtonSave = new Button("Save", VaadinIcon.CHECK.create());
        wndButtonSave.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        wndButtonSave.addClickListener(event -> {
            // No writeBean is needed, since setBean already pushed valid field values into bean.
            if (binder.validate().isOk()) {
                if ("edit".equals(mode)) {
                    rulesService.updateGroup(bean);
                } else {
                    rulesService.addGroup(bean);
                    // Rules are cloned only after addGroup, so the target group id already exists;
                    // a clone without a source id saves just the group.
                    if ("clone".equals(mode) && Objects.nonNull(cloneSourceGroupId)) {
                        rulesService.cloneGroupRules(cloneSourceGroupId, bean.getId());
                    }
                }
                // Reached only after a valid save; invalid input keeps the form open.
                UI.getCurrent().navigate(PolicyRulesView.class);
            }
        });

        final Button wndButtonCancel = new Button("Cancel");
        // Leaves the form without calling the service.
        wndButtonCancel.addClickListener(event -> UI.getCurrent().navigate(PolicyRulesView.class));

        final HorizontalLayout wndButtonBar = new HorizontalLayout(wndButtonSave, wndButtonCancel);
        wndButtonBar.setAlignItems(FlexComponent.Alignment.CENTER);

        setPadding(true);
        add(
                OnlineHelpLinks.header(wndTitle, ZrHelpPage.POLICY_RULES_GROUPS),
                new ContentColumn("600px",
                        new Breadcrumb()
                                .link("Policy Rules", PolicyRulesView.class)
                                .current(wndBreadcrumbCurrent),
                        wndTextFieldName,
                        wndCheckboxActive,
                        wndButtonBar
                )
        );
    }

}
