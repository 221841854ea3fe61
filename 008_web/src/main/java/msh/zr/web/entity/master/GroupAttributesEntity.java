package msh.zr.web.entity.master;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A directory group synced from the directory service; member ids are joined with a line break,
 * aliases with ';'. Equality covers every column, so a sync saves only changed rows.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "group_attributes")
public class GroupAttributesEntity {

    @Id
    @Column(nullable = false)
    private String id;

    @Column(name = "domain_id", nullable = false)
    private String domainId;

    private String email;

    private String name;

    @Column(name = "member_ids")
    private String memberIds;

    private String aliases;
}
