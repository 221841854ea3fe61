package msh.app.lib.action;

/**
 * Loader of the files that actions attach, handed in to the message processing by the milter and
 * the rules tester. The add-attachment, new-message and autoreply actions read their files through
 * {@link FileAttachmentsResolver}, so nothing calls a member of it yet.
 */
public class AttachmentLoaderService {
}
