package msh.zr.store;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import lombok.experimental.UtilityClass;

/**
 * Creates the one Jackson mapper shared by the store, the milter, the node and the web admin: the
 * rule payloads in the settings database and the node REST payloads are written and read back
 * with it.
 */
@UtilityClass
public class StoreObjectMapper {

    /**
     * A new mapper with java.time support (ISO text, not numbers) that ignores properties it does
     * not know, such as derived getters written out with a payload or fields of a newer version.
     */
    public static ObjectMapper create() {
        return new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }
}
