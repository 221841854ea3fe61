/*
 * Spring Data JPA repository for test messages keyed by string id, listing them newest first.
 */
package msh.zr.web.repository.web;

import java.util.List;

import msh.zr.web.entity.web.TestMessageEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TestMessageRepository extends JpaRepository<TestMessageEntity, String> {

    List<TestMessageEntity> findAllByOrderByCreatedAtDesc();
}
