/*
 * Drives the code-generation form end to end and checks the Java source it produces. Each test
 * stores an entity-object record naming the sample entity, opens the form through FormView, fills
 * its fields, clicks one item and splits the generated text into lines. One test checks the
 * constant class, with per-level constant prefixes, the ALLPROPERTY and HEADPROPERTY key lists and
 * the enum built from the combo. The other checks the entity class and the JSON annotations it
 * takes from a JSON list of labels. The database is emptied before each test, so each generate
 * call relies only on the record it saves itself.
 */
package kd.eafc.base.formplugin.finaldeploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormView;

/**
 * Runs the form eafc_autopublic on the test entity eafc_codegen_sample (src/test/resources/metadata):
 * entry, sub-entry and the level below it sharing a field key, a combo, and "eafc_qty" beside "qty".
 */
class AutopublicFormPluginTest {
    /**
     * Empties the shared test database before each test, so records saved by earlier generate
     * calls do not leak between tests.
     */
    @BeforeEach
    void clean() {
        kd.bos.standin.Database.clear();
    }

    /** Opens the form, enters the values, clicks the item and returns the lines of the source shown. */
    private static List<String> generate(String item, boolean detailName, String author, String extObj) {
        // The entity record is saved before its pk value goes into eafc_entity, so the form can
        // resolve that value to a stored record.
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("eafc_entity_object");
        entity.set("number", "eafc_codegen_sample");
        SaveServiceHelper.save(new DynamicObject[] {entity});
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eafc_autopublic");
        FormView view = FormView.open(parameter);
        // eafc_entity takes the record's pk, not its number. The root "kd.eafc.demo" becomes the
        // package line, and "codegenSample" becomes the class names CodegenSampleConstant and
        // CodegenSampleEntity.
        view.getModel().setValue("eafc_entity", entity.getPkValue());
        view.getModel().setValue("eafc_ftproot", "kd.eafc.demo");
        view.getModel().setValue("eafc_infoname", "codegenSample");
        // With true, entry fields take their names from the entity list's columns. With false, a
        // field without a name shows "Name:null" in its type comment, as the second half of the
        // first test expects.
        view.getModel().setValue("eafc_isdetailname", detailName);
        view.getModel().setValue("eafc_author", author);
        view.getModel().setValue("eafc_extobj", extObj);
        // The click runs the generation and writes the whole source as one String into
        // eafc_source, which is read back below.
        view.click(item);
        return Arrays.asList(((String) view.getModel().getValue("eafc_source")).split("\n", -1));
    }

