package unnamed;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers over org.json objects. The methods shown only read their input JSONObject;
 * results are built in new objects.
 */
public class JsonUtils {

    private static final String TAG = JsonUtils.class.getSimpleName();

    private JsonUtils() {
        // not instantiable
    }

    /**
     * Get value from JSON and default value if value is absent or null.
     */
    public static String getStringOrDefault(final JSONObject json, final String key, final String def) {
        // isNull is true both for a missing key and for JSONObject.NULL, so either one yields def.
        // Any other value is turned into its string form by optString.
        if (json.isNull(key)) {
            return def;
        } else {
            return json.optString(key);
        }
    }

    /**
     * Get value from JSON. If value is null, return null.
     * Like JSONObject#getString, throw an exception if the value is absent.
     */
    public static String getStringOrNull(final JSONObject json, final String key) throws JSONException {
        // has() separates "present but null", which returns null, from "absent". An absent key
        // falls through so that getString throws, as documented.
        if (json.has(key) && json.isNull(key)) {
            return null;
        } else {
            return json.getString(key);
        }
    }

    /**
     * Get integer value from JSON. If value is null or absent, return null.
     */
    public static Integer getIntegerOrNull(final JSONObject json, final String key) {
        // An absent key or JSON null gives null. A value that is present but not numeric becomes 0
        // through optInt, not null.
        if (json.isNull(key)) {
            return null;
        } else {
            return Integer.valueOf(json.optInt(key));
        }
    }

    /**
     * Parse bytes of sakasho-related params from Json.
     *
     * @param bytes response bytes
     *
     * @return parsed JSONObject. Never return null.
     */
    public static JSONObject parseSakashoParams(final byte[] bytes) {
        final JSONObject errInfo = new JSONObject();

        // Null or empty input returns an empty object, which keeps the never-null contract.
        if (bytes == null || bytes.length <= 0) {
            // No error info.
            return errInfo;
        }

        final String raw = ByteCodec.decode(bytes);
        try {
            final JSONObject root = new JSONObject(raw);

            final Iterator<String> itr = root.keys();
            while (itr.hasNext()) {
                final String key = itr.next();
                // Only top-level keys with this prefix are copied, and nested objects are not
                // searched. If parsing fails, the empty object is returned.
                if (key.startsWith("SAKASHO_")) {
                    errInfo.put(key, root.get(key));
                }
            }

        } catch (final JSONException e) {
        }

        return errInfo;
    }

    /**
     * Copy the entries whose key is in keysToLeave or, with keepNamespacedKeys, starts with
     * "SAKASHO_".
     */
    public static JSONObject filterKeys(final JSONObject json, final Set<String> keysToLeave, final boolean keepNamespacedKeys) throws JSONException {
        final JSONObject filtered = new JSONObject();
        final Iterator<String> itr = json.keys();
        while (itr.hasNext()) {
            final String key = itr.next();
            if (keysToLeave.contains(key) || (keepNamespacedKeys && key.startsWith("SAKASHO_"))) {
                // leave this entry.
                filtered.put(key, json.get(key));
            }
        }

        return filtered;
    }
}
