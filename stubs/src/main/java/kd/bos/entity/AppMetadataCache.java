// Stands in for the platform: the app metadata, read from metadata/apps.json.
package kd.bos.entity;

import com.alibaba.fastjson2.JSONObject;

import kd.bos.standin.MetadataLoader;

public final class AppMetadataCache {
    private AppMetadataCache() {
    }

    /** The app of that id, or null. */
    public static AppInfo getAppInfo(String appId) {
        JSONObject app = MetadataLoader.app(appId);
        return app == null ? null : new AppInfo(app.getString("id"), app.getString("name"), app.getString("cloud"));
    }
}