    @Test
    void buildsTheConstantClassPerLevelWithItsEnums() throws Exception {
        // The author passed is a single blank, and the expected @Author line is the romanized form
        // of the user name set here. So a blank author falls back to the current user's name. The
        // original name is put back afterwards for later code in the same context.
        String userName = RequestContext.get().getUserName();
        RequestContext.get().setUserName("张三");
        List<String> lines = generate("eafc_constant", true, " ", "");
        RequestContext.get().setUserName(userName);

        // Each expected line only has to appear somewhere in the output; their order is not
        // checked.
        for (String line : new String[] {
            "package kd.eafc.demo;",
            " * Module           : 电子档案云--档案基础模块--生成样例单据",
            " * @Author           : zhangsan",
            "public class CodegenSampleConstant {",
            "\tpublic final static String FORMBILLID = \"eafc_codegen_sample\";",
            "\tpublic final static DynamicObjectType DT = EntityMetadataCache.getDataEntityType(\"eafc_codegen_sample\");",
            "\tpublic final static String ID = \"id\";",
            "\tpublic final static String TABLE_NAME = \"tk_eafc_codegen_sample\";",
            // the prefix goes, unless two keys of the level would then meet
            "\tpublic final static String BILLNO = \"eafc_billno\";",
            "\tpublic final static String EAFC_QTY = \"eafc_qty\";",
            "\tpublic final static String QTY = \"qty\";",
            "\tpublic final static String ENTRYENTITYID_EAFC_ENTRY = \"eafc_entry\";",
            "\t* Type:java.math.BigDecimal,Name:金额",
            "\tpublic final static String ENTRY_AMOUNT = \"eafc_amount\";",
            "\tpublic final static String SUBENTRYENTITYID_EAFC_SUB = \"eafc_sub\";",
            "\tpublic final static String SUB_NOTE = \"eafc_note\";",
            "\tpublic final static String GSENTRYENTITYID_EAFC_GS = \"eafc_gs\";",
            "\tpublic final static String GS_NOTE = \"eafc_note\";",
            "\tpublic final static String ALLPROPERTY = \"id,eafc_qty,qty,eafc_billno,eafc_paid,eafc_status,"
                + "eafc_entry.id,eafc_entry.eafc_amount,eafc_entry.eafc_memo,eafc_entry.eafc_sub.id,eafc_entry.eafc_sub.eafc_note\";",
            "\tpublic final static String HEADPROPERTY = \"id,eafc_qty,qty,eafc_billno,eafc_paid,eafc_status\";",
            "\t * Module           : 状态枚举",
            "\tpublic enum Status{",
            "\t\tVAR_A(\"暂存\",\"A\"),",
            "\t\tVAR_B(\"已提交\",\"B\");",
            "\t\tpublic static Status getEnumByValue(String value) {"}) {
            // The expected line doubles as the failure message, so a failure names the missing
            // line.
            assertTrue(lines.contains(line), line);
        }
        // The source must end with the enum's closing brace and then the class's own closing
        // brace.
        assertEquals(Arrays.asList("\t}", "}"), lines.subList(lines.size() - 2, lines.size()));
        // each entry level takes its own prefix, so the two "eafc_note" constants differ
        assertEquals(1, lines.stream().filter(line -> line.contains(" SUB_NOTE = ")).count());
        // without the list's column names, an entry field without a name still gets its constant
        lines = generate("eafc_constant", false, " ", "");
        // The constant is looked up two lines below its type/name comment line, which pairs the
        // nameless "eafc_memo" field with its ENTRY_MEMO constant.
        assertEquals("\tpublic final static String ENTRY_MEMO = \"eafc_memo\";",
            lines.get(lines.indexOf("\t* Type:String,Name:null") + 2));
    }

    @Test
    void buildsTheEntityClassWithJsonPropertiesFromTheExtensionLabels() throws Exception {
        // A label with a data type of "Y/N" must yield a Boolean property annotated with format =
        // "Y/N". The BillNo label has no data type at all.
        String ext = "[{\"中文标准标签\": \"数量\", \"元素名称\": \"Qty\", \"数据类型\": \"X\"},"
            + "{\"中文标准标签\": \"是否已付款\", \"元素名称\": \"Paid\", \"数据类型\": \"Y/N\"},"
            + "{\"中文标准标签\": \"单据编号\", \"元素名称\": \"BillNo\"}]";
        // Column names are off here, and "li" is used as the author as given.
        List<String> lines = generate("eafc_entityclass", false, "li", ext);
        // Qty is matched to its label exactly. Paid uses the first label that contains the name,
        // and its type comes from the field's Java type, so BigDecimal becomes BigDecimal_Type.
        // Entry fields such as Amount only get @DataEntityProperty.
        for (String line : new String[] {
            " * @Author           : li",
            "@DataEntity(\"eafc_codegen_sample\")",
            "public class CodegenSampleEntity extends BaseInvEntity {",
            // exact label match
            "\t@JsonDataProperty(value = \"Qty\" ,type = TypeEnum.BigDecimal_Type)",
            "\tpublic BigDecimal EafcQty;",
            "\tpublic BigDecimal Qty;",
            // the first label that contains the name, when none equals it
            "\t* json_中文标准标签:是否已付款",
            "\t@JsonDataProperty(value = \"Paid\" ,type = TypeEnum.Boolean_Type,format = \"Y/N\")",
            "\tpublic Boolean Paid;",
            "\t@DataEntityProperty(\"eafc_amount\")",
            "\tpublic BigDecimal Amount;"}) {
            assertTrue(lines.contains(line), line);
        }
        // "旧数量" matches no label, and a label without a data type gives no @JsonDataProperty
        assertEquals("\tpublic BigDecimal Qty;", lines.get(lines.indexOf("\t@DataEntityProperty(\"qty\")") + 1));
        // The line right after each annotation is the field itself, so no @JsonDataProperty sits
        // between them. Billno comes from the key without its prefix, with only its first letter
        // capitalized, and not from the label's "BillNo".
        assertEquals("\tpublic String Billno;", lines.get(lines.indexOf("\t@DataEntityProperty(\"eafc_billno\")") + 1));
    }
}
