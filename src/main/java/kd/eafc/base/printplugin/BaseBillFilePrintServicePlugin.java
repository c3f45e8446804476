/*
 * Hooks into printing of offline archive and voucher files by overriding two
 * AbstractPrintServicePlugin callbacks, each of which first runs the base implementation.
 */
package kd.eafc.base.printplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.plugin.args.OutputElementArgs;

/**
 * 档案和凭证离线文件打印自定义插件
 */
public class BaseBillFilePrintServicePlugin extends AbstractPrintServicePlugin {

    @Override
    public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
        super.customPrintDataEntities(e);
        List<DynamicObject> dataEntities = e.getDataEntities();
        // get(0) requires at least one data entity; the first one is the bill header.
        DynamicObject dynamicObject = dataEntities.get(0);//单据头实体

    }

    @Override
    public void afterOutputElement(OutputElementArgs e) {
        super.afterOutputElement(e);
    }
}
