package msh.zr.web.entity.web;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The directory-service (LDAP) connection settings, one row with the id "default". The password is
 * kept in plain text because the bind needs it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "directory_service_settings")
public class DirectoryServiceSettingsEntity {

    @Id
    @Column(nullable = false)
    private String id;

    @Column(nullable = false)
    private String host;

    @Column(nullable = false)
    private int port;

    @Column(name = "bind_dn", nullable = false)
    private String bindDn;

    @Column(nullable = false)
    private String password;

    @Column(name = "discovery_base_dn", nullable = false)
    private String discoveryBaseDn;

    @Column(name = "use_ssl", nullable = false)
    private boolean useSsl;
}
