package msh.app.lib.req.iface;

import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.lib.base.dispatcher.iface.ICmdHandler;
import msh.lib.base.iface.IContext;

/**
 * Base of the condition handlers: the dispatcher hands in the general descriptor, which is passed
 * on to {@link #proceed(IReqDesc)} as the handler's own descriptor type.
 *
 * @param <T> the descriptor type the handler is registered for
 */
public abstract class ReqBase<T extends IReqDesc> implements ICmdHandler<IReqDesc> {

    private final IContext context;

    protected ReqBase(IContext context) {
        this.context = context;
    }

    /**
     * Whether the message meets the condition.
     */
    public abstract boolean proceed(T desc);

    @Override
    @SuppressWarnings("unchecked")
    public boolean invoke(IReqDesc cmd) {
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

    protected void exception(Exception exception) {
        IMessageProcessingTrace trace = context.get(IMessageProcessingTrace.class);
        if (trace != null) {
            trace.exception(exception);
        }
    }
}
