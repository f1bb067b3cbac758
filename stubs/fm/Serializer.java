// Stand-in for the maker's core library (package fm): JSON reading and writing, parsed by org.json.
package fm;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

// Objects are written from a map of property name to already-serialized JSON text, and read by
// calling back once per top-level property with the raw JSON text of its value.
// Only the old org.json API is used, so the Android copy of org.json works too.
public class Serializer {
    public static NullableBoolean deserializeBoolean(String json) {
        Object value = parse(json);
        return value instanceof Boolean ? new NullableBoolean((Boolean) value) : new NullableBoolean();
    }

    public static NullableInteger deserializeInteger(String json) {
        Long value = toLong(parse(json));
        boolean fits = value != null && value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE;
        return fits ? new NullableInteger(value.intValue()) : new NullableInteger();
    }

    public static NullableLong deserializeLong(String json) {
        Long value = toLong(parse(json));
        return value != null ? new NullableLong(value) : new NullableLong();
    }

    public static String deserializeString(String json) {
        Object value = parse(json);
        return value instanceof String ? (String) value : null;
    }

    public static <T> T deserializeObject(String json, EmptyFunction<T> creator, DeserializeCallback<T> callback) {
        Object value = parse(json);
        return value instanceof JSONObject ? fill((JSONObject) value, creator, callback) : null;
    }

    public static <T> T deserializeObjectFast(String json, EmptyFunction<T> creator, DeserializeCallback<T> callback) {
        return deserializeObject(json, creator, callback);
    }

    // Null for null or unparsable JSON; null entries (or non-objects) in the array stay null.
    public static <T> ArrayList<T> deserializeObjectArray(String json, EmptyFunction<T> creator, DeserializeCallback<T> callback) {
        Object value = parse(json);
        if (!(value instanceof JSONArray)) {
            return null;
        }
        JSONArray array = (JSONArray) value;
        ArrayList<T> list = new ArrayList<T>(array.length());
        for (int i = 0; i < array.length(); i++) {
            Object item = array.opt(i);
            list.add(item instanceof JSONObject ? fill((JSONObject) item, creator, callback) : null);
        }
        return list;
    }

    public static String serializeBoolean(NullableBoolean value) {
        return value == null || !value.getHasValue() ? "null" : String.valueOf(value.getValue());
    }

    public static String serializeInteger(NullableInteger value) {
        return value == null || !value.getHasValue() ? "null" : String.valueOf(value.getValue());
    }

    public static String serializeLong(NullableLong value) {
        return value == null || !value.getHasValue() ? "null" : String.valueOf(value.getValue());
    }

    public static String serializeString(String value) {
        return value == null ? "null" : JSONObject.quote(value);
    }

    public static <T> String serializeObject(T obj, SerializeCallback<T> callback) {
        if (obj == null) {
            return "null";
        }
        HashMap<String, String> jsonObject = new LinkedHashMap<String, String>();
        callback.invoke(obj, jsonObject);
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> entry : jsonObject.entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(JSONObject.quote(entry.getKey())).append(':');
            sb.append(entry.getValue() == null ? "null" : entry.getValue());
        }
        return sb.append('}').toString();
    }

    public static <T> String serializeObjectFast(T obj, SerializeCallback<T> callback) {
        return serializeObject(obj, callback);
    }

    public static <T> String serializeObjectArray(T[] objs, SerializeCallback<T> callback) {
        if (objs == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < objs.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(serializeObject(objs[i], callback));
        }
        return sb.append(']').toString();
    }

    private static <T> T fill(JSONObject jsonObject, EmptyFunction<T> creator, DeserializeCallback<T> callback) {
        T target = creator.invoke();
        if (target != null) {
            Iterator<?> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String name = String.valueOf(keys.next());
                callback.invoke(target, name, toJson(jsonObject.opt(name)));
            }
        }
        return target;
    }

    // The parsed value; null for null, JSON null, unparsable text or trailing garbage.
    private static Object parse(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONTokener tokener = new JSONTokener(json);
            Object value = tokener.nextValue();
            if (tokener.nextClean() != 0) {
                return null;
            }
            return value == JSONObject.NULL ? null : value;
        } catch (Exception ex) {
            // org.json's JSONException is checked in the Android copy and unchecked elsewhere.
            return null;
        }
    }

    // The raw JSON text of a parsed value.
    private static String toJson(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return "null";
        }
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        return value.toString();
    }

    // A whole number as a long; null for non-numbers, fractions and out-of-range values.
    private static Long toLong(Object value) {
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof BigInteger) {
            return ((BigInteger) value).bitLength() < 64 ? ((BigInteger) value).longValue() : null;
        }
        if (value instanceof Number) {
            try {
                return new BigDecimal(value.toString()).longValueExact();
            } catch (ArithmeticException | NumberFormatException ex) {
                return null;
            }
        }
        return null;
    }
}
