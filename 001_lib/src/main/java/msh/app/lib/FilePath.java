package msh.app.lib;

import java.io.Serial;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import msh.app.lib.iface.IFilePath;

/**
 * A file on disk; the path may hold variables that are resolved per message.
 */
@Getter
@RequiredArgsConstructor
public class FilePath implements IFilePath {

    @Serial
    private static final long serialVersionUID = 7905316637587413541L;

    private final String path;
}
