// Stands in for the platform: the business clouds, known through the apps of the metadata.
package kd.bos.servicehelper.devportal;

import com.alibaba.fastjson2.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.standin.MetadataLoader;

public final class BizCloudServiceHelp {
    private static final DynamicObjectType TYPE = new DynamicObjectType("bos_devportal_bizcloud");

    static {
        for (String key : new String[] {"id", "number", "name"}) {
            TextProp p = new TextProp();
            p.setName(key);
            p.setDisplayName(new LocaleString(key));
            TYPE.addProperty(p);
        }
    }

    private BizCloudServiceHelp() {
    }

    /** The cloud of that id (id and number: the cloud id; name: its name), or null. */
    public static DynamicObject getBizCloudByID(String cloudId) {
        for (MainEntityType type : MetadataLoader.all().values()) {
            JSONObject app = MetadataLoader.app(type.getAppId());
            if (app != null && cloudId != null && cloudId.equals(app.getString("cloud"))) {
                DynamicObject cloud = new DynamicObject(TYPE);
                cloud.set("id", cloudId);
                cloud.set("number", cloudId);
                cloud.set("name", app.getString("cloudName"));
                return cloud;
            }
        }
        return null;
    }
}
