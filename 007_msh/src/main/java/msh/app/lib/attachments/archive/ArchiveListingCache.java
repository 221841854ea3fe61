/*
 * Lists a message's attachments, each paired with an ArchivePartState kept in a weak map. A state
 * lives only as long as its Part, and it is rebuilt when its describes check fails for the part's
 * current data handler.
 */
package msh.app.lib.attachments.archive;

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

@UtilityClass
public final class ArchiveListingCache {

    private static final Map<Part, ArchivePartState> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    public static List<ArchiveAttachment> attachments(MimeMessage mimeMessage) {
        var parts = MimeAttachmentsHelper.attachmentParts(mimeMessage);
        return IntStream.range(0, parts.size())
                .mapToObj(index -> new ArchiveAttachment(index, parts.get(index), state(parts.get(index))))
                .toList();
    }

    @SneakyThrows
    private static ArchivePartState state(Part part) {
        var dataHandler = part.getDataHandler();
        // Locking the synchronized map itself turns the lookup and the replacement into one step,
        // so two threads cannot both build a state for the same part.
        synchronized (STATES) {
            var cached = STATES.get(part);
            if (Objects.isNull(cached) || !cached.describes(dataHandler)) {
                cached = new ArchivePartState(dataHandler);
                STATES.put(part, cached);
            }
            return cached;
        }
    }
}
