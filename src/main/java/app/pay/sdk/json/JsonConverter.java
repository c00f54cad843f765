package app.pay.sdk.json;

import com.google.gson.Gson;

/**
 * JSON in and out of the SDK's beans.
 */
public class JsonConverter {
    private final Gson gson = new Gson();

    public String toJson(Object object) {
        return gson.toJson(object);
    }

    public <T> T fromJson(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }
}
