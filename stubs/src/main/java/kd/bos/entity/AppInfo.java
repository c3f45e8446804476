// Stands in for the platform: an app (id, name and the cloud it belongs to), from metadata/apps.json.
package kd.bos.entity;

public class AppInfo {
    private final String id;
    private final String name;
    private final String cloudId;

    AppInfo(String id, String name, String cloudId) {
        this.id = id;
        this.name = name;
        this.cloudId = cloudId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCloudId() {
        return cloudId;
    }
}
