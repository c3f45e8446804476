/*
 * Save-time logic for category edit records. Inside the transaction, a business-type record with a
 * non-system business number gets a linked eafc_business_type record: one is created when none is
 * linked, otherwise the linked one is refreshed through setShareValue. A new id is written back so
 * the record is stored with its link. At the end of the transaction a record numbered PZ pushes
 * its aggregation level to the records of its related business types, and the BusinessTypeConfig
 * cache is rebuilt afterwards. CategoryEditValidator runs before all of this.
 */
package kd.eafc.base.operateplugin;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.util.EafcUtil;

public class CategoryEditOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        //添加字段
        EafcUtil.addFields(e, this.billEntityType);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        //添加保存处理类
        e.addValidator(new CategoryEditValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] billObjs = e.getDataEntities();
        // New linked business types must exist before the record itself is written, which is why
        // this work happens at the start of the transaction.
        if ("save".equals(operationKey)) {
            for (int i = 0; i < billObjs.length; i++) {
                DynamicObject billObj = billObjs[i];
                billObj.getString("eafc_category_code");
                String categoryType = billObj.getString("eafc_category_type");
                DynamicObject category = billObj.getDynamicObject("eafc_category");
                String busnum = billObj.getString("fpy_busnum");
                //已关联类别时取类别编码
                if (category != null) {
                    // The system-number check below therefore judges the linked record: fpy_busnum
                    // CUST1 with a linked category numbered FP is tested as FP.
                    busnum = category.getString("number");
                }
                //自定义分类创建或更新
                if (!EafcCollectConstant.isSysBusinessNum(busnum) && "eafc_business_type".equals(categoryType)) {
                    //新增
                    if (category == null) {
                        // Example: fpy_busnum CUST1, no linked category and a non-system number
                        // lead here, creating business type CUST1 and linking this record to it.
                        this.createCustomBusiness(billObj);
                    } else {
                        //更新
                        this.saveCustomBusiness(billObj);
                    }
                }
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] billObjs = e.getDataEntities();
        if ("save".equals(operationKey)) {
            for (int i = 0; i < billObjs.length; i++) {
                DynamicObject billObj = billObjs[i];
                String categoryType = billObj.getString("eafc_category_type");
                String aggregationLevelG = billObj.getString("eafc_aggregation_level_g");
                String busnum = billObj.getString("fpy_busnum");
                if ("eafc_business_type".equals(categoryType)) {
                    BusinessTypeConfig businessTypeConfig = new BusinessTypeConfig();
                    // Only a business-type record whose fpy_busnum is PZ propagates. The related
                    // ids come from BusinessTypeConfig and are parsed as longs, so a non-numeric
                    // id throws NumberFormatException.
                    if ("PZ".equals(busnum)) {
                        //同步关联分类的聚合层次
                        List<BusinessTypeDto> pzRelBusinessDto = businessTypeConfig.getPzRelBusinessDto();
                        List<Long> relBusIds = pzRelBusinessDto.stream().map(item -> Long.parseLong(item.getId())).collect(Collectors.toList());
                        // Loads only the id, level and paper mode of business-type category edit
                        // records whose linked category is among the related ids.
                        DynamicObject[] load = BusinessDataServiceHelper.load("eafc_category_edit","id,eafc_aggregation_level_g,eafc_paper_manage_mode", new QFilter("eafc_category_type", "=", "eafc_business_type")
                                .and("eafc_category", "in", relBusIds).toArray());
                        for (DynamicObject relBus : load) {
                            relBus.set("eafc_aggregation_level_g", aggregationLevelG);
                            // Example: saving PZ with level 2 sets level 2 and paper mode 2 on
                            // each related record; with level 1 only the level changes and each
                            // record keeps its paper mode.
                            if ("2".equals(aggregationLevelG)) {
                                //聚合层次为2时同步设置纸质管理模式
                                relBus.set("eafc_paper_manage_mode", "2");
                            }
                        }
                        // The related records are persisted within the same transaction as the PZ
                        // record.
                        SaveServiceHelper.update(load);
                    }
                }

            }
        }
    }

    /**
     * Creates an eafc_business_type numbered by fpy_busnum, with eafc_category_par as its parent
     * and fields filled by setShareValue, then stores its id in this record's eafc_category. If
     * that number already exists, KDBizException is thrown and the save stops instead of creating
     * a duplicate.
     */
    private void createCustomBusiness(DynamicObject billObj) {
        billObj.getString("eafc_category_code");
        String busNum = billObj.getString("fpy_busnum");
        DynamicObject[] load = BusinessDataServiceHelper.load("eafc_business_type", EafcUtil.getAllFieldSql("eafc_business_type", new String[0]), new QFilter("number", "=", busNum).toArray());
        DynamicObject businessObj = null;
        if (load == null || load.length == 0) {
            businessObj = BusinessDataServiceHelper.newDynamicObject("eafc_business_type");
            businessObj.set("number", busNum);
            businessObj.set("eafc_fcategory_code", busNum);
            businessObj.set("createtime", new Date());
            // New business types start in status C and enabled.
            businessObj.set("status", "C");
            businessObj.set("enable", "1");
            //设置父类别
            Long categoryId = billObj.getLong("eafc_category_par.id");
            businessObj.set("eafc_category", categoryId);
            setShareValue(billObj, businessObj);

            SaveServiceHelper.save(new DynamicObject[]{businessObj});

            // The id is read after the save so the value written back is the one the stored
            // business type carries.
            long businessId = businessObj.getLong("id");
            //设置新的分类
            billObj.set("eafc_category", businessId);

        } else {
            throw new KDBizException("自定义分类保存失败!");
        }

    }

    /**
     * Copies the description, retention, business type, form number, layout and template fields
     * from the category edit record onto the business type. Name and business name both take the
     * category description, while eafc_frecords_code and eafc_fis_system are fixed at 1 and 2.
     * Create and update both go through here, so a field added here reaches both paths.
     */
    private void setShareValue(DynamicObject billObj, DynamicObject businessObj) {

        String layoutPre = billObj.getString("fpy_layout_pre");

        String formNumber = billObj.getString("eafc_formnumber");

        String layoutFile = billObj.getString("fpy_layout_file");

        String layoutReport = billObj.getString("fpy_layout_report");

        String layoutCateview = billObj.getString("fpy_layout_cateview");

        String imTemplate = billObj.getString("fpy_im_template");

        String layoutVolume = billObj.getString("fpy_layout_volume");

        String categoryDescription = billObj.getString("eafc_category_description");

        String storagePeriod = billObj.getString("eafc_storage_period");

        billObj.getString("eafc_encrypt_type");

        Integer businessType = billObj.getInt("eafc_businesstype");

        billObj.getString("eafc_category_code");

        businessObj.set("name", categoryDescription);

        businessObj.set("eafc_businessname", categoryDescription);

        businessObj.set("eafc_businesstype", businessType);

        businessObj.set("eafc_storage_period", storagePeriod);

        businessObj.set("eafc_frecords_code", "1");

        businessObj.set("eafc_fis_system", "2");

        businessObj.set("fpy_layout_pre", layoutPre);

        businessObj.set("fpy_layout_file", layoutFile);

        businessObj.set("fpy_layout_report", layoutReport);

        businessObj.set("fpy_layout_cateview", layoutCateview);

        businessObj.set("fpy_im_template", imTemplate);

        businessObj.set("fpy_layout_volume", layoutVolume);

        businessObj.set("eafc_billid", formNumber);

        businessObj.set("modifytime", new Date());
    }

    /**
     * Reloads the linked business type by the record's eafc_category id, copies the shared fields
     * and saves it. If the id matches no record, KDBizException stops the save.
     */
    private void saveCustomBusiness(DynamicObject billObj) {
        long categoryId = billObj.getLong("eafc_category.id");
        DynamicObject[] load = BusinessDataServiceHelper.load("eafc_business_type", EafcUtil.getAllFieldSql("eafc_business_type", new String[0]), new QFilter("id", "=", categoryId).toArray());

        DynamicObject businessObj = null;

        if (load.length > 0) {
            businessObj = load[0];

            this.setShareValue(billObj, businessObj);

            SaveServiceHelper.save(new DynamicObject[]{businessObj});
        } else {
            throw new KDBizException("自定义分类保存失败!");
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String optKey = e.getOperationKey();
        e.getDataEntities();
        // The cache is refreshed only after a save, once the transaction and its PZ propagation
        // have finished.
        if ("save".equals(optKey)) {
            //保存时更新缓存对象
            BusinessTypeConfig.updateCache();
        }
    }
}
