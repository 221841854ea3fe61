/*
 * Sends a license request as JSON by HTTP POST to a remote endpoint and parses the JSON reply into
 * a LicenseResponse. The endpoint is built once per instance from the "license.host.address"
 * property in the classpath file application.properties, or from DEFAULT_HOST_ADDRESS, with
 * API_PATH appended. A single ObjectMapper taken from the context does both the serialization and
 * the parsing.
 */
package msh.app.lib.license;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

import lombok.SneakyThrows;

import msh.lib.base.iface.IContext;

public class LicenseRequestService {

    public static final String DEFAULT_HOST_ADDRESS = "https://activation.vendor.example";
    static String API_PATH = "/api/get-license";
    static String APPLICATION_JSON = "application/json";
    private final ObjectMapper objectMapper;
    private final String apiUrl;

    /**
     * A missing or unreadable properties file yields defaultValue.
     */
    private static String loadProperty(String key, String defaultValue) {
        Properties props = new Properties();
        try (InputStream is = LicenseRequestService.class.getResourceAsStream("/application.properties")) {
            if (Objects.nonNull(is)) {
                        props.load(is);
                    }
        } catch (IOException e) {
            // unreadable properties fall back to the default value
        }
        return props.getProperty(key, defaultValue);
    }

    public LicenseRequestService(IContext context) {
        this(context, loadProperty("license.host.address", DEFAULT_HOST_ADDRESS));
    }

    public LicenseRequestService(IContext context, String hostAddress) {
        // Throws NoSuchElementException when the context holds no ObjectMapper, so construction
        // fails before any request.
        this.objectMapper = Optional.ofNullable(context.get(ObjectMapper.class))
                                    .map(ObjectMapper.class::cast)
                                    .orElseThrow();
        String address = hostAddress.strip();

        // Strips surrounding whitespace and at most one trailing slash: " base/ " becomes
        // "base/api/get-license", while "base//" becomes "base//api/get-license".
        this.apiUrl = (address.endsWith("/")
                ? address.substring(0,address.length()-1)
                : address) + API_PATH;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    /**
     * SneakyThrows lets IOException from the connection escape unchecked, so callers see it
     * without a throws clause.
     */
    @SneakyThrows
    public LicenseResponse get(LicenseRequest licenseRequest) {
        StringBuilder response = new StringBuilder();
        HttpURLConnection connection = null;
        try {
            URL url = URI.create(apiUrl).toURL();
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", APPLICATION_JSON);
            connection.setRequestProperty("Accept", APPLICATION_JSON);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            String jsonInputString = objectMapper.writeValueAsString(licenseRequest);

            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = jsonInputString.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            // HttpURLConnection throws here for error status codes, so only a successful reply
            // reaches parsing.
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String responseLine;
                while ((responseLine = bufferedReader.readLine()) != null) {
                    // Lines are trimmed and joined without separators, which keeps JSON valid
                    // because line breaks between tokens are only whitespace.
                    response.append(responseLine.trim());
                }
            }
        } finally {
            // Disconnects whether the exchange succeeded or threw.
            Optional.ofNullable(connection).ifPresent(HttpURLConnection::disconnect);
        }
        // Parsing happens after the disconnect because the whole body is already buffered in
        // response.
        return objectMapper.readValue(response.toString(), LicenseResponse.class);
    }

}
