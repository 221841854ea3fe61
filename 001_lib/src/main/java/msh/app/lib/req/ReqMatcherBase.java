/*
 * Runs a collection of requirement descriptors against one message. Each descriptor is dispatched
 * through a MultiCommands registry that subclasses fill with add, and descriptors whose handler
 * returns true are kept. isAnyMatched, isAllMatched and getMatched reflect only the latest proceed
 * call, because each call resets the count and the matched collection. A handler that throws is
 * logged through the processing trace and treated as not matched.
 */
package msh.app.lib.req;

import java.security.InvalidParameterException;
import java.util.List;
import java.util.Map;

import msh.app.lib.Message;
import msh.app.lib.MultiRecipientsMapDesc;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.app.lib.req.iface.IReqDesc;
import msh.app.lib.req.iface.IReqDescCollection;
import msh.app.lib.req.iface.IReqProcessor;
import msh.lib.base.dispatcher.MultiCommands;
import msh.lib.base.dispatcher.iface.ICmdHandler;
import msh.lib.base.iface.IContext;

public abstract class ReqMatcherBase implements IReqProcessor{

    protected final Message message;
    private MultiCommands<IReqDesc> commands = new MultiCommands<>(); 
    private IMessageProcessingTrace logger;
    /**
     * Holds the size of the last collection passed to proceed; isAllMatched compares it with the
     * number matched.
     */
    private int reqCount;
    private IReqDescCollection matched = new ReqDescCollection();
    private IContext context;

    public ReqMatcherBase(IContext context, Message message) {
        this.context = context;
        
        if(context == null) {
            throw new InvalidParameterException("PROVIDE VALID ICONTEXT PARAM!");
        }
        
        if(message == null)
        {
            throw new InvalidParameterException("PROVIDE VALID IMESSAGE PARAM!");
        }
        
        this.message = message;  
        // The trace may be absent from the context; the info method and the exception handling in
        // proceed then skip logging.
        logger = context.get(IMessageProcessingTrace.class);
    }
    
    protected void add(Class<?> c, ICmdHandler<IReqDesc> h)
    {
        commands.add(c, h);
    }
    
    @Override
    public void proceed(IReqDescCollection col) {
        // Both resets happen before the null check, so a null collection leaves 0 requirements and
        // 0 matched: isAllMatched then returns true and isAnyMatched returns false.
        reqCount = 0;
        matched = new ReqDescCollection();
        
        if(col == null){
            return;
        }
        
        reqCount = col.size();
        for(IReqDesc req : col) {
            
            // Exceptions are caught per descriptor, so one failing requirement does not stop the
            // rest from being evaluated.
            try {
                boolean result = commands.invokeWithReturn(req);
                if(result) {
                    matched.add(req);
                }
            }
            catch(Exception e) {
                
                if(logger != null) {
                    logger.exception(e);
                }
            }
        }
    }

    @Override
    public boolean isAnyMatched() {
        return matched.size() > 0;
    }
    
    @Override
    public boolean isAllMatched() {
        // Requires an exact count match; for example, 3 requirements with 2 matched gives false.
        return matched.size() == reqCount;
    }
    
    protected void info(String info) {
        if(logger == null) { return; }
        logger.info(info);
    }
    
    @Override
    public Map<Class<?>, List<String>> getMatchedMap() {
        // Returns the map that handlers filled in the context, not the matched collection, and
        // returns null when the context has no MultiRecipientsMapDesc.
        MultiRecipientsMapDesc multi = context.get(MultiRecipientsMapDesc.class);
        if(multi != null){
            return multi.getCollection();
        }
        return null;
    }
    
    @Override
    public IReqDescCollection getMatched() {
        return matched;
    }
}
