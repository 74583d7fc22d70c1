// Stand-in for the platform (kd.bos): a filter condition, evaluated against the in-memory tables.
// and()/or() add to this filter and return it; the nested filters combine left to right.
// A property is a field, "id" for the pk, a dotted path through references, or "entry.field"
// (true when any row of the entry matches). Values are compared after both sides are brought to
// the field's kind: "1", 1 and true match a true boolean; numeric strings match numbers.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Evaluates the filter; values gives, for a property path, the (kind, stored value) pairs it
     * reaches on the record.
     */
    public boolean test(Function<String, List<Object[]>> values) {
        boolean result = testSelf(values);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(values);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testSelf(Function<String, List<Object[]>> values) {
        String op = cp.trim().toLowerCase();
        boolean negative = op.equals("!=") || op.equals("<>") || op.startsWith("not ");
        for (Object[] pair : values.apply(property)) {
            if (matches((String) pair[0], pair[1], op)) {
                return !negative;
            }
        }
        return negative;
    }

    private boolean matches(String kind, Object stored, String op) {
        Object left = normalize(kind, stored);
        switch (op) {
            case "=":
            case "!=":
            case "<>":
                return equal(left, normalize(kind, single(value)));
            case "in":
            case "not in":
                for (Object item : items(value)) {
                    if (equal(left, normalize(kind, item))) {
                        return true;
                    }
                }
                return false;
            case "like":
            case "not like":
                String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return left != null && Pattern.compile(regex, Pattern.DOTALL).matcher(left.toString()).matches();
            case "is null":
            case "is not null":
                return left == null || "".equals(left);
            default:
                Object right = normalize(kind, single(value));
                if (left == null || right == null) {
                    return false;
                }
                int c = left instanceof BigDecimal && right instanceof BigDecimal ? ((BigDecimal) left).compareTo((BigDecimal) right)
                        : left.toString().compareTo(right.toString());
                return op.equals(">") ? c > 0 : op.equals("<") ? c < 0 : op.equals(">=") ? c >= 0 : c <= 0;
        }
    }

    private static boolean equal(Object left, Object right) {
        if (left instanceof BigDecimal && right instanceof BigDecimal) {
            return ((BigDecimal) left).compareTo((BigDecimal) right) == 0;
        }
        return left == null ? right == null || "".equals(right) : left.equals(right);
    }

    private static Object single(Object value) {
        Collection<?> items = items(value);
        return value instanceof Collection || value instanceof Object[] ? (items.isEmpty() ? null : items.iterator().next()) : value;
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long l : (long[]) value) {
                list.add(l);
            }
            return list;
        }
        return value == null ? new ArrayList<>() : Arrays.asList(value);
    }

    /** Brings a stored or a filter value to the comparable form of a field kind. */
    private static Object normalize(String kind, Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return null;
        }
        switch (kind) {
            case "boolean":
                return DynamicObject.toBoolean(value);
            case "locale":
                return value instanceof Map ? LocaleString.fromMap(toStringMap((Map<?, ?>) value)).getLocaleValue() : value.toString();
            case "text":
                return value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString();
            case "date":
                return value instanceof Date ? BigDecimal.valueOf(((Date) value).getTime()) : new BigDecimal(value.toString());
            default:
                try {
                    Number number = DynamicObject.toNumber(value);
                    return number == null ? null : new BigDecimal(number.toString());
                } catch (NumberFormatException e) {
                    return value.toString();
                }
        }
    }

    private static Map<String, String> toStringMap(Map<?, ?> map) {
        Map<String, String> result = new LinkedHashMap<>();
        map.forEach((k, v) -> result.put(String.valueOf(k), v == null ? null : String.valueOf(v)));
        return result;
    }

    public String toSerializedString() {
        return JSON.toJSONString(toMap());
    }

    private Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("p", property);
        map.put("cp", cp);
        Object v = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        map.put("v", v instanceof Date ? ((Date) v).getTime() : v);
        List<Object> nested = new ArrayList<>();
        for (Object[] nest : nests) {
            nested.add(Arrays.asList(nest[0], ((QFilter) nest[1]).toMap()));
        }
        map.put("n", nested);
        return map;
    }

    public static QFilter fromSerializedString(String text) {
        return fromMap(JSON.parseObject(text));
    }

    private static QFilter fromMap(JSONObject map) {
        Object v = map.get("v");
        QFilter filter = new QFilter(map.getString("p"), map.getString("cp"), v instanceof JSONArray ? new ArrayList<>((JSONArray) v) : v);
        JSONArray nested = map.getJSONArray("n");
        for (int i = 0; nested != null && i < nested.size(); i++) {
            JSONArray nest = nested.getJSONArray(i);
            filter.nests.add(new Object[]{nest.getString(0), fromMap(nest.getJSONObject(1))});
        }
        return filter;
    }

    @Override
    public String toString() {
        return toSerializedString();
    }
}
