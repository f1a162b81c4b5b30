// Stand-in for the kd.bos platform: JSON, handed on to Jackson databind. A property that one side
// lacks is skipped.
package kd.bos.login.utils;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JSONUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static String toString(Object value) throws IOException {
        return MAPPER.writeValueAsString(value);
    }

    public static <T> T cast(String json, Class<T> type) throws IOException {
        return MAPPER.readValue(json, type);
    }
}
