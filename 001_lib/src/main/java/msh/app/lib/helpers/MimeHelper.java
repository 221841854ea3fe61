/*
 * Copies MIME part data into files or byte arrays and serializes whole messages to text. The copy
 * methods read in 2048-byte chunks and quietly close every stream they use in finally blocks,
 * including the caller's input stream.
 */
package msh.app.lib.helpers;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import lombok.SneakyThrows;
import org.apache.commons.io.IOUtils;

public class MimeHelper {

    /**
     * Closes is as well as the file stream; close errors are ignored, while read and write errors
     * propagate.
     */
    public static void saveStreamToFile(File saveFile, InputStream is) throws Exception {

        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(saveFile));
        try {

            byte[] buff = new byte[2048];
            int ret = 0;
            while ((ret = is.read(buff)) > 0) {
                bos.write(buff, 0, ret);
            }

        } finally {

            IOUtils.closeQuietly(bos);
            IOUtils.closeQuietly(is);
        }
    }

    public static void savePartToFile(File saveFile, Part part) throws Exception {

        InputStream is = part.getInputStream();

        saveStreamToFile(saveFile, is);
    }

    /**
     * Returns the part's decoded content bytes, not its encoded MIME form.
     */
    public static byte[] getByteArray(Part part) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        InputStream is = part.getInputStream();

        try {
            byte[] buff = new byte[2048];

            int ret = 0;
            while ((ret = is.read(buff)) > 0) {
                bos.write(buff, 0, ret);
            }
            return bos.toByteArray();
        } finally {

            IOUtils.closeQuietly(bos);
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Writes the multipart in its encoded MIME form, boundaries included.
     */
    public static byte[] getByteArray(Multipart part) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        part.writeTo(bos);

        try {

            return bos.toByteArray();

        } finally {
            IOUtils.closeQuietly(bos);
        }
    }

    /**
     * Serializes headers and body exactly as writeTo emits them, then decodes those bytes as
     * UTF-8.
     */
    @SneakyThrows
    public static String mimeMessageToString(MimeMessage message) {

        var outputStream = new ByteArrayOutputStream();
        message.writeTo(outputStream);

        return outputStream.toString(StandardCharsets.UTF_8);
    }
}
