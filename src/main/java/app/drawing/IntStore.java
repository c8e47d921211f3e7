/*
 * Keeps integer values in a string-keyed map and returns a caller-given default when a key is
 * absent or holds a non-Integer value.
 */
package app.drawing;

import java.util.HashMap;

public class IntStore {
    private HashMap<String, Object> values;

    public IntStore() {
        this.values = new HashMap<>(8);
    }

    public int getInt(String key, int defValue) {
        Object obj = this.values.get(key);
        return obj instanceof Integer ? (Integer) obj : defValue;
    }

    public void putInt(String key, int i) {
        this.values.put(key, i);
    }
}
