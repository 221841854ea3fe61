package msh.zr.web.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import msh.zr.store.StoreObjectMapper;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/** Exposes the one shared Jackson mapper, created by the store module. */
@Configuration
class ObjectMapperConfig {

    /** The shared Jackson mapper, used as the primary ObjectMapper of the application. */
    @Bean
    @Primary
    ObjectMapper objectMapper() {
        // Primary, so this mapper is injected wherever an ObjectMapper is requested by type.
        return StoreObjectMapper.create();
    }
}
