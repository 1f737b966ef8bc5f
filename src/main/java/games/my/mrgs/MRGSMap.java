package games.my.mrgs;

import androidx.annotation.Nullable;

import games.my.mrgs.utils.MRGSJson;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The request, response and settings map of the SDK. Values are usually strings, numbers,
 * booleans, nested MRGSMap and MRGSList. It is Serializable (queued requests are written with
 * ObjectOutputStream), and clone() is the shallow copy of HashMap: nested maps are shared.
 */
public class MRGSMap extends HashMap<Object, Object> implements Serializable {
    private static final long serialVersionUID = 1L;

    public MRGSMap() {
        super();
    }

    public MRGSMap(Object key, Object value) {
        super();
        put(key, value);
    }

    /**
     * Puts the value and returns this map, so calls can be chained.
     */
    public MRGSMap addObject(Object key, Object value) {
        put(key, value);
        return this;
    }

    public void setObject(Object key, Object value) {
        addObject(key, value);
    }

    @Nullable
    public Object objectForKey(Object key) {
        return get(key);
    }

    @Nullable
    public Object valueForKey(Object key) {
        return objectForKey(key);
    }

    /**
     * Returns the value for the key, or defaultValue when the key is missing or holds null.
     */
    public Object get(Object key, Object defaultValue) {
        final Object value = get(key);
        return value != null ? value : defaultValue;
    }

    /**
     * Walks nested maps, one key per step: getFromPath("A", "B") is get("A").get("B"). Gives null
     * when a step is missing or is not a map.
     */
    @Nullable
    public Object getFromPath(Object... path) {
        Object current = this;
        for (final Object key : path) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<?, ?>) current).get(key);
        }
        return current;
    }

    /**
     * The JSON text of this map, as {@link MRGSJson#stringWithMap(MRGSMap)} gives it.
     */
    @Nullable
    public String asJsonString() {
        return MRGSJson.stringWithMap(this);
    }
}
