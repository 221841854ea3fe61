package msh.zr.web.entity.web;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A one-time flag: the row exists once the step it names has been done.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "app_flags")
public class AppFlagEntity {

    @Id
    @Column(nullable = false)
    private String id;
}
