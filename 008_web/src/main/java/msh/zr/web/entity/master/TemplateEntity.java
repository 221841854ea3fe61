/*
 * Maps one templates row. The HTML content, text content and designer source may be null, while
 * type, embed images type and sort order are required. Signature, disclaimer and autoresponder
 * rules refer to a template through their template_id column.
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
 * A template; type and embed images type hold the names of the Template enums.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "templates")
public class TemplateEntity {

    @Id
    @Column(nullable = false)
    private String id;

    @Column(nullable = false)
    private String name;

    @Column(nullable = false)
    private String type;

    @Column(name = "html_content")
    private String htmlContent;

    @Column(name = "text_content")
    private String textContent;

    @Column(name = "embed_images_type", nullable = false)
    private String embedImagesType;

    @Column(name = "designer_source")
    private String designerSource;

    @Column(name = "sort_order", nullable = false)
    private int sortOrder;
}
