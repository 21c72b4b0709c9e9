/*
 * One reused Gson instance serves every call with Gson's default field mapping.
 */
package json;

import com.google.gson.Gson;

import java.io.Reader;

/**
 * Maps JSON to objects and back, with Gson.
 */
public class JsonMapper {

    private final Gson gson = new Gson();

    public <T> T fromJson(Reader reader, Class<T> type) {
        return gson.fromJson(reader, type);
    }

    public <T> T fromJson(String json, Class<T> type) {
        // Gson returns null for null or empty json instead of throwing.
        return gson.fromJson(json, type);
    }

    public String toJson(Object value) {
        return gson.toJson(value);
    }
}
