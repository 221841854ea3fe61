package msh.zr.web.entity.web;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A registered msh-zr-node. The certificate fingerprint is "" until the certificate is pinned,
 * never null; created_at is in epoch milliseconds.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "nodes")
public class NodeEntity {

    @Id
    @Column(nullable = false)
    private String id;

    @Column(nullable = false)
    private String name;

    @Column(nullable = false)
    private String host;

    @Column(nullable = false)
    private int port;

    @Column(nullable = false)
    private String token;

    @Column(name = "certificate_fingerprint", nullable = false)
    private String certificateFingerprint;

    @Column(name = "created_at", nullable = false)
    private long createdAt;
}
