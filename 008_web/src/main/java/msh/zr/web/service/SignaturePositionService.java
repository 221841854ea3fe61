package msh.zr.web.service;

import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import lombok.RequiredArgsConstructor;

import msh.app.lib.settings.signaturerules.SignatureSettings;
import msh.zr.web.entity.master.SignaturePositionPatternEntity;
import msh.zr.web.repository.master.SignaturePositionPatternRepository;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class SignaturePositionService {

    /**
     * Kinds are compared exactly, so "html" receives the plaintext defaults.
     */
    public static final String KIND_HTML = "HTML";
    public static final String KIND_PLAIN = "PLAIN";

    private final SignaturePositionPatternRepository repository;

    /**
     * When no patterns are stored for the kind yet, the current in-code defaults are
     * stored and returned, so the patterns start as editable data.
     */
    @Transactional
    public List<String> getPatterns(final String kind) {
        // Reading can write the defaults, which is why this is a read-write transaction.
        final List<SignaturePositionPatternEntity> rows =
                repository.findAllByKindOrderBySortOrderAsc(kind);
        if (rows.isEmpty()) {
            final List<String> defaults = defaultsFor(kind);
            replacePatterns(kind, defaults);
            return defaults;
        }
        return rows.stream().map(SignaturePositionPatternEntity::getPattern).toList();
    }

    /**
     * Replaces all patterns of the kind with the given list – order is the save order.
     */
    @Transactional
    public void savePatterns(final String kind, final List<String> patterns) {
        replacePatterns(kind, patterns);
    }

    /**
     * Restores and stores the in-code defaults of the kind, replacing any edits.
     *
     * @return the restored defaults
     */
    @Transactional
    public List<String> restoreDefaults(final String kind) {
        final List<String> defaults = defaultsFor(kind);
        replacePatterns(kind, defaults);
        return defaults;
    }

    private void replacePatterns(final String kind, final List<String> patterns) {
        // All rows of the kind are deleted, then rows are inserted with sortOrder equal to the
        // list index from 0. For example, [a, b] gives a:0 and b:1. An empty list leaves no rows,
        // so the next getPatterns stores the defaults again.
        repository.deleteAllByKind(kind);
        IntStream.range(0, patterns.size()).forEach(i -> repository.save(
                new SignaturePositionPatternEntity(UUID.randomUUID().toString(), kind, patterns.get(i), i)));
    }

    private List<String> defaultsFor(final String kind) {
        /* unknown kinds fall back to the plaintext defaults */
        return KIND_HTML.equals(kind)
                ? SignatureSettings.createHtmlDefaults()
                : SignatureSettings.createPlainDefaults();
    }
}
