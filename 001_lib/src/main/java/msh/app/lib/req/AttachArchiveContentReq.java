/*
 * Matches a message when at least one of its attachments is an archive whose listed files fit the
 * configured file name patterns or, if enabled, are detected as executables by their header bytes.
 * proceed takes the attachments from ArchiveListingCache and stops at the first that matches.
 * matches checks size, listability and the match mode for one attachment. reason decides for one
 * file and returns the text that is logged. Any exception is passed to exception, and the
 * requirement then does not match.
 */
package msh.app.lib.req;

import jakarta.mail.internet.MimeMessage;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import msh.app.lib.AnyOrAllType;
import msh.app.lib.Message;
import msh.app.lib.attachments.archive.ArchiveAttachment;
import msh.app.lib.attachments.archive.ArchiveEntry;
import msh.app.lib.attachments.archive.ArchiveLimits;
import msh.app.lib.attachments.archive.ArchiveListing;
import msh.app.lib.attachments.archive.ArchiveListingCache;
import msh.app.lib.attachments.archive.ExecutableSignatures;
import msh.app.lib.req.desc.iface.IAttachArchiveContentReqDesc;
import msh.app.lib.req.iface.ReqBase;
import msh.lib.base.helpers.RegexHelper;
import msh.lib.base.iface.IContext;

public class AttachArchiveContentReq extends ReqBase<IAttachArchiveContentReqDesc> {

    private final Message message;

    public AttachArchiveContentReq (IContext context, Message message) {
        super(context);
        this.message = message;
    }

    @Override
    public boolean proceed (IAttachArchiveContentReqDesc desc) {
        info("Archive content requirement.");
        MimeMessage mimeMessage = this.message.getMimeMessage();
        if (Objects.isNull(mimeMessage)) {
            info("Not match.");
            return false;
        }
        try {
            // A zero or negative configured size is raised to a limit of one byte; for example,
            // maxBytes 0 gives 1.
            long maxBytes = Math.max(1, desc.maxBytes());
            ArchiveLimits limits = ArchiveLimits.of(maxBytes, desc.isInspectNested());
            if (ArchiveListingCache.attachments(mimeMessage)
                    .stream()
                    .anyMatch(attachment -> matches(desc, attachment, limits))) {
                info("Match.");
                return true;
            }
        } catch (Exception ex) {
            exception(ex);
        }
        info("Not match.");
        return false;
    }

    private boolean matches (IAttachArchiveContentReqDesc desc, ArchiveAttachment attachment, ArchiveLimits limits) {
        // An attachment with no archive format never matches.
        if (attachment.format().isEmpty()) {
            return false;
        }
        String name = attachment.displayName();
        if (attachment.exceeds(limits.maxBytes())) {
            // The log shows the configured size and unit, not the byte limit.
            info("Attachment '%s' is larger than %d %s, archive content not inspected.",
                name, desc.getMaxSize(), desc.getMaxSizeUnit());
            return false;
        }
        Optional<ArchiveListing> listing = attachment.listing(limits);
        if (listing.isEmpty()) {
            return false;
        }
        ArchiveListing archive = listing.get();
        // An archive that cannot be listed matches or not by the unreadable-as-match setting
        // alone; its files are not looked at.
        if (!archive.readable()) {
            info("Archive '%s' (%s) cannot be listed: %s. %s",
                name, archive.format().getDisplayName(), archive.reason(),
                desc.isUnreadableAsMatch() ? "Treated as a match." : "Ignored.");
            return desc.isUnreadableAsMatch();
        }
        List<ArchiveEntry> files = archive.files();
        String described = "Archive '%s' (%s, %d files)".formatted(
            name, archive.format().getDisplayName(), files.size());
        // Without this check an empty archive would pass ALL mode, since no file would fail.
        if (files.isEmpty()) {
            info("%s: holds no files.", described);
            return false;
        }
        if (desc.getMatchMode() == AnyOrAllType.ALL) {
            // In ALL mode the first file with no reason ends the check. Once none fails, the
            // reasons are computed again for the log.
            Optional<ArchiveEntry> failing = files.stream()
                    .filter(file -> reason(desc, file).isEmpty())
                    .findFirst();
            if (failing.isPresent()) {
                info("%s: '%s' matches none of the patterns.", described, failing.get().path());
                return false;
            }
            info("%s: every file matches.", described);
            files.forEach(file -> info("  '%s' %s", file.path(), reason(desc, file).orElse("")));
            return true;
        }
        // In any other mode the first file with a reason decides, and only that file is logged.
        for (ArchiveEntry file : files) {
            Optional<String> reason = reason(desc, file);
            if (reason.isPresent()) {
                info("%s: '%s' %s", described, file.path(), reason.get());
                return true;
            }
        }
        info("%s: no file matches.", described);
        return false;
    }

    /**
     * Blank patterns are skipped, and the rest are trimmed and tried in order against the file
     * name, not the full path, using the search pattern mode; the first hit gives the reason.
     * Content detection runs only when no pattern matched. An empty result means the file matches
     * nothing.
     */
    private static Optional<String> reason (IAttachArchiveContentReqDesc desc, ArchiveEntry file) {
        Optional<String> pattern = desc.getPatterns()
                .stream()
                .filter(candidate -> !candidate.isBlank())
                .filter(candidate -> RegexHelper.matchWithStartEnd(
                    desc.getSearchPattern(), file.fileName(), candidate.trim()))
                .findFirst();
        if (pattern.isPresent()) {
            return Optional.of("matches '%s'".formatted(pattern.get().trim()));
        }
        if (desc.isDetectByContent()) {
            return ExecutableSignatures.detect(file.header())
                    .map(kind -> "is a %s by its content".formatted(kind));
        }
        return Optional.empty();
    }

}
