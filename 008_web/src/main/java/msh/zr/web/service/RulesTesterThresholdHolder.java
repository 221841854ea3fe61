package msh.zr.web.service;

import com.vaadin.flow.spring.annotation.SpringComponent;
import com.vaadin.flow.spring.annotation.VaadinSessionScope;

import msh.app.lib.protector.ThresholdProtector;
import msh.app.lib.rulestester.TestThresholdStorage;
import msh.lib.base.ContextAdapter;
import msh.lib.base.EnvContextAdapter;
import msh.lib.base.iface.IEnvContext;

/* Holds the rules tester's threshold counters for one Vaadin session: the bean is
 * created once per session and shared by every screen that holds it, and disappears
 * with the session. It uses the TestThresholdStorage, not the persistent one, so
 * nothing tried in the test touches the real thresholds. */
@SpringComponent
@VaadinSessionScope
public class RulesTesterThresholdHolder {

    private final ThresholdProtector thresholdProtector;

    /**
     * Each session gets its own context and its own TestThresholdStorage instance, so counters
     * from one session never reach another.
     */
    public RulesTesterThresholdHolder() {
        final ContextAdapter context = new ContextAdapter();
        context.put(IEnvContext.class, new EnvContextAdapter());
        thresholdProtector = new ThresholdProtector(context, new TestThresholdStorage());
    }

    /**
     * Returns the same protector for the whole session, so counts keep adding up across test runs.
     */
    public ThresholdProtector get() {
        return thresholdProtector;
    }
}
