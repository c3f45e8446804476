/*
 * Exercises the period type edit form, opened from a list through showForm and taken as the list's
 * newest child. The fpy_times options and default follow the chosen adjust type, a new type takes
 * the lowest unused id, the generate type locks once a fpy_period row uses the type, and a
 * successful save closes the form and shows its message on the list while a failed one leaves the
 * form open.
 */
package kd.eafc.base.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.ComboEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Database;
import kd.bos.standin.FormView;
import kd.bos.standin.ListView;

class FpyPeriodTypeEditTest {
    @BeforeEach
    void clean() {
        Database.clear();
    }

    private static void type(long id, String adjustType, String times) {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("fpy_period_type");
        type.set("id", id);
        // Numbers are "T" + id, so a new type numbered "T3" can be matched to id 3.
        type.set("number", "T" + id);
        type.set("fpy_adjusttype", adjustType);
        type.set("fpy_times", times);
        SaveServiceHelper.save(new DynamicObject[] {type});
    }

    private static FormView open(ListView list, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("fpy_period_type");
        parameter.setPkId(pk);
        list.showForm(parameter);
        // Each showForm adds a child, so the last one is the form just opened.
        return list.getChildren().get(list.getChildren().size() - 1);
    }

    private static List<String> times(FormView form) {
        // Items render as "value:caption", e.g. "1:2季".
        return ((ComboEdit) form.getControl("fpy_times")).getComboItems().stream()
            .map(i -> i.getValue() + ":" + i.getCaption().getLocaleValue()).collect(Collectors.toList());
    }

    @Test
    void newTypeTakesTheFirstFreeIdAndItsTimesFollowTheAdjustType() {
        // Ids 1, 2 and 4 are taken, so the new type gets 3, checked by the query by id below.
        type(1, "1", "0");
        type(2, "1", "0");
        type(4, "1", "0");
        ListView list = ListView.open("fpy_periodoutline_tree");
        FormView form = open(list, null);
        IDataModel model = form.getModel();
        model.setValue("number", "T3");
        // Adjust type "2" offers 1 to 3, type "1" only "0:无", type "3" the two quarter choices;
        // each change resets fpy_times to the first option.
        model.setValue("fpy_adjusttype", "2");
        assertEquals(Arrays.asList("1:1", "2:2", "3:3"), times(form));
        assertEquals("1", model.getValue("fpy_times"));
        model.setValue("fpy_adjusttype", "1");
        assertEquals(Arrays.asList("0:无"), times(form));
        assertEquals("0", model.getValue("fpy_times"));
        model.setValue("fpy_adjusttype", "3");
        assertEquals(Arrays.asList("1:2季", "2:4季"), times(form));
        assertEquals("1", model.getValue("fpy_times"));
        model.setValue("fpy_times", "2");

        assertTrue(form.invokeOperation("save").isSuccess());
        DynamicObject saved = QueryServiceHelper.queryOne("fpy_period_type", "number,fpy_adjusttype,fpy_times",
            new QFilter("id", "=", 3L).toArray());
        assertEquals("T3 3 2", saved.get("number") + " " + saved.get("fpy_adjusttype") + " " + saved.get("fpy_times"));
        assertEquals(Arrays.asList("保存成功。"), list.getSuccesses());
        // The successful save closes the form and reports to the list.
        assertTrue(form.isClosed());
    }

    @Test
    void storedTypeGetsItsTimesAndLocksGenerationOnceUsedAndAFailedSaveStaysOpen() {
        type(1, "3", "2");
        type(2, "2", "3");
        ListView list = ListView.open("fpy_periodoutline_tree");
        FormView quarter = open(list, 1L);
        assertEquals(Arrays.asList("1:2季", "2:4季"), times(quarter));
        // A stored type keeps its saved times instead of the default first option.
        assertEquals("2", quarter.getModel().getValue("fpy_times"));
        assertTrue(quarter.isEnabled("fpy_generatetype"));
        FormView year = open(list, 2L);
        assertEquals(Arrays.asList("1:1", "2:2", "3:3"), times(year));
        assertEquals("3", year.getModel().getValue("fpy_times"));

        DynamicObject period = BusinessDataServiceHelper.newDynamicObject("fpy_period");
        period.set("fpy_periodtype", 1L);
        // A period using type 1 locks that type's generate type; type 2 stays editable.
        SaveServiceHelper.save(new DynamicObject[] {period});
        assertFalse(open(list, 1L).isEnabled("fpy_generatetype"));
        assertTrue(open(list, 2L).isEnabled("fpy_generatetype"));

        // the platform refuses a type without a number
        Database.execute("alter table tk_fpy_period_type add constraint ck_fpy_number check (fnumber <> '')");
        try {
            FormView form = open(list, null);
            assertFalse(form.invokeOperation("save").isSuccess());
            assertFalse(form.isClosed());
            assertTrue(list.getSuccesses().isEmpty());
        } finally {
            Database.execute("alter table tk_fpy_period_type drop constraint ck_fpy_number");
        }
    }
}
