/*
 * Checks a header's leading bytes against a fixed list of signatures, using the same prefix test
 * as archive detection, and names the first match.
 */
package msh.app.lib.attachments.archive;

import java.util.List;
import java.util.Optional;

import lombok.experimental.UtilityClass;

// Recognizes executables and scripts by their leading bytes.
@UtilityClass
public class ExecutableSignatures {

    /**
     * The first match in list order wins. Four entries share one name, so the name does not tell
     * which byte order matched.
     */
    private static final List<Signature> SIGNATURES = List.of(
        new Signature("Windows executable", new byte[] {0x4D, 0x5A}),
        new Signature("Linux executable", new byte[] {0x7F, 0x45, 0x4C, 0x46}),
        new Signature("macOS executable", new byte[] {(byte) 0xFE, (byte) 0xED, (byte) 0xFA, (byte) 0xCE}),
        new Signature("macOS executable", new byte[] {(byte) 0xFE, (byte) 0xED, (byte) 0xFA, (byte) 0xCF}),
        new Signature("macOS executable", new byte[] {(byte) 0xCE, (byte) 0xFA, (byte) 0xED, (byte) 0xFE}),
        new Signature("macOS executable", new byte[] {(byte) 0xCF, (byte) 0xFA, (byte) 0xED, (byte) 0xFE}),
        new Signature("macOS universal executable", new byte[] {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE}),
        new Signature("script", new byte[] {0x23, 0x21}));

    /**
     * Empty when nothing matches, including when the header is shorter than a signature, because
     * the prefix test needs the full length.
     */
    public Optional<String> detect(byte[] header) {
        return SIGNATURES.stream()
            .filter(signature -> ArchiveFormat.startsWith(header, 0, signature.magic()))
            .map(Signature::name)
            .findFirst();
    }

    private record Signature(String name, byte[] magic) {}

}
