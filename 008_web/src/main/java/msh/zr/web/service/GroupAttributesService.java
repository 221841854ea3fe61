/*
 * Reads group attribute rows in read-only transactions and converts each into a GroupAttributes
 * record through one shared conversion. The conversion splits the newline-separated member IDs
 * itself and passes the alias column to ZrDirectoryCache.splitAliases, so a change to the record
 * shape touches one place.
 */
package msh.zr.web.service;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import msh.app.lib.userattributes.GroupAttributes;
import msh.zr.store.directory.ZrDirectoryCache;
import msh.zr.web.entity.master.GroupAttributesEntity;
import msh.zr.web.repository.master.GroupAttributesRepository;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Read-only access to group attributes.
 */
@Service
@RequiredArgsConstructor
public class GroupAttributesService {

    /** Separator of the member IDs stored in memberIds. */
    static final String MEMBER_SEPARATOR = "\n";

    private final GroupAttributesRepository repository;

    /** @return all groups, ordered by e-mail. */
    @Transactional(readOnly = true)
    public List<GroupAttributes> list() {
        // The e-mail order comes from the repository query; nothing is sorted here.
        return repository.findAllByOrderByEmailAsc().stream()
                .map(this::toRecord)
                .toList();
    }

    @Transactional(readOnly = true)
    public List<GroupAttributes> listByDomainId(String domainId) {
        return repository.findAllByDomainIdOrderByEmailAsc(domainId).stream()
                .map(this::toRecord)
                .toList();
    }

    @Transactional(readOnly = true)
    public Optional<GroupAttributes> findById(String id) {
        // Empty when no row has this ID.
        return repository.findById(id).map(this::toRecord);
    }

    private GroupAttributes toRecord(GroupAttributesEntity e) {
        return new GroupAttributes(
                e.getId(),
                e.getEmail(),
                e.getName(),
                parseMembers(e.getMemberIds()),
                ZrDirectoryCache.splitAliases(e.getAliases()));
    }

    private List<String> parseMembers(String raw) {
        if (Objects.isNull(raw) || raw.isBlank()) {
            return List.of();
        }
        // Each line is trimmed and blank lines are dropped, so "a\n\n b \n" yields [a, b] and a
        // trailing "\r" from CRLF line endings is removed too.
        return Arrays.stream(raw.split(MEMBER_SEPARATOR))
                .map(String::trim)
                .filter(s -> !s.isBlank())
                .toList();
    }
}
