/*
 * Maps the metadata of one stored attachment. The id doubles as the name of the content file, as
 * in the backup test where the file a1 belongs to the row a1. Name, file name, content type and
 * size are all required columns.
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
 * A stored attachment; its content is the file {@code <install>/var/attachments/<id>}.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "stored_attachments")
public class StoredAttachmentEntity {

    @Id
    @Column(nullable = false)
    private String id;

    @Column(nullable = false)
    private String name;

    @Column(name = "file_name", nullable = false)
    private String fileName;

    @Column(name = "content_type", nullable = false)
    private String contentType;

    @Column(nullable = false)
    private long size;
}
