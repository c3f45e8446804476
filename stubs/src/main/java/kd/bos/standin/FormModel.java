// Stands in for the platform: a form's data model over one record. setValue converts the value
// (a base-data id becomes its loaded record) and, outside beginInit/endInit, raises
// beforePropertyChanged and propertyChanged on the form's plug-ins when the value changes.
package kd.bos.standin;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormModel implements IDataModel {
    private final MainEntityType type;
    private final List<AbstractFormPlugin> plugins;
    private final Map<String, String> entryOfField = new HashMap<>();
    private final Map<String, String> parentOfEntry = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject data;
    private int init;

    FormModel(MainEntityType type, List<AbstractFormPlugin> plugins) {
        this.type = type;
        this.plugins = plugins;
        index(type, null);
        data = new DynamicObject(type);
    }

    private void index(DynamicObjectType t, String entry) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (entry != null) {
                entryOfField.putIfAbsent(p.getName(), entry);
            }
            if (p instanceof EntryProp) {
                if (entry != null) {
                    parentOfEntry.put(p.getName(), entry);
                }
                index(((EntryProp) p).getDynamicCollectionItemPropertyType(), p.getName());
            }
        }
    }

    void load(Object pk) {
        data = Orm.loadOne(type.getName(), pk);
        if (data == null) {
            throw new KDException("数据不存在: " + type.getName() + " " + pk);
        }
        currentRows.clear();
    }

    void createNewData(Map<String, Object> presets) {
        data = new DynamicObject(type);
        currentRows.clear();
        beginInit();
        presets.forEach(this::setValue);
        endInit();
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    private DynamicObject owner(String key, int row) {
        String entry = entryOfField.get(key);
        if (entry == null || type.getProperty(key) != null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int index = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return index < 0 || index >= rows.size() ? null : rows.get(index);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject owner = owner(key, row);
        return owner == null ? null : owner.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject owner = owner(key, row);
        if (owner == null) {
            return;
        }
        DynamicProperty p = owner.getDynamicObjectType().getProperty(key);
        if (p == null) {
            throw new KDException("no field " + key + " in " + type.getName());
        }
        Object v = value;
        if (p instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
            v = owner.load((BasedataProp) p, Values.toLong(v));
        }
        Object old = owner.get(key);
        Object converted = p.convert(v);
        if (init > 0 || same(old, converted)) {
            owner.set(key, v);
            return;
        }
        String entry = entryOfField.get(key);
        int index = entry == null || type.getProperty(key) != null ? 0 : (row < 0 ? getEntryCurrentRowIndex(entry) : row);
        PropertyChangedArgs args = new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(owner, index, old, converted)});
        plugins.forEach(pl -> pl.beforePropertyChanged(args));
        owner.set(key, v);
        plugins.forEach(pl -> pl.propertyChanged(args));
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject || b instanceof DynamicObject) {
            return a != null && b != null && Values.toLong(a) == Values.toLong(b);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return Objects.equals(a, b);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = parentOfEntry.get(entryKey);
        if (parent == null) {
            return data.getDynamicObjectCollection(entryKey);
        }
        DynamicObject parentRow = owner(entryKey, -1);
        return parentRow == null ? new DynamicObjectCollection() : parentRow.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    private DynamicObject newRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return new DynamicObject(rows.getDynamicObjectType());
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int index = Math.max(0, Math.min(row, rows.size()));
        rows.add(index, newRow(entryKey));
        return index;
    }

    /**
     * Adds an empty row without raising any add-row events on the plug-ins, unlike the platform's
     * data model.
     */
    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(newRow(entryKey));
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.remove(row);
        if (getEntryCurrentRowIndex(entryKey) >= rows.size()) {
            currentRows.put(entryKey, rows.size() - 1);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.put(entryKey, -1);
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init = Math.max(0, init - 1);
    }
}
