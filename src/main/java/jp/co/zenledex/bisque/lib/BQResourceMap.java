/*
 * Stores one value per KeyEnum key in one of three typed maps (string, int or float), behind a
 * static instance that initialize creates and getInstance returns. A key that already holds a
 * value of one type can't be given a value of another type. Each getter returns a fixed default
 * when the key is absent from its own map.
 */
package jp.co.zenledex.bisque.lib;

import java.util.EnumMap;

public class BQResourceMap {
    private static BQResourceMap m_instance;

    public enum KeyEnum {
        app_name,
        app_name_id,
        notification_sender_id
    }

    private EnumMap<KeyEnum, String> m_mapString = new EnumMap<>(KeyEnum.class);
    private EnumMap<KeyEnum, Integer> m_mapInt = new EnumMap<>(KeyEnum.class);
    private EnumMap<KeyEnum, Float> m_mapFloat = new EnumMap<>(KeyEnum.class);

    /**
     * Replaces any earlier instance, so values stored before a second call are lost. Always
     * returns true.
     */
    public static boolean initialize() {
        m_instance = new BQResourceMap();
        return true;
    }

    public static BQResourceMap getInstance() {
        return m_instance;
    }

    /**
     * The set is ignored if the key already holds an int or float, while setting the same type
     * again overwrites. For example, after setValueAsInt(app_name_id, 5),
     * setValueAsString(app_name_id, "x") does nothing, so getValueAsString returns null and
     * getValueAsInt still returns 5.
     */
    public void setValueAsString(KeyEnum key, String value) {
        if (!(m_mapInt.containsKey(key) || m_mapFloat.containsKey(key))) {
            m_mapString.put(key, value);
        }
    }

    public String getValueAsString(KeyEnum key) {
        if (m_mapString.containsKey(key)) {
            return m_mapString.get(key);
        }
        return null;
    }

    public void setValueAsInt(KeyEnum key, int value) {
        if (!(m_mapString.containsKey(key) || m_mapFloat.containsKey(key))) {
            m_mapInt.put(key, value);
        }
    }

    public int getValueAsInt(KeyEnum key) {
        if (m_mapInt.containsKey(key)) {
            return m_mapInt.get(key);
        }
        return 0;
    }

    public void setValueAsFloat(KeyEnum key, float value) {
        if (!(m_mapString.containsKey(key) || m_mapInt.containsKey(key))) {
            m_mapFloat.put(key, value);
        }
    }

    public float getValueAsFloat(KeyEnum key) {
        if (m_mapFloat.containsKey(key)) {
            return m_mapFloat.get(key);
        }
        return 0.0f;
    }
}
