// Stand-in for the base module (kd.pmgt.pmbs): keeps the permission-check params of file URLs, so a download can be checked.
package kd.pmgt.pmbs.common.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.pmgt.pmbs.common.param.PermCheckParam;

public class CheckPermissionHelper {
    private static final Map<String, PermCheckParam> PARAMS = new ConcurrentHashMap<>();

    public static void setFileUrlPermCheckParam(PermCheckParam param) {
        PARAMS.put(param.getUrl(), param);
    }

    public static PermCheckParam getFileUrlPermCheckParam(String url) {
        return PARAMS.get(url);
    }
}
