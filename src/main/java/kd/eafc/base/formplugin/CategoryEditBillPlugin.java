/*
 * Edits one node of a category tree, showing or hiding fields according to the node's category
 * type and its parent categories. A new record is preset from the form's open parameters: parent
 * category, scheme and parent node. When the form binds, the view hides or disables fields, and an
 * existing business-type node copies integration-platform layout fields from its business-type
 * record. Property changes link dependent fields and reject cycles that are too short for the
 * parent category. After a successful save, the saved primary keys go back to the calling view and
 * the form closes.
 */
package kd.eafc.base.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * @description: 分类树编辑页面，根据二级分类的不同配置不同的字段显示与隐藏
 */
public class CategoryEditBillPlugin extends AbstractBillPlugIn {

    public static final String PARAMS_ENTRY_PK = "PARAMS_PK";
    public static final String PARAMS_SCHEME_PK = "PARAMS_SCHEME_PK";
    // 一级分类需要隐藏的字段
    private static final List<String> FIRST_LEVEL_HIDE = Arrays.asList("eafc_isseparate", "eafc_storage_period", "eafc_encrypt_type",
            "eafc_catalogue", "eafc_cycle", "eafc_cata_show", "eafc_flexpanelap_aggr", "eafc_flexpanelap_paper", "eafc_flexpanelap_cusbus");

    // 二级分类需要隐藏的字段
    private static final List<String> SECOND_LEVEL_HIDE = Arrays.asList("eafc_isseparate", "eafc_storage_period", "eafc_encrypt_type",
            "eafc_catalogue", "eafc_cycle", "eafc_flexpanelap_aggr", "eafc_flexpanelap_paper", "eafc_flexpanelap_cusbus");

    // 三级分类为凭证时需要隐藏的字段
    private static final List<String> THIRD_LEVEL_PZ_HIDE = new ArrayList<>();

    // 凭证下级分类需要隐藏的字段
    private static final List<String> THIRD_LEVEL_PZ_CHILD_HIDE = Arrays.asList("eafc_storage_period", "eafc_encrypt_type",
            "eafc_catalogue", "eafc_cycle");


