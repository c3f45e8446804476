/*
 * Exercises the institution form's allocate-organization entry. Rows flagged eafc_main_org are
 * refused by deleteentry, the eafc_arcorg picker leaves out archive organizations already chosen
 * in another row and those whose organization the current user was not granted, and a form opened
 * in VIEW status is shown as ADDNEW.
 */
package kd.eafc.base.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.standin.FormView;

class InstitutionFormPluginTest {
    private static final String ENTRY = "eafc_allocate_org";

    @BeforeEach
    void clean() {
        kd.bos.standin.Database.clear();
    }

    private static FormView open(OperationStatus status) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eafc_institution");
        parameter.setStatus(status);
        return FormView.open(parameter);
    }

    private static DynamicObject saved(String entity, String name, Object orgField) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("name", name);
        if (orgField != null) {
            // Links an archive organization to its bos_org row, which the picker compares with the
            // user's grants.
            obj.set("eafc_orgfield", orgField);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    private static List<String> names(List<DynamicObject> objects) {
        List<String> names = new ArrayList<>();
        objects.forEach(o -> names.add(o.getString("name")));
        return names;
    }

    @Test
    void deletingTheCurrentRowIsRefusedForAnInitializedOne() {
        FormView view = open(null);
        IDataModel model = view.getModel();
        model.batchCreateNewEntryRow(ENTRY, 2);
        // Flags row 0 as initialized, which makes its deletion refused.
        model.setValue("eafc_main_org", true, 0);

        model.setEntryCurrentRowIndex(ENTRY, 0);
        view.invokeOperation("deleteentry");
        assertEquals(Arrays.asList("初始化的全宗不允许删除"), view.getTips());
        assertEquals(2, model.getEntryRowCount(ENTRY));

        model.setEntryCurrentRowIndex(ENTRY, 1);
        view.invokeOperation("deleteentry");
        assertEquals(1, model.getEntryRowCount(ENTRY));
        // The remaining row is the flagged one, so only row 1 was removed.
        assertEquals(true, model.getValue("eafc_main_org", 0));
        // The allowed delete adds no tip.
        assertEquals(1, view.getTips().size());
    }

    @Test
    void thePickerHidesChosenArchiveOrgsAndThoseOutsideTheUsersGrantedOrgs() {
        DynamicObject org1 = saved("bos_org", "组织1", null);
        DynamicObject org2 = saved("bos_org", "组织2", null);
        DynamicObject chosen = saved("eafc_arc_org", "全宗A", org1);
        saved("eafc_arc_org", "全宗B", org1);
        saved("eafc_arc_org", "全宗C", org2);
        saved("eafc_arc_org", "全宗D", saved("bos_org", "组织3", null));
        RequestContext.get().setUserId(7L);
        // User 7 holds organizations 1 and 2 only, so 全宗D under 组织3 is hidden, and 全宗A is hidden
        // as row 1 already chose it.
        PermissionServiceHelper.grant(7L, "eafc_arc_org", "47150e89000000ac", (Long) org1.getPkValue());
        PermissionServiceHelper.grant(7L, "eafc_arc_org", "47150e89000000ac", (Long) org2.getPkValue());
        PermissionServiceHelper.grant(8L, "eafc_arc_org", "47150e89000000ac", 0L);
        try {
            FormView view = open(null);
            view.getModel().batchCreateNewEntryRow(ENTRY, 2);
            view.getModel().setValue("eafc_arcorg", chosen.getPkValue(), 1);
            assertEquals(Arrays.asList("全宗B", "全宗C"), names(view.showF7("eafc_arcorg")));

            // User 8's grant on organization 0 shows 全宗D too, while the chosen 全宗A stays hidden.
            RequestContext.get().setUserId(8L);
            assertEquals(Arrays.asList("全宗B", "全宗C", "全宗D"), names(view.showF7("eafc_arcorg")));
        } finally {
            // Puts the request back on user 1 so later tests run as before.
            RequestContext.get().setUserId(1L);
        }
    }

    @Test
    void aNewRecordIsShownAsAddNew() {
        assertEquals(OperationStatus.ADDNEW, open(OperationStatus.VIEW).getFormShowParameter().getStatus());
    }
}
