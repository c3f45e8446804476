package kd.eafc.common.category;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.util.EafcUtil;

/**
 * 档案分类方案管理
 * <p>
 * Works on the scheme entity and its tree entry given to the constructor; null stands for the
 * category manager, eafc_category_manager with eafc_treeentryentity.
 */
public class CategoryManagerHelper {

    private final String schemeFormId;
    private final String treeEntryKey;

    public CategoryManagerHelper(String schemeFormId, String treeEntryKey) {
        this.schemeFormId = schemeFormId == null ? "eafc_category_manager" : schemeFormId;
        this.treeEntryKey = treeEntryKey == null ? "eafc_treeentryentity" : treeEntryKey;
    }

    /**
     * 按id获取分类方案及其分类树; null when no scheme has that id
     */
    public CategoryScheme getSchemeById(long schemeId) {
        DynamicObject[] load = BusinessDataServiceHelper.load(schemeFormId,
                EafcUtil.getAllFieldSql(schemeFormId, new String[]{treeEntryKey}), new QFilter("id", "=", schemeId).toArray());
        return load.length == 0 ? null : new CategoryScheme(load[0], treeEntryKey);
    }
}
