/*
 * Generates the source of a Java constants class from an entity's metadata when the eafc_create
 * toolbar item is clicked. create reads the entity chosen in eafc_entity and builds a doc-comment
 * line and a constant line for each property. outputFile then writes these under the local project
 * path and app name entered on the form. The resulting file path, or a prompt or error text, is
 * shown in a message.
 */
package kd.eafc.base.formplugin;

import com.google.common.collect.Lists;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.eafc.common.util.FileUtils;

import org.apache.commons.lang3.StringUtils;

public class CreateConstantFormPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        // Routes the toolbar's clicks to itemClick, where only eafc_create does anything.
        this.addItemClickListeners("eafc_toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key){
            case "eafc_create":
                create();
                break;
            default:;
        }
    }

    /**
     * 执行创建
     */
    private void create() {
        // The selected base-data entity's number is used as the metadata key and, through
        // exchange, as the generated class name.
        DynamicObject entity = (DynamicObject) this.getModel().getValue("eafc_entity");
        String entityKey = entity.getString("number");
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(entityKey);
        DataEntityPropertyCollection properties = mainType.getProperties();
        List<String> lineList = Lists.newArrayList();
        for(IDataEntityProperty prop : properties){
            LocaleString keyName = prop.getDisplayName();
            String showName = "";
            // A property without a display name is labelled with its own name; otherwise its
            // Chinese display value is used.
            if(null == keyName){
                showName = prop.getName();
            }else{
                showName = keyName.getLocaleValue_zh_CN();
            }
            String line1 = "/** " + showName +" */";
            lineList.add(line1);
            // For a property named eafc_name this gives public static final String EAFC_NAME =
            // "eafc_name"; outputFile adds the tab and the semicolon when writing.
            String line2 = "public static final String " + prop.getName().toUpperCase() + " = \"" + prop.getName() +"\"";
            lineList.add(line2);
        }
       // outputFile returns either the written path or a prompt or error text, and both are shown
       // the same way.
       String path = outputFile(entityKey, lineList);
        this.getView().showMessage(path);
    }

    /**
     * 输出文件
     * @param entityId 实体ID
     * @param lineList
     */
    private String outputFile(String entityId, List<String> lineList) {
        StringBuilder savePath = new StringBuilder();
        String localPathHead = (String) this.getModel().getValue("eafc_localpath");
        if(StringUtils.isBlank(localPathHead)){
            return "请输入本地工程路径";
        }
        // Backslashes are turned into slashes and a trailing slash is ensured. With D:\work, app
        // base and entity eafc_name, the file becomes
        // D:/work/eafc-base/src/main/java/kd/eafc/base/common/constant/EafcName.java.
        if(localPathHead.contains("\\")){
            localPathHead = localPathHead.replace("\\", "/");
        }
        if(!localPathHead.endsWith("/")){
            localPathHead += "/";
        }
        String cloudName = "eafc";
        String appName = (String) this.getModel().getValue("eafc_appname");
        if(StringUtils.isBlank(appName)){
            return "请输入应用名";
        }
        String cloudAppName = cloudName+"-"+appName;
        savePath.append(localPathHead);
        savePath.append(cloudAppName);
        savePath.append("/src/main/java/kd/eafc/");
        savePath.append(appName);
        savePath.append("/common/constant/");
        String className = exchange(entityId);
        savePath.append(className);
        savePath.append(".java");
        String packageLine = "package kd.eafc."+appName+".common.constant;";
        String classLine = "public class " + className + " {";
        String url = savePath.toString();
        File file = FileUtils.createNewFile(url);
        try (BufferedWriter fw = Files.newBufferedWriter(file.toPath())) {
            // 若文件不存在，则自动创建
            if(!file.exists()){
                String pFilePath = file.getParent();
                File pFile = FileUtils.createNewFile(pFilePath);
                if(!pFile.exists()){
                    pFile.mkdirs();
                }
                file.createNewFile();
            }
            // Writes the package line, a blank line and the class header, then one tab-indented,
            // semicolon-terminated line per generated string, then the closing brace.
            fw.write(packageLine);
            fw.write("\n");
            fw.write("\n");
            fw.write(classLine);
            fw.write("\n");
            // 写入实体属性
            for(String line:lineList){
                fw.write("\t");
                fw.write(line);
                fw.write(";");
                fw.write("\n");
            }
            // 收尾
            fw.write("}");
        } catch (IOException e) {
            // On a write failure the error text is returned in place of the path and shown to the
            // user.
            e.printStackTrace();
            return "文件写入失败:" + e.getMessage();
        }
        return url;
    }

    /**
     * 将eafc_contribute_log_entity -> EafcContributeLogEntity
     * @param entityId
     * @return
     */
    private String exchange(String entityId){
        StringBuilder result = new StringBuilder();
        // split drops trailing empty parts, but a leading or doubled underscore leaves an empty
        // part, and substring(0,1) on it throws StringIndexOutOfBoundsException.
        String[] entityIdArr = entityId.split("_");
        for(String part : entityIdArr){
            // 将每个单词首字母大写
            String strStart = part.substring(0,1);
            result.append(strStart.toUpperCase());
            String strEnd = part.substring(1);
            result.append(strEnd);
        }
        return result.toString();
    }
}
