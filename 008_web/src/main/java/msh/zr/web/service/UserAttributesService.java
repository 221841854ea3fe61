/*
 * Reads stored user-attributes rows through the repository and turns each into an immutable
 * UserAttributes record. Lists are ordered by email ascending, either for all rows or for one
 * domain id, and the single lookups return an empty Optional when no row matches. Each public
 * method runs in a read-only transaction, within which the entity-to-record mapping also takes
 * place.
 */
package msh.zr.web.service;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import msh.app.lib.userattributes.UserAttributes;
import msh.zr.store.directory.ZrDirectoryCache;
import msh.zr.web.entity.master.UserAttributesEntity;
import msh.zr.web.repository.master.UserAttributesRepository;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Read access to the stored user-attributes records: all of them, those of
 * one domain, or one found by id or by email (case-insensitive).
 */
@Service
@RequiredArgsConstructor
public class UserAttributesService {

    private final UserAttributesRepository repository;

    @Transactional(readOnly = true)
    public List<UserAttributes> list() {
        return repository.findAllByOrderByEmailAsc().stream().map(this::toRecord).toList();
    }

    @Transactional(readOnly = true)
    public List<UserAttributes> listByDomainId(String domainId) {
        // Only rows whose domain id equals the given value are returned; an id with no rows gives
        // an empty list.
        return repository.findAllByDomainIdOrderByEmailAsc(domainId).stream().map(this::toRecord).toList();
    }

    @Transactional(readOnly = true)
    public Optional<UserAttributes> findById(String id) {
        return repository.findById(id).map(this::toRecord);
    }

    @Transactional(readOnly = true)
    public Optional<UserAttributes> findByEmail(String email) {
        // If several rows share an email that differs only in case, only the first one the query
        // yields is returned.
        return repository.findFirstByEmailIgnoreCase(email).map(this::toRecord);
    }

    /** Maps an entity to the record; the stored aliases are split into a list. */
    private UserAttributes toRecord(UserAttributesEntity e) {
        // Every field is copied from the entity as read; aliases is the only one converted, from
        // its single stored column into a list by ZrDirectoryCache.splitAliases.
        return UserAttributes.builder()
                .id(e.getId())
                .email(e.getEmail())
                .firstName(e.getFirstName())
                .lastName(e.getLastName())
                .displayName(e.getDisplayName())
                .notes(e.getNotes())
                .phoneNumber(e.getPhoneNumber())
                .mobileNumber(e.getMobileNumber())
                .streetAddress(e.getStreetAddress())
                .city(e.getCity())
                .postalCode(e.getPostalCode())
                .country(e.getCountry())
                .jobTitle(e.getJobTitle())
                .department(e.getDepartment())
                .company(e.getCompany())
                .middleInitial(e.getMiddleInitial())
                .description(e.getDescription())
                .homePhone(e.getHomePhone())
                .pager(e.getPager())
                .faxNumber(e.getFaxNumber())
                .office(e.getOffice())
                .state(e.getState())
                .aliases(ZrDirectoryCache.splitAliases(e.getAliases()))
                .photo(e.getPhoto())
                .build();
    }
}
