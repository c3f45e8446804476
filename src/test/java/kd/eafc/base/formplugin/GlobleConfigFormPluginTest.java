/*
 * The global parameter form's cache search button reports the key's cached value as a success
 * message, and changing the value evicts it. The three clicks show the cache empty, filled by
 * ConfigHelper.getValue, then emptied by the edit; a new form without a stored key reports
 * nothing.
 */
package kd.eafc.base.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.standin.FormView;
import kd.eafc.base.CategoryTree;
import kd.eafc.common.helper.ConfigHelper;

class GlobleConfigFormPluginTest {
    @BeforeEach
    void clean() {
        kd.bos.standin.Database.clear();
    }

    @Test
    void changingTheValueEvictsTheCachedValueThatTheSearchShows() {
        DynamicObject param = CategoryTree.save("eafc_global_params", "eafc_configkey", "K1", "eafc_configvalue", "old");
        FormView view = CategoryTree.open("eafc_global_params", param.getPkValue());
        // Nothing has been cached yet, so the first message shows null.
        view.click("eafc_cache_search");
        assertEquals("old", ConfigHelper.getValue("K1"));
        view.click("eafc_cache_search");

        // The edit evicts the cached value before any save, as the next click shows null.
        view.getModel().setValue("eafc_configvalue", "new");
        view.click("eafc_cache_search");
        view.invokeOperation("save");
        // After the save the lookup reads the new value into the cache.
        assertEquals("new", ConfigHelper.getValue("K1"));
        assertEquals(Arrays.asList("缓存值为：null", "缓存值为：old", "缓存值为：null"), view.getSuccesses());

        FormShowParameter blank = new FormShowParameter();
        blank.setFormId("eafc_global_params");
        FormView newView = FormView.open(blank);
        newView.click("eafc_cache_search");
        // A blank form has no stored key, so the search adds no message.
        assertEquals(Collections.emptyList(), newView.getSuccesses());
    }
}
