package msh.zr.web.demo;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/** Reads whether this instance is the public demo site and keeps it in {@link DemoMode}. */
@Slf4j
@Configuration
class DemoModeConfig {

    DemoModeConfig(@Value("${msh.zr.demo.enabled:false}") boolean enabled) {
        // Sets static state when this configuration is constructed. Without the property, demo
        // mode stays off.
        DemoMode.setEnabled(enabled);
        if (enabled) {
            log.info("Demo mode enabled - this instance presents itself as the public demo site.");
        }
    }
}
