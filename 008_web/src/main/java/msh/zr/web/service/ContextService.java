/*
 * Creates one application context at startup from the install directory and exposes it through the
 * generated getter. The Spring ObjectMapper is stored in that context under its class.
 */
package msh.zr.web.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.Getter;

import msh.lib.base.iface.IContext;
import msh.zr.core.ZrContextFactory;
import msh.zr.core.ZrEnvContext;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ContextService {

    @Getter
    private final IContext context;

    /**
     * Creates the context for the install directory and registers the ObjectMapper in it.
     */
    public ContextService(ObjectMapper objectMapper,
                          @Value("${msh.zr.install.dir:.}") String installDir) {
        // The install directory falls back to "." when the property is not set.
        this.context = ZrContextFactory.create(new ZrEnvContext(installDir));
        // Stored once the context exists, so code holding the context can fetch the mapper by
        // ObjectMapper.class.
        this.context.put(ObjectMapper.class, objectMapper);
    }

}
