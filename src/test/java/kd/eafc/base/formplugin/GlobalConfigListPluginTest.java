/*
 * Deleting global parameters from their list must evict each deleted key's cached value. Values
 * are cached by ConfigHelper.getValue in the "eafc" distributed cache under "CONGIF:CACHE:" plus
 * the key, so the test reads all three keys first and then deletes two.
 */
package kd.eafc.base.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.ListView;
import kd.eafc.base.CategoryTree;
import kd.eafc.common.helper.ConfigHelper;

class GlobalConfigListPluginTest {
    /**
     * The same cache region ConfigHelper fills, so the keys can be read directly.
     */
    private final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");

    @BeforeEach
    void clean() {
        kd.bos.standin.Database.clear();
    }

    @Test
    void deletingEntriesEvictsEachCachedValue() {
        DynamicObject k1 = CategoryTree.save("eafc_global_params", "eafc_configkey", "K1", "eafc_configvalue", "v1");
        DynamicObject k2 = CategoryTree.save("eafc_global_params", "eafc_configkey", "K2", "eafc_configvalue", "v2");
        CategoryTree.save("eafc_global_params", "eafc_configkey", "K3", "eafc_configvalue", "v3");
        for (String key : new String[] {"K1", "K2", "K3"}) {
            // Fills the cache for all three keys before the delete.
            ConfigHelper.getValue(key);
        }

        ListView list = ListView.open("eafc_global_params");
        list.select(k1.getPkValue(), k2.getPkValue());
        assertTrue(list.invokeOperation("delete").isSuccess());

        assertNull(cache.get("CONGIF:CACHE:K1"));
        assertNull(cache.get("CONGIF:CACHE:K2"));
        // The entry that was not selected keeps its cached value.
        assertEquals("v3", cache.get("CONGIF:CACHE:K3"));
        assertFalse(QueryServiceHelper.exists("eafc_global_params", k1.getPkValue()));
        // With entry and cache entry gone, the lookup returns null rather than the old value.
        assertNull(ConfigHelper.getValue("K2"));
    }
}
