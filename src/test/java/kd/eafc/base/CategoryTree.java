/*
 * Builds a stored category scheme for tests in two passes: first the base records (archive type,
 * categories, business types, manager) are saved, then one eafc_category_edit tree row is saved
 * per record. Each row refers to the manager and to its parent row by that row's saved id, so the
 * manager must be saved before any row and parent rows before their children; the root row uses
 * pid 0. The static save and open helpers are also usable by tests on their own.
 */
package kd.eafc.base;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormView;

/**
 * A stored category scheme: archive type KU; categories PZ and BB under it; business types PZ
 * (preset) and the custom ZDY (bill form eafc_bill) under PZ, and NB (preset) under BB. Tree rows
 * are eafc_category_edit records of the manager, enabled, aggregation level "1".
 */
public final class CategoryTree {
    public final DynamicObject manager, ku, pzCat, bbCat, pz, zdy, nb;
    /**
     * Tree rows, each carrying its own eafc_category_code from "1" to "6" in the order they are
     * created.
     */
    public final DynamicObject kuRow, pzCatRow, bbCatRow, pzRow, zdyRow, nbRow;

    public CategoryTree() {
        ku = save("eafc_archive_type", "number", "KU", "name", "会计档案");
        pzCat = save("eafc_category", "number", "PZ", "name", "凭证类", "eafc_archivetype", ku.getPkValue());
        bbCat = save("eafc_category", "number", "BB", "name", "报表类", "eafc_archivetype", ku.getPkValue());
        pz = save("eafc_business_type", "number", "PZ", "name", "记账凭证", "eafc_category", pzCat.getPkValue(),
            "eafc_billid", "eafc_voucher");
        zdy = save("eafc_business_type", "number", "ZDY", "name", "自定义", "eafc_category", pzCat.getPkValue(),
            "eafc_billid", "eafc_bill", "fpy_layout_pre", "L1");
        nb = save("eafc_business_type", "number", "NB", "name", "年报", "eafc_category", bbCat.getPkValue(),
            "eafc_billid", "eafc_bill");
        manager = save("eafc_category_manager", "number", "M1", "name", "方案");
        // The archive type row is the root, so its pid is 0; every other row takes the id of the
        // row above it.
        kuRow = row(0, "eafc_archive_type", ku, "1");
        pzCatRow = row(kuRow.getLong("id"), "eafc_category", pzCat, "2");
        bbCatRow = row(kuRow.getLong("id"), "eafc_category", bbCat, "5");
        pzRow = row(pzCatRow.getLong("id"), "eafc_business_type", pz, "3");
        zdyRow = row(pzCatRow.getLong("id"), "eafc_business_type", zdy, "4");
        nbRow = row(bbCatRow.getLong("id"), "eafc_business_type", nb, "6");
    }

    /**
     * The category record itself, not its pk, is set into eafc_category; manager must already be
     * saved because its pk fills eafc_billid.
     */
    private DynamicObject row(long pid, String type, DynamicObject category, String code) {
        return save("eafc_category_edit", "eafc_billid", manager.getPkValue(), "eafc_pid", pid,
            "eafc_category_type", type, "eafc_category", category, "eafc_category_code", code,
            "eafc_cata_show", true, "eafc_aggregation_level_g", "1");
    }

    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // keyValues must alternate a String key and its value, so its length has to be even; keys
        // are cast to String.
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /**
     * Opens the bill form formId on the record with pk through FormView.open and returns the view.
     */
    public static FormView open(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        return FormView.open(parameter);
    }
}
