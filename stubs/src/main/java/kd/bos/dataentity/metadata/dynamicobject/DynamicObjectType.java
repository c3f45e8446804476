// Stands in for the platform: an entity or entry type built from the metadata files.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private LocaleString displayName;
    private String alias;
    private String dbRouteKey = "eafc";
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicProperty> byName = new HashMap<>();
    private ISimpleProperty primaryKey;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The table of the type. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(ISimpleProperty primaryKey) {
        this.primaryKey = primaryKey;
    }

    /** The property of that key, or null. */
    public DynamicProperty getProperty(String key) {
        return byName.get(key);
    }

    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        if (byName.put(property.getName(), property) == null) {
            properties.add(property);
        } else {
            properties.replaceAll(p -> p.getName().equals(property.getName()) ? property : p);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
