package kd.eafc.common.category;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 档案分类方案: a scheme record (eafc_category_manager) with its category tree, whose rows are
 * linked to their parent row through pid
 */
public class CategoryScheme {

    private final DynamicObject scheme;
    private final String treeEntryKey;

    public CategoryScheme(DynamicObject scheme, String treeEntryKey) {
        this.scheme = scheme;
        this.treeEntryKey = treeEntryKey;
    }

    /**
     * 分类树的行
     */
    public DynamicObjectCollection getDynamicObjectCollection() {
        return scheme.getDynamicObjectCollection(treeEntryKey);
    }

    /**
     * 获取所有上级数据ID: the ids of the row's parent, its parent's parent and so on up to the
     * root, nearest first. A row that is not in the tree has none.
     */
    public static List<Long> getParentIdList(DynamicObjectCollection rows, Long entryId) {
        List<Long> parentIds = new ArrayList<>();
        DynamicObject row = findRow(rows, entryId);
        while (row != null && row.getLong("pid") != 0L && !parentIds.contains(row.getLong("pid"))) {
            parentIds.add(row.getLong("pid"));
            row = findRow(rows, row.getLong("pid"));
        }
        return parentIds;
    }

    private static DynamicObject findRow(DynamicObjectCollection rows, Long id) {
        for (DynamicObject row : rows) {
            if (id != null && row.getLong("id") == id) {
                return row;
            }
        }
        return null;
    }
}
