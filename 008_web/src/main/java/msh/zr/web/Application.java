/*
 * Starts the Spring Boot application and then, only when debug logging is on, logs the
 * command-line arguments, active profiles and every resolved property name with its value, masking
 * sensitive ones through SensitiveValueMasker.
 */
package msh.zr.web;

import com.vaadin.flow.component.dependency.StyleSheet;
import com.vaadin.flow.component.page.AppShellConfigurator;
import com.vaadin.flow.server.PWA;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.EnumerablePropertySource;

/** The zr Spring Boot application entry point. */
@Slf4j
@SpringBootApplication
@PWA(name = "MSH Zimbra Rules", shortName = "ZR", iconPath = "icons/icon.png")
@StyleSheet.Container(value = {@StyleSheet("aura/aura.css"), @StyleSheet("styles.css")})
public class Application implements AppShellConfigurator {

    public static void main(String[] args) {
        var context = SpringApplication.run(Application.class, args);
        // Runs after SpringApplication.run returns, so the environment it reads is fully prepared.
        logStartupParameters(context, args);
    }

    private static void logStartupParameters(ConfigurableApplicationContext context, String[] args) {
        // Returning early skips walking every property source when nothing would be printed.
        if (!log.isDebugEnabled()) {return;}
        var environment = context.getEnvironment();
        log.debug("Boot command-line arguments: {}", Arrays.stream(args).map(SensitiveValueMasker::maskArgument).toList());
        log.debug("Active profiles: {}", Arrays.toString(environment.getActiveProfiles()));
        log.debug("Resolved configuration properties:");
        // Only enumerable sources can list names, so others are skipped; distinct removes names
        // found in several sources, and getProperty then logs each name once with its winning
        // value.
        environment.getPropertySources().stream()
                .filter(EnumerablePropertySource.class::isInstance)
                .map(EnumerablePropertySource.class::cast)
                .flatMap(source -> Arrays.stream(source.getPropertyNames()))
                .distinct()
                .sorted()
                .forEach(name -> log.debug("  {} = {}", name, SensitiveValueMasker.mask(name, environment.getProperty(name))));
    }
}
