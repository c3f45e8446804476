/*
 * Checks the form that generates constant classes: for a chosen entity it writes a Java class
 * under a local project path, with one String constant for each property of the entity. openWith
 * stores an eafc_entity_object record, fills in the entity, path and app name fields, and clicks
 * eafc_create. The tests then read the messages the form showed and the files written under a
 * JUnit temporary directory.
 */
package kd.eafc.base.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormView;

class CreateConstantFormPluginTest {
    @TempDir
    Path dir;

    @BeforeEach
    void clean() {
        kd.bos.standin.Database.clear();
    }

    /**
     * Each call saves an eafc_book_type entity record, so the generated class is always
     * EafcBookType with the id, number and name properties.
     */
    private FormView openWith(String localPath, String appName) {
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("eafc_entity_object");
        entity.set("number", "eafc_book_type");
        entity.set("name", "账簿类型");
        SaveServiceHelper.save(new DynamicObject[] {entity});
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eafc_create_constant");
        FormView view = FormView.open(parameter);
        view.getModel().setValue("eafc_entity", entity.getPkValue());
        view.getModel().setValue("eafc_localpath", localPath);
        view.getModel().setValue("eafc_appname", appName);
        view.click("eafc_create");
        return view;
    }

    @Test
    void writesOneConstantPerPropertyOfTheChosenEntity() throws Exception {
        // a Windows-style path with a trailing separator works too
        FormView view = openWith(dir.toString().replace('/', '\\') + "\\", "base");

        // With app name base the class lands under
        // eafc-base/src/main/java/kd/eafc/base/common/constant, and the form's only message is
        // that full file path.
        Path file = dir.resolve("eafc-base/src/main/java/kd/eafc/base/common/constant/EafcBookType.java");
        assertEquals(Arrays.asList(file.toString()), view.getMessages());
        List<String> lines = Files.readAllLines(file);
        assertEquals("package kd.eafc.base.common.constant;", lines.get(0));
        assertEquals("public class EafcBookType {", lines.get(2));
        // From index 3 on, each property gets a doc comment line holding its name, then a constant
        // named by the upper-cased key; the closing brace ends the file.
        assertEquals(Arrays.asList("\t/** ID */;", "\tpublic static final String ID = \"id\";",
            "\t/** 编码 */;", "\tpublic static final String NUMBER = \"number\";",
            "\t/** 名称 */;", "\tpublic static final String NAME = \"name\";", "}"), lines.subList(3, lines.size()));
    }

    @Test
    void asksForTheLocalPathAndTheAppName() throws Exception {
        // A path that is a single space and an empty app name each stop the run with one message.
        // The empty-directory check confirms that no file was written.
        assertEquals(Arrays.asList("请输入本地工程路径"), openWith(" ", "base").getMessages());
        assertEquals(Arrays.asList("请输入应用名"), openWith(dir.toString(), "").getMessages());
        try (Stream<Path> files = Files.list(dir)) {
            assertFalse(files.findAny().isPresent());
        }
    }
}
