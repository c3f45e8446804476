// Stands in for the platform: the type of a form or entity, with what the metadata registers for it (its
// app, form, list and print plug-ins, operation plug-ins per operation key, and controls).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private String appId;
    private final List<String> formPlugins = new ArrayList<>();
    private final List<String> listPlugins = new ArrayList<>();
    private final List<String> printPlugins = new ArrayList<>();
    private final Map<String, List<String>> operations = new LinkedHashMap<>();
    private final Map<String, Object> controls = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public List<String> getFormPlugins() {
        return formPlugins;
    }

    public List<String> getListPlugins() {
        return listPlugins;
    }

    public List<String> getPrintPlugins() {
        return printPlugins;
    }

    /** Operation key to the operation plug-in classes registered for it. */
    public Map<String, List<String>> getOperations() {
        return operations;
    }

    /** Control key to its kind ("treeview", "billlist", "button" ...) or, for a toolbar, its item keys. */
    public Map<String, Object> getControls() {
        return controls;
    }
}
