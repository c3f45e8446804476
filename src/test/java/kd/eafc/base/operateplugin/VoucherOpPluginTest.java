/*
 * Checks the voucher save operation. It refuses records with missing required fields, override
 * imports of vouchers whose status locks them, and a second voucher with the same org, book type,
 * month, voucher word and number. It also fills the account date, the creator name and the create
 * date of manual vouchers. clean() empties the database and stores the org, book type and the PZ
 * business type that voucher() builds on. save() returns the operation's error list, so an empty
 * list means success.
 */
package kd.eafc.base.operateplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class VoucherOpPluginTest {
    private DynamicObject arcOrg;
    private DynamicObject bookType;
    private DynamicObject business;

    @BeforeEach
    void clean() {
        kd.bos.standin.Database.clear();
        arcOrg = basedata("eafc_arc_org", "档案A");
        bookType = basedata("eafc_book_type", "总账");
        business = basedata("eafc_business_type", "凭证");
        // The business type is saved a second time so that its number and bill entity, set after
        // the first save in basedata(), are stored.
        business.set("number", "PZ");
        business.set("eafc_billid", "eafc_voucher");
        SaveServiceHelper.save(new DynamicObject[] {business});
    }

    private static DynamicObject basedata(String entity, String name) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("name", name);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    private static Date day(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    private DynamicObject voucher(String num, String period, String status) throws Exception {
        DynamicObject v = BusinessDataServiceHelper.newDynamicObject("eafc_voucher");
        v.set("eafc_arcorg", arcOrg.getPkValue());
        v.set("eafc_book_type", bookType);
        v.set("eafc_business", business.getPkValue());
        // The day and its "yyyy-MM" month are both set from one string, so duplicate checks by
        // month see the same period as the date.
        v.set("eafc_period", day(period));
        v.set("eafc_period_new", period.substring(0, 7));
        v.set("eafc_vouchernum", num);
        v.set("eafc_voucher_type", "记");
        v.set("eafc_data_stauts", status);
        return v;
    }

    private static List<String> save(OperateOption option, DynamicObject... vouchers) {
        return SaveServiceHelper.saveOperate("eafc_voucher", vouchers, option).getErrors();
    }

    @Test
    void saveRefusesMissingFieldsLockedOverridesAndDuplicates() throws Exception {
        // An empty voucher yields all seven messages, in this order, from one save.
        assertEquals(Arrays.asList("请录入组织!", "请录入账簿类型!", "请录入三级门类!", "请录入属期!", "凭证号不能为空!",
            "凭证字不能为空!", "会计期间不能为空!"),
            save(null, BusinessDataServiceHelper.newDynamicObject("eafc_voucher")));

        DynamicObject stored = voucher("001", "2024-03-15", "12");
        assertEquals(Arrays.asList(), save(null, stored));
        OperateOption override = OperateOption.create();
        override.setVariableValue("importtype", "override");
        // The importtype override variable asks to update a stored voucher; status 12 (已移交 in the
        // message) refuses it.
        assertEquals(Arrays.asList("当前凭证号:001 状态为:已移交不允许更新"), save(override, stored));

        // The day differs (28th against 15th) but the month is the same, so the second 001 counts
        // as a duplicate; the message names org, book, month, word and number.
        assertEquals(Arrays.asList("相同组织:档案A,账簿类型:总账,期间:2024-03,凭证字:记,凭证号:001 对应的凭证不允许重复"),
            save(null, voucher("001", "2024-03-28", "4")));
    }

    @Test
    void duplicatesAreSoughtInTheMonthAndArchiveOrgAmongLiveVouchersAndOnlyLockedOnesBlockImports() throws Exception {
        DynamicObject first = voucher("001", "2024-03-01", "4");
        DynamicObject voided = voucher("002", "2024-03-10", "9");
        DynamicObject last = voucher("003", "2024-03-31", "5");
        // Three distinct numbers in one month raise no error when saved together.
        assertEquals(Arrays.asList(), save(null, first, voided, last));
        OperateOption overrideNew = OperateOption.create();
        overrideNew.setVariableValue("importtype", "overridenew");
        // overridenew is refused for status 4 (待归档 in the message) as well.
        assertEquals(Arrays.asList("当前凭证号:001 状态为:待归档不允许更新"), save(overrideNew, first));
        // The status 9 voucher may be overridden.
        assertEquals(Arrays.asList(), save(overrideNew, voided));

        // The 31st clashes with 001 of the 1st, so the search covers the whole month.
        assertEquals(1, save(null, voucher("001", "2024-03-31", "4")).size());
        assertEquals(1, save(null, voucher("003", "2024-03-01", "4")).size());
        // April is a different month, so the same number is accepted.
        assertEquals(Arrays.asList(), save(null, voucher("001", "2024-04-01", "4")));
        // 002 matches only the status 9 voucher, which the duplicate search does not count.
        assertEquals(Arrays.asList(), save(null, voucher("002", "2024-03-20", "4")));
        DynamicObject otherOrg = voucher("001", "2024-03-15", "4");
        // The org is set as a record here rather than an id; only the org differs from the stored
        // 001.
        otherOrg.set("eafc_arcorg", basedata("eafc_arc_org", "档案B"));
        assertEquals(Arrays.asList(), save(null, otherOrg));
    }

    @Test
    void saveFillsTheAccountDateAndAManualVouchersCreator() throws Exception {
        DynamicObject user = basedata("bos_user", "张三");
        DynamicObject byCreator = voucher("001", "2024-02-10", "4");
        byCreator.set("eafc_source_system", "手工");
        byCreator.set("creator", user);
        DynamicObject byUser = voucher("002", "2024-02-10", "4");
        byUser.set("eafc_source_system", "手工");
        byUser.set("eafc_account_date", day("2024-02-15"));
        byUser.set("eafc_create_date", day("2024-01-05"));
        DynamicObject imported = voucher("003", "2024-02-10", "4");
        imported.set("eafc_source_system", "接口");
        // RequestContext is one object for the process, so the user name is restored in finally to
        // keep other tests on the default user.
        RequestContext.get().setUserName("李四");
        try {
            assertEquals(Arrays.asList(), save(null, byCreator, byUser, imported));
        } finally {
            RequestContext.get().setUserName("管理员");
        }

        DynamicObject a = BusinessDataServiceHelper.loadSingle(byCreator.getPkValue(), "eafc_voucher");
        // With no account date given, the last day of the period's month is filled in: February
        // 2024 ends on the 29th.
        assertEquals(day("2024-02-29"), a.getDate("eafc_account_date"));
        // A manual voucher with a creator takes the creator's name.
        assertEquals("张三", a.getString("eafc_creater"));
        assertNotNull(a.getDate("eafc_create_date"));
        DynamicObject b = BusinessDataServiceHelper.loadSingle(byUser.getPkValue(), "eafc_voucher");
        assertEquals(day("2024-02-15"), b.getDate("eafc_account_date"));
        // Without a creator, the current user's name is used, and dates the caller gave are kept.
        assertEquals("李四", b.getString("eafc_creater"));
        assertEquals(day("2024-01-05"), b.getDate("eafc_create_date"));
        DynamicObject c = BusinessDataServiceHelper.loadSingle(imported.getPkValue(), "eafc_voucher");
        // A voucher whose source is not manual gets no creator name and no create date.
        assertTrue(c.getString("eafc_creater") == null || c.getString("eafc_creater").isEmpty());
        assertNull(c.getDate("eafc_create_date"));
    }
}
