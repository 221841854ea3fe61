package msh.app.lib;

import java.io.Serial;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import msh.app.lib.iface.IStoredAttachmentRef;

/**
 * An attachment stored in the settings, referred to by its id.
 */
@Getter
@RequiredArgsConstructor
public class StoredAttachmentRef implements IStoredAttachmentRef {

    @Serial
    private static final long serialVersionUID = -1838592287069360817L;

    private final String attachmentId;
}
