/*
 * Maps a row of autoresponder_rules to a JPA entity whose fields are all flat columns: modes and
 * types are kept as free strings, and the linked template is referenced by id alone. Lombok
 * generates accessors, equals and hashCode, the no-argument constructor JPA needs, and an
 * all-argument one.
 */
package msh.zr.web.entity.master;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Entity
@Table(name = "autoresponder_rules")
@AllArgsConstructor
@NoArgsConstructor
public class AutoresponderRuleEntity {

    @Id
    @Column(nullable = false)
    private String id;

    @Column(nullable = false)
    private boolean active;

    @Column(nullable = false)
    private String name;

    @Column
    private String description;

    @Column(name = "sort_order", nullable = false)
    private int sortOrder;

    /**
     * Nullable, so a rule can be stored without a template.
     */
    @Column(name = "template_id")
    private String templateId;

    @Column(name = "format", nullable = false)
    private String format;

    @Column(name = "subject_use_type", nullable = false)
    private String subjectUseType;

    @Column(name = "subject_prepend")
    private String subjectPrepend;

    @Column(name = "subject_this")
    private String subjectThis;

    @Column(name = "original_message_attach", nullable = false)
    private String originalMessageAttach;

    @Column(name = "sender_is_from", nullable = false)
    private String senderIsFrom;

    @Column(name = "sender_from_email")
    private String senderFromEmail;

    @Column(name = "send_several", nullable = false)
    private String sendSeveral;

    @Column(name = "send_one_email")
    private String sendOneEmail;

    /**
     * Both match modes are free text, and this class checks no allowed values.
     */
    @Column(name = "condition_match_mode", nullable = false)
    private String conditionMatchMode;

    @Column(name = "exception_match_mode", nullable = false)
    private String exceptionMatchMode;

    @Column(name = "always_on", nullable = false)
    private boolean alwaysOn;

    @Column(name = "time_zone")
    private String timeZone;

    @Column(name = "protection_enabled", nullable = false)
    private boolean protectionEnabled;

    /**
     * Primitive ints cannot hold null, which agrees with nullable = false on these protection
     * columns.
     */
    @Column(name = "protection_max", nullable = false)
    private int protectionMax;

    @Column(name = "protection_interval", nullable = false)
    private int protectionInterval;

    @Column(name = "protection_per", nullable = false)
    private String protectionPer;

    /**
     * One string column holds all attachment data for the rule, and its format is not fixed here.
     */
    @Column(name = "attachments")
    private String attachments;
}
