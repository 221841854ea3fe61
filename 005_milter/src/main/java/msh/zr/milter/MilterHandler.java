/*
 * Mail handler that adds nothing to MilterHandlerBase beyond passing in the shared context.
 */
package msh.zr.milter;

import msh.app.milter.MilterHandlerBase;
import msh.lib.base.iface.IContext;

public class MilterHandler extends MilterHandlerBase {
    public MilterHandler(IContext context) {
        super(context);
    }
}
