package msh.zr.web.service;

import com.vaadin.flow.spring.annotation.SpringComponent;
import com.vaadin.flow.spring.annotation.UIScope;

import msh.app.lib.rulestester.TestMessage;

/**
 * Hands a one-shot compose seed from one view to another within the same UI.
 */
@SpringComponent
@UIScope
public class ComposeSeedHolder {

    /**
     * One holder exists per Vaadin UI, so a seed never reaches another tab or session.
     */
    private TestMessage seed;

    /**
     * A second set before consume overwrites the first seed.
     */
    public void set(TestMessage seed) {
        this.seed = seed;
    }

    /** Takes the pending seed (if any) — one-shot, cleared for any later entry. */
    public TestMessage consume() {
        final TestMessage current = seed;
        seed = null;
        return current;
    }
}
