/*
 * JPA entity for the test_messages table, one row per test message, keyed by a string id and
 * holding its creation time, status, sender, To/Cc/Bcc recipients and subject, plus an optional
 * sent date, final trace and before/after references. Lombok generates accessors, equals/hashCode
 * and both constructors.
 */
package msh.zr.web.entity.web;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "test_messages")
public class TestMessageEntity {

    @Id
    private String id;

    @Column(name = "created_at", nullable = false)
    private long createdAt;

    @Column(name = "status", nullable = false)
    private String status;

    /**
     * Boxed Long on a nullable column, so null is allowed here, unlike the primitive createdAt.
     */
    @Column(name = "sent_date")
    private Long sentDate;

    @Column(name = "sender", nullable = false)
    private String sender;

    @Column(name = "recipient_to", nullable = false)
    private String recipientTo;

    @Column(name = "recipient_cc", nullable = false)
    private String recipientCc;

    @Column(name = "recipient_bcc", nullable = false)
    private String recipientBcc;

    @Column(name = "subject", nullable = false)
    private String subject;

    @Lob
    @Column(name = "final_trace")
    private String finalTrace;

    @Column(name = "before_ref")
    private String beforeRef;

    @Column(name = "after_ref")
    private String afterRef;

}
