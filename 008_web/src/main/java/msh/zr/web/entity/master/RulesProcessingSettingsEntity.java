/*
 * Maps the rules_processing_settings table through JPA, holding a general enabled flag, separate
 * flags for policy, autoresponder, signature and disclaimer processing, an optional suspension
 * time and change fields; Lombok generates accessors, all-field equality, toString and
 * constructors.
 */
package msh.zr.web.entity.master;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "rules_processing_settings")
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class RulesProcessingSettingsEntity {

	/**
	 * Being static, this is not mapped as a column; it is a ready string value for this entity's
	 * id.
	 */
	public static final String DEFAULT_ID = "default";

	@Id
	@Column(nullable = false)
	private String id;

	@Column(name = "enabled", nullable = false)
	private boolean enabled;

	@Column(name = "policy_enabled", nullable = false)
	private boolean policyEnabled;

	@Column(name = "autoresponder_enabled", nullable = false)
	private boolean autoresponderEnabled;

	@Column(name = "signature_enabled", nullable = false)
	private boolean signatureEnabled;

	@Column(name = "disclaimer_enabled", nullable = false)
	private boolean disclaimerEnabled;

	/**
	 * Nullable and kept as a string, so a row may have no suspension time and nothing here parses
	 * it.
	 */
	@Column(name = "suspended_until")
	private String suspendedUntil;

	/**
	 * The no-arg constructor leaves note and changedBy null, so both must be set before saving to
	 * meet their non-null columns.
	 */
	@Column(name = "note", nullable = false)
	private String note;

	@Column(name = "changed_by", nullable = false)
	private String changedBy;

	/**
	 * Unlike changedBy, this may be null.
	 */
	@Column(name = "changed_at")
	private String changedAt;
}
