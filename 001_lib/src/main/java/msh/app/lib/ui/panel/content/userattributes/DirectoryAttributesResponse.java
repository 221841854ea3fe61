package msh.app.lib.ui.panel.content.userattributes;

import lombok.AllArgsConstructor;
import lombok.Getter;
import msh.app.lib.userattributes.UsersAttributesList;
import msh.lib.base.exceptions.MshException;
import msh.lib.ui.panel.datareq.iface.IRequest;

/**
 * Answer to a {@link DirectoryAttributesRequest}: the users' attributes, or the error that prevented reading them.
 */
@Getter
@AllArgsConstructor
public class DirectoryAttributesResponse implements IRequest {

    public enum Type {
        UPDATE,
        ERROR
    }

    private final Type type;

    private final UsersAttributesList usersAttributesList;

    private final MshException exception;
}
