package msh.app.lib.attachments.archive;

import jakarta.mail.Part;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import msh.app.lib.helpers.MimeAttachmentsHelper;

/**
 * Created only inside this package, where ArchiveListingCache pairs each part with the state
 * shared by every attachment object made for that part.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
// An attachment of a message, together with access to its archive contents.
// The inspection work is kept in the part's shared state, so it is not repeated.
public final class ArchiveAttachment {
    
    @Getter
    private final int index;
    
    private final Part part;
    private final ArchivePartState state;
    
    public String fileName() {
        return MimeAttachmentsHelper.fileName(part);
    }

    /**
     * The index is zero-based, so a nameless first attachment is shown as "attachment 1".
     */
    public String displayName() {
        var fileName = fileName();
        return fileName.isBlank() ? "attachment " + (index + 1) : fileName;
    }

    // The type detected from the archive header; empty when the header is not a known archive type.
    public Optional<ArchiveFormat> format() {
        return state.format(part);
    }

    /**
     * The content is read up to maxBytes + 1 bytes, so any length above maxBytes proves the part
     * is larger. With a limit of 1000, a 5000-byte part reads as 1001.
     */
    public boolean exceeds(long maxBytes) {
        return state.content(part, maxBytes).length > maxBytes;
    }

    public Optional<ArchiveListing> listing(ArchiveLimits limits) {
        return state.listing(part, fileName(), limits);
    }
    
}
