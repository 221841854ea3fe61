package msh.zr.web.entity.master;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An extra header of an autoreply, tied to its rule by the plain ruleId string.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "autoresponder_rule_headers")
public class AutoresponderRuleHeaderEntity {

    @Id
    @Column(nullable = false)
    private String id;

    @Column(name = "rule_id", nullable = false)
    private String ruleId;

    @Column(nullable = false)
    private String name;

    @Column(nullable = false)
    private String value;

    @Column(name = "sort_order", nullable = false)
    private int sortOrder;
}
