/*
 * Reads domain rows from the repository, sorted by name for the list methods, and maps each into
 * either the two-field DomainAttributes record or a DomainSummary; every method runs in a
 * read-only transaction.
 */
package msh.zr.web.service;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import msh.app.lib.userattributes.DomainAttributes;
import msh.zr.web.entity.master.DomainAttributesEntity;
import msh.zr.web.repository.master.DomainAttributesRepository;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Read access to the configured domains, both as plain {@code DomainAttributes} records and as
 * {@code DomainSummary} views with base DN, search bases, counters and last sync time.
 */
@Service
@RequiredArgsConstructor
public class DomainAttributesService {

	private final DomainAttributesRepository repository;

	@Transactional(readOnly = true)
	public List<DomainAttributes> list() {
		return repository.findAllByOrderByNameAsc().stream().map(this::toRecord).toList();
	}

	@Transactional(readOnly = true)
	public Optional<DomainAttributes> findById(String id) {
		return repository.findById(id).map(this::toRecord);
	}

	// ── Summary view ──

	@Transactional(readOnly = true)
	public List<DomainSummary> listSummaries() {
		return repository.findAllByOrderByNameAsc().stream().map(this::toSummary).toList();
	}

	@Transactional(readOnly = true)
	public Optional<DomainSummary> findSummary(String id) {
		return repository.findById(id).map(this::toSummary);
	}

	private DomainAttributes toRecord(DomainAttributesEntity e) {
		return new DomainAttributes(e.getId(), e.getName());
	}

	private DomainSummary toSummary(DomainAttributesEntity e) {
		// The last sync time is stored as text and becomes an Instant here, while the counters are
		// copied unchanged.
		return new DomainSummary(
			e.getId(),
			e.getName(),
			e.getBaseDn(),
			e.getUserSearchBase(),
			e.getGroupSearchBase(),
			e.getUserCount(),
			e.getGroupCount(),
			parseLastSyncedAt(e.getLastSyncedAt())
		);
	}

	/**
	 * Null, blank or unparseable text gives null instead of an exception, so one malformed value
	 * cannot make a whole listing fail; Instant.parse accepts only ISO-8601 instant text, such as
	 * a timestamp ending in Z.
	 */
	private Instant parseLastSyncedAt(String value) {
		if (Objects.isNull(value) || value.isBlank()) return null;
		try {
			return Instant.parse(value);
		} catch (Exception ex) {
			return null;
		}
	}
}