    /**
     * Presets a new node from the open parameters: parentCateTypeId names the second-level
     * category, parentBillId the scheme, and parentEntryId the parent tree entry.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //初始化新建数据
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Long parentCateTypeId = PageUtils.getParamLongVal(showParameter, "parentCateTypeId");
        Long parentBillId = PageUtils.getParamLongVal(showParameter, "parentBillId");
        Long parentEntryId = PageUtils.getParamLongVal(showParameter, "parentEntryId");
        //未选择二级分类时提示并返回
        if (parentCateTypeId == 0L) {
            this.getView().showTipNotification("请选择二级分类");
            return;
        }
        //获取到当前添加的二级分类数据
        DynamicObject[] load = BusinessDataServiceHelper.load("eafc_category", "id,name,number", new QFilter("id", "=", parentCateTypeId).toArray());
        getModel().getDataEntity();
        //查询出来之后进行赋值
        getModel().setValue("eafc_par_category_level", "eafc_category");
        // The code takes load[0] without checking it, so the id must match an existing
        // eafc_category record; an empty result throws an index exception.
        getModel().setValue("eafc_category_par", load[0]);
        // Every node created here is a business type whose parent level is eafc_category.
        getModel().setValue("eafc_category_type", "eafc_business_type");
        //设置关联方案和父节点ID
        getModel().setValue("eafc_billid", parentBillId);
        getModel().setValue("eafc_pid", parentEntryId);
    }

   
    /**
     * Visibility depends on eafc_category_type. An eafc_category node hides SECOND_LEVEL_HIDE, an
     * eafc_archive_type node hides FIRST_LEVEL_HIDE, and an eafc_business_type node uses the PZ
     * rules below.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter fp = this.getView().getFormShowParameter();
        Object isLook = fp.getCustomParam("isLook");
        //查看模式下隐藏确定按钮
        if (isLook != null && (Boolean) isLook) {
            this.getView().setVisible(false, new String[]{"eafc_btnok"});
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();
        long billId = dataEntity.getLong("id");
        //如果是新建数据
        if (billId == 0) {
            return;
        }
        //分类类型
       String categoryType = (String) getModel().getValue("eafc_category_type");
        if (categoryType == null) {
           return;
        }
        //获取到上一级分类数据
        DynamicObject category = (DynamicObject) this.getModel().getValue("eafc_category");
        String categoryNum = null;
        if (category != null) {
            categoryNum = category.getString("number");
        }
        //根据参数不同，进行不同隐藏
        if ("eafc_category".equals(categoryType)) {
            this.getView().setVisible(false, SECOND_LEVEL_HIDE.toArray(new String[0]));
        } else if ("eafc_business_type".equals(categoryType)) {
            // categoryId stays 0 when there is no parent category, and that skips the fallback
            // query below.
            Long categoryId = 0L;
            if (category != null) {
                categoryId = (Long) ((DynamicObject) this.getModel().getValue("eafc_category")).get("id");
            }

            //查询二级分类的编号
            DynamicObject categoryPar = (DynamicObject) this.getModel().getValue("eafc_category_par");
            // When eafc_category_par is empty, the second-level category is found by querying
            // eafc_business_type with the parent's id and loading the eafc_category that row
            // points to.
            if (categoryPar == null && categoryId != 0) {
                DynamicObjectCollection query = QueryServiceHelper.query("eafc_business_type", "number,eafc_category.id", new QFilter("id", "=", categoryId).toArray());
                if (!query.isEmpty()) {
                    categoryPar =QueryUtil.getDynamicObjectOrId("eafc_category",query.get(0).getLong("eafc_category.id"));
                }
            }
            // With no second-level category the form cannot be configured, so a business exception
            // stops it from opening.
            if (categoryPar == null) {
                throw new KDBizException("二级分类为空,无法进入配置");
            } else {
                // Example: under second-level PZ, a parent numbered DY hides
                // THIRD_LEVEL_PZ_CHILD_HIDE and disables the aggregation panel but keeps
                // eafc_isseparate visible. Any other parent under PZ also hides eafc_isseparate. A
                // parent numbered PZ itself, or any non-PZ second level, only hides
                // eafc_isseparate.
                if ("PZ".equals(categoryPar.getString("number")) && !"PZ".equals(categoryNum)) {
                    this.getView().setVisible(false, THIRD_LEVEL_PZ_CHILD_HIDE.toArray(new String[0]));
                    //字段不隐藏，禁用控件，但是能看到
                    this.getView().setEnable(false, new String[]{"eafc_flexpanelap_aggr"});
                    if(!"DY".equals(categoryNum)){
                        this.getView().setVisible(false, new String[]{"eafc_isseparate"});
                    }
                } else {
                    this.getView().setVisible(false, new String[]{"eafc_isseparate"});
                }
                //判断如果是系统业务监督编码，隐藏系统业务监督配置项
                if(EafcCollectConstant.getSysBusinessNum().contains(categoryNum)){
                    this.getView().setVisible(false, new String[]{"eafc_flexpanelap_cusbus"});
                }
            }
        } else{
            if ("eafc_archive_type".equals(categoryType)) {
                this.getView().setVisible(false, FIRST_LEVEL_HIDE.toArray(new String[0]));
            }
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turning off the change check lets the form close without asking about unsaved edits.
        e.setCheckDataChange(false);
    }

    /**
     * Fills the parent category for forms opened outside the manager, then loads
     * integration-platform fields for existing business-type nodes and defaults the template where
     * it is missing.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        DynamicObject dataEntity = this.getModel().getDataEntity();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Long parentCateTypeId = PageUtils.getParamLongVal(showParameter, "parentCateTypeId");
        String parentCateType = (String)showParameter.getCustomParam("parentCateType");
        String isManagerAdd = (String)showParameter.getCustomParam("isManagerAdd");

        //不是档案类型中新增数据并且二级分类不为空
        if(!Boolean.TRUE.toString().equals(isManagerAdd) && StringUtils.isNotBlank(parentCateType)){
            //获取当前二级分类信息
            DynamicObject[] load = BusinessDataServiceHelper.load(parentCateType, "id,name,number", new QFilter("id", "=", parentCateTypeId).toArray());
            //获取到数据进行赋值
            getModel().setValue("eafc_par_category_level", parentCateType);
            // load[0] assumes the parentCateTypeId row exists in the parentCateType entity.
            getModel().setValue("eafc_category_par", load[0]);
        }

        long billId = dataEntity.getLong("id");
        dataEntity.getLong("eafc_pid");
        //如果是新建数据
        if (billId == 0) {
            //新增数据给集成平台字段赋初值
            getModel().setValue("fpy_im_template", "customBill.ftl");
            return;
        }else{
            //不是新增数据，处理集成平台格式
            //获取分类类型
            String categoryType = (String) getModel().getValue("eafc_category_type");
            // The query looks up eafc_business_type by the parent category's id, and query.get(0)
            // needs that row to exist.
            if ("eafc_business_type".equals(categoryType) && this.getModel().getValue("eafc_category") != null) {
                //获取到二级分类ID
                Long categoryId = (Long) ((DynamicObject) this.getModel().getValue("eafc_category")).get("id");
                //查询二级分类下，右侧集成平台数据字段
                DynamicObjectCollection query = QueryServiceHelper.query("eafc_business_type", "number,eafc_billid,fpy_layout_pre,fpy_layout_file,fpy_layout_report,fpy_layout_cateview,fpy_im_template,fpy_layout_volume,eafc_businesstype", new QFilter("id", "=", categoryId).toArray());
                DynamicObject firstRow = query.get(0);
                getModel().setValue("eafc_formnumber", firstRow.getString("eafc_billid"));
                getModel().setValue("fpy_layout_pre", firstRow.getString("fpy_layout_pre"));
                getModel().setValue("fpy_layout_file", firstRow.getString("fpy_layout_file"));
                getModel().setValue("fpy_layout_report", firstRow.getString("fpy_layout_report"));
                getModel().setValue("fpy_layout_cateview", firstRow.getString("fpy_layout_cateview"));
                getModel().setValue("fpy_im_template", firstRow.getString("fpy_im_template"));
                getModel().setValue("fpy_layout_volume", firstRow.getString("fpy_layout_volume"));
                // eafc_businesstype is copied as an int, and fpy_busnum takes the business-type
                // number.
                getModel().setValue("eafc_businesstype", firstRow.getInt("eafc_businesstype"));
                getModel().setValue("fpy_busnum", firstRow.getString("number"));
            }

            DynamicObject category = (DynamicObject) this.getModel().getValue("eafc_category");
            // The template is read after the copy above, so the check below sees the copied value.
            String imTemplate = (String) getModel().getValue("fpy_im_template");
            // A node without a parent category always gets customBill.ftl, even if it has a
            // template already.
            if(category == null){
                getModel().setValue("fpy_im_template", "customBill.ftl");
            }else{
                // Only business-type nodes whose parent number is not a system business number get
                // the blank-template default. The form is then changed, which is why the tip asks
                // the user to save.
                if (!EafcCollectConstant.isSysBusinessNum(category.getString("number")) && "eafc_business_type".equals(categoryType)) {
                    //如果是业务类分类，并且业务监督编码为非系统规定编码，集成平台模板为空，提示手动输入
                    if(StringUtil.isBlank(imTemplate)){
                        this.getView().showTipNotification("集成平台模板值为空,自动录入默认值,请手动保存更新");
                        getModel().setValue("fpy_im_template", "customBill.ftl");
                    }
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        //当前变更字段的属性
        IDataEntityProperty property = e.getProperty();
        //获取发生变更的数据，取第一条
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change row is examined.
        ChangeData changeData = changeSet[0];
        //如果新字段的值和原来的值一致，不进行处理
        if(ObjectUtils.equals(changeData.getNewValue(), changeData.getOldValue())){
            return;
        }
        String propertyKey = property.getName();
        //如果点击经营管理字段，那经营管理的值联动
        if("eafc_is_manager_show".equals(propertyKey)) {
            // A checked box stores "1" in eafc_is_manager and an unchecked one stores "2".
            Boolean newValue = (Boolean) changeData.getNewValue();
            getModel().setValue("eafc_is_manager", newValue ? "1" : "2");
        }
        //汇编级别变化事件
        else if("eafc_aggregation_level_g".equals(propertyKey)) {
            Object newValue = changeData.getNewValue();
            // Aggregation level "2" forces paper management mode "2"; other levels leave the mode
            // unchanged.
            if("2".equals(newValue)){
                getModel().setValue("eafc_paper_manage_mode","2");
            }
        }
        //周期不能小于分类期限
        else if("eafc_cycle".equals(propertyKey)){
            String cycle = (String)changeData.getNewValue();
            String categoryType = (String) getModel().getValue("eafc_category_type");
            //分类上级信息
            DynamicObject category = (DynamicObject) this.getModel().getValue("eafc_category");
            if(category != null){
                String categoryNumber = category.getString("number");
                // The cycle is only checked for business-type nodes with a parent category;
                // Integer.parseInt needs the cycle value to be numeric text.
                if ("eafc_business_type".equals(categoryType) && StringUtils.isNotBlank(cycle)) {
                    boolean isLow = false;
                    // The cycle rule depends on the parent number. JB needs at least 2, BNB at
                    // least 3, NB at least 4, and other numbers accept any value. For example,
                    // choosing 2 under NB is rejected. An empty cycle is not checked.
                    int cycleInteger = Integer.parseInt(cycle);
                    switch(categoryNumber){
                        case "JB":
                            isLow = cycleInteger < 2;
                            break;
                        case "BNB":
                            isLow = cycleInteger < 3;
                            break;
                        case "NB":
                            isLow = cycleInteger < 4;
                            break;
                        default:
                            break;
                    }
                    if(isLow){
                        this.getView().showTipNotification("不允许选择比原分类期属更小的周期");
                        // Restoring the old value calls setValue, which raises propertyChanged
                        // again with the restored cycle.
                        getModel().setValue("eafc_cycle",changeData.getOldValue());
                    }
                }
            }
        }
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    /**
     * On save, this looks up the scheme named by eafc_billid and collects the parent ids of the
     * current entry. Nothing here cancels the save.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate opt = (FormOperate) args.getSource();
        String operateKey = opt.getOperateKey();
        if("save".equals(operateKey)){
            DynamicObject dataEntity = getModel().getDataEntity();
            CategoryManagerHelper managerHelper = new CategoryManagerHelper(null,null);
            //获取关联的分类方案
            CategoryScheme categoryScheme = managerHelper.getSchemeById(dataEntity.getLong("eafc_billid"));
            ((Boolean) this.getModel().getValue("eafc_is_manager_show")).booleanValue();
            // The primary key is cast to Long, so the entity's key must be a Long.
            Long entryId = (Long)dataEntity.getPkValue();
            DynamicObjectCollection collection = categoryScheme.getDynamicObjectCollection();
            //获取所有上级数据ID
            CategoryScheme.getParentIdList(collection, entryId);
        }
    }

    /**
     * A failed save leaves the form open; a successful one sends the saved primary keys to the
     * parent view before closing.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String optKey = args.getOperateKey();
        if("save".equals(optKey)){
            OperationResult operationResult = args.getOperationResult();
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if(operationResult.isSuccess()){
                this.getView().returnDataToParent(successPkIds);
                this.getView().close();
            }
        }
    }
}
