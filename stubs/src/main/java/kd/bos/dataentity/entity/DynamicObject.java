// Stands in for the platform: a record of an entity type, with a value per property. Getters
// convert values and read dotted paths through references; a reference holds the referenced
// record, or a raw id that code set.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.exception.KDException;
import kd.bos.standin.LazyRef;
import kd.bos.standin.Orm;
import kd.bos.standin.Values;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final Set<String> dirty = new LinkedHashSet<>();
    private final DataEntityState state = new DataEntityState();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty prop = (DynamicProperty) p;
            values.put(prop.getName(), prop instanceof EntryProp
                ? new DynamicObjectCollection(((EntryProp) prop).getDynamicCollectionItemPropertyType(), this)
                : prop.getDefaultValue());
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** The record that holds this entry row, or null. */
    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    /** The properties set since the record was loaded or saved. */
    public Set<String> getDirtyProperties() {
        return dirty;
    }

    public Object getPkValue() {
        return type.getPrimaryKey() == null ? values.get("id") : get(type.getPrimaryKey().getName());
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return value(p);
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
                return Values.toLong(get(name.substring(0, name.length() - 3)));
            }
            throw new KDException("no property " + name + " in " + type.getName());
        }
        String head = name.substring(0, dot);
        String rest = name.substring(dot + 1);
        p = type.getProperty(head);
        if (p == null) {
            throw new KDException("no property " + head + " in " + type.getName());
        }
        Object v = values.get(head);
        if (p instanceof BasedataProp) {
            if (v == null) {
                return null;
            }
            if ("id".equals(rest) && !(v instanceof DynamicObject)) {
                return Values.toLong(v instanceof LazyRef ? ((LazyRef) v).getId() : v);
            }
            DynamicObject ref = reference((BasedataProp) p);
            return ref == null ? null : ref.get(rest);
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).get(rest) : null;
    }

    private Object value(DynamicProperty p) {
        Object v = values.get(p.getName());
        if (v instanceof LazyRef) {
            v = load((BasedataProp) p, ((LazyRef) v).getId());
            values.put(p.getName(), v);
        } else if (v == null && p instanceof EntryProp) {
            v = new DynamicObjectCollection(((EntryProp) p).getDynamicCollectionItemPropertyType(), this);
            values.put(p.getName(), v);
        }
        return v;
    }

    /** The referenced record: the one held, or the one a raw id names (loaded, not kept). */
    private DynamicObject reference(BasedataProp p) {
        Object v = value(p);
        if (v instanceof DynamicObject || v == null) {
            return (DynamicObject) v;
        }
        return load(p, Values.toLong(v));
    }

    /**
     * The record a reference of this object names by id: from the reference's entity, or for an
     * item-class reference from the entity its type field holds; null for id 0 or no entity.
     */
    public DynamicObject load(BasedataProp p, long id) {
        if (id == 0) {
            return null;
        }
        String entity = p instanceof ItemClassProp ? getString(((ItemClassProp) p).getTypePropName()) : p.getBaseEntityId();
        return entity == null || entity.isEmpty() ? null : Orm.loadOne(entity, id);
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new KDException("no property " + name + " in " + type.getName());
        }
        Object v = p.convert(value);
        if (v instanceof DynamicObjectCollection && p instanceof EntryProp) {
            DynamicObjectCollection rows = new DynamicObjectCollection(
                ((EntryProp) p).getDynamicCollectionItemPropertyType(), this);
            rows.addAll((DynamicObjectCollection) v);
            v = rows;
        }
        values.put(name, v);
        dirty.add(name);
    }

    /** The value as stored, references not loaded. */
    public Object getStored(String name) {
        // getStored, setStored and the public load(BasedataProp, long) are additions of this stub,
        // not methods of the platform's DynamicObject.
        return values.get(name);
    }

    /** Stores a value read from storage, without marking it changed. */
    public void setStored(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return Values.toInt(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBool(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p instanceof BasedataProp) {
            return reference((BasedataProp) p);
        }
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        throw new KDException(name + " of " + type.getName() + " holds no record");
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
