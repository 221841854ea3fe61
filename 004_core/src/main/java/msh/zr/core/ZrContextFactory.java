/*
 * Builds a new context on each call, holding the given environment context keyed by the
 * IEnvContext interface for later lookup.
 */
package msh.zr.core;

import msh.lib.base.ContextAdapter;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IEnvContext;

public final class ZrContextFactory {

    private ZrContextFactory() {}

    public static IContext create(IEnvContext envContext) {
        IContext context = new ContextAdapter();
        context.put(IEnvContext.class, envContext);
        return context;
    }
}
