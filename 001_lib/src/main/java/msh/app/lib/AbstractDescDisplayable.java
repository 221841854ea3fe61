package msh.app.lib;

import java.io.Serial;
import java.io.Serializable;

import msh.app.lib.req.iface.IDescDisplayable;

/**
 * Base of the condition descriptors that describe themselves in the rule tables.
 */
public abstract class AbstractDescDisplayable implements IDescDisplayable, Serializable {

    @Serial
    private static final long serialVersionUID = 6190573418925602216L;
}
