// Stand-in for the base module (kd.pmgt.pmbs): what a file-URL permission check needs.
package kd.pmgt.pmbs.common.param;

public class PermCheckParam {
    private final String url;
    private final String entityId;
    private final String appId;
    private final String permItemId;

    public PermCheckParam(String url, String entityId, String appId, String permItemId) {
        this.url = url;
        this.entityId = entityId;
        this.appId = appId;
        this.permItemId = permItemId;
    }

    public String getUrl() {
        return url;
    }

    public String getPermItemId() {
        return permItemId;
    }
}
