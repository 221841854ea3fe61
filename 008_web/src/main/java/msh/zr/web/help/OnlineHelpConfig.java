package msh.zr.web.help;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * Reads the {@code msh.zr.help.base.url} override once at startup and forwards it to
 * {@link OnlineHelpLinks}. Empty (the default) means "auto-select by production mode".
 */
@Slf4j
@Configuration
class OnlineHelpConfig {

    OnlineHelpConfig(
            @Value("${msh.zr.help.base.url:}") String baseUrlOverride,
            @Value("${vaadin.productionMode:false}") boolean productionMode) {
        // These set static state. Until this bean is built, the override is null and the fallback
        // is false. Links built then use the development base whenever no VaadinService is
        // current.
        OnlineHelpLinks.setBaseUrlOverride(baseUrlOverride);
        OnlineHelpLinks.setProductionModeFallback(productionMode);
        if (!baseUrlOverride.isBlank()) {
            log.info("Online help base url overridden: {}", baseUrlOverride);
        }
    }

}
