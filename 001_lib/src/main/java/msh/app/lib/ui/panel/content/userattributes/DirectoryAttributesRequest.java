package msh.app.lib.ui.panel.content.userattributes;

import msh.lib.base.iface.IServerDesc;
import msh.lib.ui.panel.datareq.iface.IRequest;

/**
 * Asks for the directory attributes of the users of a server; answered by a {@link DirectoryAttributesResponse}.
 */
public record DirectoryAttributesRequest(IServerDesc serverDesc) implements IRequest {

    public static IRequest forServer(IServerDesc serverDesc) {
        return new DirectoryAttributesRequest(serverDesc);
    }
}
