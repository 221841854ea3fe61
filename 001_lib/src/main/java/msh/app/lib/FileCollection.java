package msh.app.lib;

import java.io.Serial;
import java.util.ArrayList;

import msh.app.lib.iface.IFile;
import msh.app.lib.iface.IFileCollection;

/**
 * Files that an action attaches to the message it sends.
 */
public class FileCollection extends ArrayList<IFile> implements IFileCollection {

    @Serial
    private static final long serialVersionUID = -6316460553187391016L;
}
