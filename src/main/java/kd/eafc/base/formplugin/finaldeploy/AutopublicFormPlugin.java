/*
 * Generates Java source for an entity from the values on this form and shows it in the eafc_source
 * field. A click on eafc_constant or eafc_entityclass in the eafc_toolbarap toolbar builds a fresh
 * AutopublicUtils through create(), runs one init step on it, and writes the resulting text to
 * eafc_source. Any other item key does nothing.
 */
package kd.eafc.base.formplugin.finaldeploy;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 代码生成: 生成实体的常量类或实体类, 并显示在 eafc_source 中
 */
public class AutopublicFormPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        // Without this registration, itemClick is never called for this toolbar's items.
        this.addItemClickListeners("eafc_toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        try {
            switch (key){
                case "eafc_constant":
                    // The generator is built anew on each click, so edits made to the form since
                    // the last click are used.
                    AutopublicUtils constant = create();
                    constant.initEntityConstantJavaFile();
                    this.getModel().setValue("eafc_source", constant.getOutputEntityConstantJavaFile().toString());
                    break;
                case "eafc_entityclass":
                    AutopublicUtils entity = create();
                    entity.initEntityRelJavaFile();
                    this.getModel().setValue("eafc_source", entity.getOutputEntityConstantJavaFile().toString());
                    break;
                default:;
            }
        } catch (Exception e) {
            // Any failure reaches the user as a business exception carrying only the original
            // message, including one thrown inside create(), such as an empty eafc_entity or
            // malformed eafc_extobj JSON.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 按表单的值创建生成器
     */
    private AutopublicUtils create() {
        DynamicObject entity = (DynamicObject) this.getModel().getValue("eafc_entity");
        String extObj = (String) this.getModel().getValue("eafc_extobj");
        return new AutopublicUtils((String) this.getModel().getValue("eafc_ftproot"),
                (String) this.getModel().getValue("eafc_infoname"), entity.getString("number"),
                (Boolean) this.getModel().getValue("eafc_isdetailname"), (String) this.getModel().getValue("eafc_author"),
                null, StringUtils.isBlank(extObj) ? null : JSONArray.parseArray(extObj));
    }
}
