/*
 * Maps the server_config row holding the SMTP host and port, both required columns. A new entity
 * made through the no-argument constructor has port 0 until it is set.
 */
package msh.zr.web.entity.master;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The SMTP relay settings, one row with the id "default".
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "server_config")
public class ServerConfigEntity {

    @Id
    @Column(nullable = false)
    private String id;

    @Column(name = "smtp_host", nullable = false)
    private String smtpHost;

    @Column(name = "smtp_port", nullable = false)
    private int smtpPort;
}
