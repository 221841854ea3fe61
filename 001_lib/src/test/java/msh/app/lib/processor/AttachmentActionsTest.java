/*
 * Runs each attachment action through the shared ProcessorFixture on a message with a 3 KB PDF, a
 * 2-byte EXE and a 3-byte PNG. The test then checks which attachments remain, which files were
 * written and which changes reached the MTA. run keeps the processed message in the message field,
 * so the tests can read that field after calling run.
 */
package msh.app.lib.processor;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipInputStream;

import msh.app.lib.Attachment;
import msh.app.lib.AttachmentCollection;
import msh.app.lib.ComparisonType;
import msh.app.lib.Message;
import msh.app.lib.MimeHeaderCollection;
import msh.app.lib.SizeUnit;
import msh.app.lib.action.desc.AttachAddActionDesc;
import msh.app.lib.action.desc.AttachCompressActionDesc;
import msh.app.lib.action.desc.AttachRemoveNameActionDesc;
import msh.app.lib.action.desc.AttachRemoveSizeActionDesc;
import msh.app.lib.action.desc.AttachRemoveTypeActionDesc;
import msh.app.lib.action.desc.AttachSaveActionDesc;
import msh.app.lib.action.desc.AttachStripActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.attachments.StoredAttachment;
import msh.app.lib.helpers.MimeAttachmentsHelper;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.templates.Template;
import msh.lib.base.SearchPatternType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The actions on the attachments of a message with a 3 KB PDF, a small EXE and a small PNG.
 */
class AttachmentActionsTest {

    private final ProcessorFixture fixture = new ProcessorFixture();

    @TempDir
    Path directory;

    private Message message;

    /**
     * Each call builds a fresh message, so the three removals in one test all start from the same
     * three files.
     */
    private Message run(IActionDesc action) {
        AttachmentCollection attachments = new AttachmentCollection();
        attachments.add(Attachment.of("report.pdf", new byte[3 * 1024], "application/pdf"));
        attachments.add(Attachment.of("setup.exe", new byte[] {'M', 'Z'}, "application/octet-stream"));
        attachments.add(Attachment.of("logo.png", new byte[] {1, 2, 3}, "image/png"));
        message = fixture.message(ProcessorFixture.mime("Files", new MimeHeaderCollection(), attachments));
        fixture.run(message, action);
        return message;
    }

    private static java.util.List<String> names(Message message) {
        return message.getAttachmentCollection().stream().map(Attachment::fileName).toList();
    }

    @Test
    void removeByNameTypeAndSize() {
        // The pattern is upper-case yet removes setup.exe, so wildcard name matching is expected
        // to ignore case.
        assertThat(names(run(new AttachRemoveNameActionDesc("*.EXE", SearchPatternType.WILDCARDS))))
            .containsExactly("report.pdf", "logo.png");
        // Removing an attachment reaches the MTA as a replacement of the whole body.
        assertThat(fixture.mta).contains("replaceBody");
        assertThat(names(run(new AttachRemoveTypeActionDesc("image/*", SearchPatternType.WILDCARDS))))
            .containsExactly("report.pdf", "setup.exe");
        // GT 2 KB removes only the PDF: its 3072 bytes exceed 2048, while the 2-byte and 3-byte
        // files stay.
        assertThat(names(run(new AttachRemoveSizeActionDesc(2, SizeUnit.KB, ComparisonType.GT))))
            .containsExactly("setup.exe", "logo.png");
    }

    @Test
    void compressPacksTheLargeFilesThatAreNotSkipped() throws Exception {
        // A 0 KB threshold makes every file a candidate; the PNG is kept out by its name pattern,
        // and the EXE is still packed because its declared type is application/octet-stream, not
        // the type given here.
        run(new AttachCompressActionDesc(0, SizeUnit.KB, "*.png", "application/x-msdownload"));

        // The kept file stays in front and the new archive comes after it.
        assertThat(names(message)).containsExactly("logo.png", "attachments.zip");
        // Index 1 is the archive; 1 << 20 is 1,048,576 bytes, enough to read it whole.
        byte[] zip = MimeAttachmentsHelper.readAttachmentContents(message.getMimeMessage(), 1 << 20).get(1).content();
        try (ZipInputStream entries = new ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
            // The archive entries keep the order of the attachments in the message.
            assertThat(entries.getNextEntry().getName()).isEqualTo("report.pdf");
            assertThat(entries.getNextEntry().getName()).isEqualTo("setup.exe");
        }
    }

    @Test
    void saveWritesCopiesIntoTheFolderOfTheMessage() {
        // The {message:id} placeholder in the path is expected to expand to the message's id,
        // giving each message its own folder.
        run(new AttachSaveActionDesc(directory + "/{message:id}"));

        assertThat(directory.resolve(message.getMshId()).resolve("report.pdf")).hasSize(3 * 1024);
        // Saving copies the files but leaves all three attachments in the message.
        assertThat(names(message)).hasSize(3);

        // Two files of one name: the second is saved beside the first, not over it.
        AttachmentCollection twins = new AttachmentCollection();
        twins.add(Attachment.of("notes.txt", "first".getBytes(), "text/plain"));
        twins.add(Attachment.of("notes.txt", "second".getBytes(), "text/plain"));
        fixture.run(fixture.message(ProcessorFixture.mime("Twins", new MimeHeaderCollection(), twins)),
            new AttachSaveActionDesc(directory + "/twins"));
        assertThat(directory.resolve("twins/notes.txt")).hasContent("first");
        // The second file gets the prefix "2-".
        assertThat(directory.resolve("twins/2-notes.txt")).hasContent("second");
    }

    @Test
    void stripSavesRemovesAndLeavesTheNotice() {
        // Template "t" supplies the notice that takes the place of the stripped files, with both a
        // text and an HTML body.
        fixture.settings.getTemplateDescCollection().putTemplate(Template.builder().id("t")
            .text(new Template.TemplateBody("b", "Files removed."))
            .html(new Template.TemplateBody("h", "<p>Files removed.</p>")).build());
        run(new AttachStripActionDesc(directory.toString(), "t", ""));

        // The files are written to the folder before they are taken out of the message.
        assertThat(Files.exists(directory.resolve("setup.exe"))).isTrue();
        assertThat(names(message)).isEmpty();
        // The text body keeps its original greeting and gains the notice text.
        assertThat(msh.app.lib.helpers.MimeMessageHtmlExtractor.extract(message.getMimeMessage(), ContentFormatType.TEXT))
            .hasValueSatisfying(text -> assertThat(text).contains("Hello Bob", "Files removed."));
    }

    @Test
    void addAttachesAStoredAttachment() {
        fixture.settings.getAttachmentDescCollection().putAttachment(
            new StoredAttachment("s1", "Terms", "terms.txt", "text/plain", "Terms".getBytes()));
        // The stored attachment is looked up by its id "s1" in the settings and appended after the
        // existing three.
        run(AttachAddActionDesc.forStoredAttachment("s1"));

        assertThat(names(message)).containsExactly("report.pdf", "setup.exe", "logo.png", "terms.txt");
    }
}
