// Stand-in for the platform (kd.bos): a multilingual text, a map of locale id to text.
// The current locale is zh_CN; a text missing in it falls back to any other locale's text.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {
    public static final String CURRENT_LOCALE = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        put(CURRENT_LOCALE, value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString result = new LocaleString();
        if (map != null) {
            result.putAll(map);
        }
        return result;
    }

    @Override
    public String getLocaleValue() {
        String value = get(CURRENT_LOCALE);
        if (value == null) {
            for (String other : values()) {
                if (other != null) {
                    return other;
                }
            }
        }
        return value;
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
