/*
 * Evicts cached global configuration values when configuration rows are deleted from the list.
 * Before a delete operation runs, each selected row is loaded to read its configuration key, and
 * the entry stored under the prefix plus that key is removed from the shared "eafc" distributed
 * cache. The key format matches the one the configuration edit form uses, so both plugins clear
 * the same entries.
 */
package kd.eafc.base.formplugin;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class GlobalConfigListPlugin extends AbstractListPlugin {
    private static final Log LOG = LogFactory.getLog(GlobalConfigListPlugin.class);

    /**
     * Prefix of every cache key; the full key is this prefix followed by the value of
     * eafc_configkey.
     */
    private static final String CONGIF_CACHE = "CONGIF:CACHE:";
    /**
     * A distributed cache shared across nodes, so a removal here is seen by every reader of the
     * same region.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Eviction happens before the delete executes, so it runs even if the delete later fails.
        FormOperate operate = (FormOperate) args.getSource();
        if (operate == null) {
            return;
        }

        // 操作Key
        String operateKey = operate.getOperateKey();
        // 操作Key为空
        if (StringUtils.isEmpty(operateKey)) {
            return;
        }

        // 删除
        if ("delete".equals(operateKey)) {
            // 选中的记录
            ListSelectedRowCollection selectedRows = getSelectedRows();
            // 未选中记录
            if (selectedRows == null || selectedRows.isEmpty()) {
                return;
            }

            for (ListSelectedRow selectedRow : selectedRows) {
                if (selectedRow == null) {
                    continue;
                }

                Object pkValue = selectedRow.getPrimaryKeyValue();
                // The list row carries only the primary key, so the full eafc_global_params record
                // is loaded to get its configuration key.
                DynamicObject configParam = BusinessDataServiceHelper.loadSingle(pkValue, "eafc_global_params");
                String configKey = configParam.getString("eafc_configkey");

                LOG.info("删除缓存key:{}配置", configKey);
                // Removes only the exact key for this configuration; other cached configurations
                // stay in place.
                CACHE.remove(CONGIF_CACHE + configKey.toString());
            }
        }

    }
}
