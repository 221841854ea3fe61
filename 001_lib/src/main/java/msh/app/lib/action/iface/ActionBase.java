package msh.app.lib.action.iface;

import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.lib.base.dispatcher.iface.ICmdHandler;
import msh.lib.base.iface.IContext;

/**
 * Base of the action handlers: the executor hands in the general descriptor, which is passed on
 * to {@link #proceed(IActionDesc)} as the handler's own descriptor type.
 *
 * @param <T> the descriptor type the handler is registered for
 */
public abstract class ActionBase<T extends IActionDesc> implements ICmdHandler<IActionDesc> {

    private final IContext context;

    protected ActionBase(IContext context) {
        this.context = context;
    }

    /**
     * Applies the action to the message.
     */
    public abstract boolean proceed(T desc);

    @Override
    @SuppressWarnings("unchecked")
    public boolean invoke(IActionDesc cmd) {
        return proceed((T) cmd);
    }

    /**
     * Writes to the message's trace, when the context holds one.
     */
    protected void info(String format, Object... args) {
        IMessageProcessingTrace trace = context.get(IMessageProcessingTrace.class);
        if (trace != null) {
            trace.info(format, args);
        }
    }

    protected void warn(String format, Object... args) {
        IMessageProcessingTrace trace = context.get(IMessageProcessingTrace.class);
        if (trace != null) {
            trace.warning(format, args);
        }
    }

    protected void exception(Exception exception) {
        IMessageProcessingTrace trace = context.get(IMessageProcessingTrace.class);
        if (trace != null) {
            trace.exception(exception);
        }
    }
}
