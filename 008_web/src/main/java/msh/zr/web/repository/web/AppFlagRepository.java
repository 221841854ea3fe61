package msh.zr.web.repository.web;

import msh.zr.web.entity.web.AppFlagEntity;

import org.springframework.data.jpa.repository.JpaRepository;

/** Data access for application flags. */
public interface AppFlagRepository extends JpaRepository<AppFlagEntity, String> {
}
