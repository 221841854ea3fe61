package licenseserver;

import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

import msh.app.lib.license.LicenseRequest;
import msh.app.lib.license.LicenseRequestService;
import msh.lib.base.ContextAdapter;
import msh.lib.base.iface.IContext;

import org.junit.jupiter.api.Test;

class LicenseRequestRefusalTest {

    @Test
    void licenseRequestReachesTheCallerAsRefusal() throws IOException {
        HttpServer server = LicenseServerStub.start(0);
        try {
            IContext context = new ContextAdapter();
            context.put(ObjectMapper.class, new ObjectMapper());
            LicenseRequestService service = new LicenseRequestService(context,
                "http://localhost:" + server.getAddress().getPort() + "/");
            LicenseRequest request = new LicenseRequest(1, "LIC-TEST", "3F-09A1-C27E", "1.0.0", "DEMO", "(none)",
                12, 2, "example.com", 1);

            assertThatThrownBy(() -> service.get(request))
                .isInstanceOf(IOException.class)
                .hasMessageContaining("403");
        } finally {
            server.stop(0);
        }
    }
}
