/*
 * Lazily creates one shared Context registry on first request; the static lock keeps concurrent
 * callers from building two instances.
 */
package msh.zr.milter;

import msh.lib.base.ContextAdapter;
import msh.lib.base.iface.IContext;

public class Context extends ContextAdapter {
    private static final Object lock = new Object();
    private static IContext instance = null;

    private Context() {
    }

    public static IContext getInstance() {
        synchronized (lock) {
            if (instance == null)
                instance = new Context();
        }
        return instance;
    }
}
