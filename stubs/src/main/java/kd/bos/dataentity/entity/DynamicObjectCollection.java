// Stands in for the platform: the rows of an entry (or of a query), a live list.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private transient DynamicObjectType itemType;
    private transient DynamicObject parent;
    private boolean modified;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType itemType, DynamicObject parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    public DynamicObject getParent() {
        return parent;
    }

    /** Appends a new row of the entry's type. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }

    /** Whether rows were added or removed since the collection was loaded or saved. */
    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    @Override
    public boolean add(DynamicObject row) {
        modified = true;
        if (row != null) {
            row.setParent(parent);
        }
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        modified = true;
        if (row != null) {
            row.setParent(parent);
        }
        super.add(index, row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        for (DynamicObject row : rows) {
            add(row);
        }
        return !rows.isEmpty();
    }

    @Override
    public DynamicObject set(int index, DynamicObject row) {
        modified = true;
        return super.set(index, row);
    }

    @Override
    public DynamicObject remove(int index) {
        modified = true;
        return super.remove(index);
    }

    @Override
    public boolean remove(Object row) {
        modified = true;
        return super.remove(row);
    }

    @Override
    public void clear() {
        modified = true;
        super.clear();
    }
}
