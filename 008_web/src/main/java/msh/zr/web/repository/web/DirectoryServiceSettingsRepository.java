package msh.zr.web.repository.web;

import msh.zr.web.entity.web.DirectoryServiceSettingsEntity;

import org.springframework.data.jpa.repository.JpaRepository;

/** Data access for the directory-service connection settings. */
public interface DirectoryServiceSettingsRepository extends JpaRepository<DirectoryServiceSettingsEntity, String> {
}
