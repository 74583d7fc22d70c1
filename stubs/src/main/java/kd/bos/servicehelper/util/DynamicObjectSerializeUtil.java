// Stand-in for the platform (kd.bos): records to and from JSON (their pk and field values).
package kd.bos.servicehelper.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class DynamicObjectSerializeUtil {
    public static String serialize(Object[] objects, MainEntityType type) {
        return JSON.toJSONString(objects);
    }

    public static Object[] deserialize(String text, MainEntityType type) {
        JSONArray array = JSON.parseArray(text);
        Object[] result = new Object[array.size()];
        for (int i = 0; i < array.size(); i++) {
            DynamicObject object = new DynamicObject(type);
            JSONObject values = array.getJSONObject(i);
            for (String key : values.keySet()) {
                if (type.getProperty(key) != null) {
                    object.set(key, values.get(key));
                }
            }
            result[i] = object;
        }
        return result;
    }
}
