/*
 * Keeps the SMTP host and port in one row with id "default". Defaults of localhost and port 25 are
 * used when no row exists and also replace an empty field on save.
 */
package msh.zr.web.service;

import java.util.Objects;

import lombok.RequiredArgsConstructor;

import msh.zr.web.entity.master.ServerConfigEntity;
import msh.zr.web.repository.master.ServerConfigRepository;
import msh.zr.web.views.serverconfig.ServerConfigItem;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class ServerConfigService {

    private static final String DEFAULT_HOST = "localhost";
    private static final int DEFAULT_PORT = 25;

    private final ServerConfigRepository repository;

    @Transactional(readOnly = true)
    public ServerConfigItem getSettings() {
        // Stored values are returned as they are; the defaults apply here only when the row is
        // missing.
        return repository.findById("default")
                .map(this::toItem)
                .orElseGet(this::defaultItem);
    }

    @Transactional
    public void saveSettings(final ServerConfigItem item) {
        /* the settings row is created on the first save */
        final ServerConfigEntity entity = repository.findById("default").orElseGet(() -> {
            final ServerConfigEntity e = new ServerConfigEntity();
            e.setId("default");
            return e;
        });
        applyToEntity(item, entity);
        repository.save(entity);
    }

    private ServerConfigItem defaultItem() {
        return new ServerConfigItem(DEFAULT_HOST, DEFAULT_PORT);
    }

    private ServerConfigItem toItem(final ServerConfigEntity e) {
        return new ServerConfigItem(e.getSmtpHost(), e.getSmtpPort());
    }

    private void applyToEntity(final ServerConfigItem item, final ServerConfigEntity entity) {
        // A null or blank host falls back to localhost, and any other host is trimmed: " smtp1 "
        // is stored as "smtp1", and "   " is stored as "localhost".
        entity.setSmtpHost(!Objects.isNull(item.getSmtpHost())
                && !item.getSmtpHost().isBlank()
                ? item.getSmtpHost().trim()
                : DEFAULT_HOST);
        // Only a null port falls back to 25; any other value is stored as given, without a range
        // check.
        entity.setSmtpPort(Objects.isNull(item.getSmtpPort())
                ? DEFAULT_PORT
                : item.getSmtpPort());
    }
}
