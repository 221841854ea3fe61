package msh.app.lib.attachments.archive;

import jakarta.activation.DataHandler;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.stream.IntStream;

import lombok.SneakyThrows;
import lombok.experimental.UtilityClass;

import msh.app.lib.helpers.MimeAttachmentsHelper;

// Memorizes the archive state of each attachment part of a message.
// Keyed weakly by part, and valid only while the part still holds the same DataHandler.
// The listings are cached per limits set.
@UtilityClass
public class ArchiveListingCache {

    /**
     * Weak keys let an entry go once its part is unreachable. Compound actions lock the map
     * itself, which is also the lock its own methods use.
     */
    private static final Map<Part, ArchivePartState> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * The index is the part's position among the message's attachment parts.
     */
    public List<ArchiveAttachment> attachments(MimeMessage mimeMessage) {
        var parts = MimeAttachmentsHelper.attachmentParts(mimeMessage);
        return IntStream.range(0, parts.size())
            .mapToObj(index -> new ArchiveAttachment(index, parts.get(index), state(parts.get(index))))
            .toList();
    }

    @SneakyThrows
    private ArchivePartState state(Part part) {
        var dataHandler = part.getDataHandler();
        synchronized (STATES) {
            var existing = STATES.get(part);
            if (Objects.isNull(existing) || !existing.describes(dataHandler)) {
                existing = new ArchivePartState(dataHandler);
                STATES.put(part, existing);
            }
            return existing;
        }
    }

}
