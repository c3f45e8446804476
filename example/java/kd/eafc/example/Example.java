package kd.eafc.example;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.FormView;

/**
 * Does the platform's part for one form, through the stand-in: prepares the database and the cache,
 * opens the config entry form, enters values, clicks, saves, and prints what the view showed and what
 * was stored.
 */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) {
        String key = "PARAMS_CATEGORY_MANAGER_CHECK_CLOSE";
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc").put("CONGIF:CACHE:" + key, "false");

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eafc_global_params");
        FormView view = FormView.open(parameter);
        view.getModel().setValue("eafc_configkey", key);
        view.click("eafc_cache_search");
        view.getModel().setValue("eafc_configvalue", "true");
        view.click("eafc_cache_search");
        OperationResult saved = view.invokeOperation("save");

        System.out.println("shown: " + view.getSuccesses());
        System.out.println("saved: " + saved.isSuccess() + " " + saved.getSuccessPkIds());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(saved.getSuccessPkIds().get(0), "eafc_global_params");
        System.out.println("stored: " + stored.getString("eafc_configkey") + " = " + stored.getString("eafc_configvalue"));
    }
}
