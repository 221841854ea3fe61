/*
 * Spring Data JPA repository for nodes, keyed by string id, with queries derived from method
 * names.
 */
package msh.zr.web.repository.web;

import java.util.List;

import msh.zr.web.entity.web.NodeEntity;

import org.springframework.data.jpa.repository.JpaRepository;

/** Data access for registered nodes. */
public interface NodeRepository extends JpaRepository<NodeEntity, String> {

    List<NodeEntity> findAllByOrderByNameAsc();

    boolean existsByNameIgnoreCase(String name);

    /**
     * Host is compared case-insensitively and the port exactly.
     */
    boolean existsByHostIgnoreCaseAndPort(String host, int port);
}
