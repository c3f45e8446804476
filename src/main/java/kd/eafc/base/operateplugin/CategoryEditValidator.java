/*
 * Save validator for category edit records. checkSave rejects a record whose category code, or
 * whose fpy_busnum as a linked category number, is already used by another record of the same
 * category type. For a linked record it blocks changing the aggregation level once archived data
 * or volumes exist, unless the PARAMS_CATEGORY_MANAGER_CHECK_CLOSE setting is true. When
 * eafc_cata_show is off it refuses if archived data exists at the level named by the category
 * type. All checks only read stored data.
 */
package kd.eafc.base.operateplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.base.EafcCategoryEditConstant;
import kd.eafc.common.constant.base.EafcInvoiceConstant;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.StringUtil;

public class CategoryEditValidator extends AbstractValidator {

    @Override
    public void validate() {
        String opKey = this.getOperateKey();
        if ("save".equals(opKey)) {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for (ExtendedDataEntity entity : dataEntities) {
                checkSave(entity);
            }
        }
    }

    /**
     * The two duplicate checks return at the first hit, so a record reports at most one of them,
     * while the level checks below can add two errors together.
     */
    private void checkSave(ExtendedDataEntity entity) {
        //是否关闭聚合层次切换校验
        String isCategoryCheckCloseStr = ConfigHelper.getValue("PARAMS_CATEGORY_MANAGER_CHECK_CLOSE");
        this.getOption();
        DynamicObject billObj = entity.getDataEntity();
        String categoryType = billObj.getString("eafc_category_type");
        String categoryCode = billObj.getString("eafc_category_code");
        String tmpBusNum = billObj.getString("fpy_busnum");
        DynamicObject category = billObj.getDynamicObject("eafc_category");
        long billId = billObj.getLong("id");
        // Excluding the record's own id lets a record be saved again with its unchanged code and
        // number.
        QFilter qIsExist = new QFilter("id", "!=", billId).and(new QFilter("eafc_category_type", "=", categoryType))
                .and(new QFilter("eafc_category_code", "=", categoryCode));
        QFilter qIsExistBusNum = new QFilter("id", "!=", billId).and(new QFilter("eafc_category_type", "=", categoryType))
                .and(new QFilter("eafc_category.number", "=", tmpBusNum));
        boolean isExist = QueryServiceHelper.exists("eafc_category_edit", new QFilter[]{qIsExist});
        if (isExist) {
            this.addErrorMessage(entity, "不能存在相同的分类号!");
            return;
        }
        boolean isExistNum = QueryServiceHelper.exists("eafc_category_edit", new QFilter[]{qIsExistBusNum});
        if (isExistNum) {
            this.addErrorMessage(entity, "不能存在相同的分类!");
            return;
        }
        String aggregationLevel = billObj.getString("eafc_aggregation_level_g");
        // Reads the level as currently stored; a record not yet saved returns no row, so the
        // level-switch check is skipped for new records.
        DynamicObjectCollection currentAggrDyObjs = QueryServiceHelper.query("eafc_category_edit", "eafc_aggregation_level_g", new QFilter[]{
                new QFilter("id", "=", billId)
        });
        if (category != null) {
            Long categoryId = category.getLong("id");
            // The check is turned off only when the setting is exactly the string true; TRUE or 1
            // leave it on.
            if (!currentAggrDyObjs.isEmpty() && !Boolean.TRUE.toString().equals(isCategoryCheckCloseStr)) {
                DynamicObject aggrDyObj = currentAggrDyObjs.get(0);
                String oldAggrLevel = aggrDyObj.getString("eafc_aggregation_level_g");
                // A blank old or new level counts as no switch: old 1 to new 2 is checked, old 1
                // to blank is not.
                if (StringUtil.isNotBlank(oldAggrLevel) && StringUtil.isNotBlank(aggregationLevel) && !aggregationLevel.equals(oldAggrLevel)) {
                    //切换聚合层次时,校验是否已有归档数据或案卷
                    List<Object> gdBaseBill = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill", new QFilter("eafc_business", "=", categoryId)
                            .and("eafc_data_stauts", "=", EafcBaseBillConstant.DataStauts.VAR_5.getValue()).toArray(), null, 10);
                    // At most 10 keys are fetched, since all that matters is whether any archived
                    // bill of this business exists.
                    if (!gdBaseBill.isEmpty()) {
                        this.addErrorMessage(entity, "当前分类存在已归档的数据,不可切换聚合层次!");
                    }
                    // Volumes are checked only when leaving level VAR_1, and this error is added
                    // alongside the archived-data error without returning.
                    if (EafcCategoryEditConstant.AggregationLevelG.VAR_1.getValue().equals(oldAggrLevel)) {
                        List<Object> dyVolumes = QueryServiceHelper.queryPrimaryKeys("eafc_volume", new QFilter("eafc_eafc_business", "=", categoryId).toArray(), null, 10);
                        if (!dyVolumes.isEmpty()) {
                            this.addErrorMessage(entity, "当前分类存在案卷,不可切换聚合层次!");
                        }
                    }

                }
            }
            // Disabling checks depend on the category type, and each failure returns after its
            // error.
            if (!billObj.getBoolean("eafc_cata_show")) {
                //判断当前分类是否已存在归档数据
                if ("eafc_archive_type".equals(categoryType)) {
                    // For the archive type the query has no category condition, so any archived
                    // base bill blocks disabling.
                    if (QueryServiceHelper.exists("eafc_base_bill", new QFilter("eafc_data_stauts", "=", EafcBaseBillConstant.DataStauts.VAR_5.getValue()).toArray())) {
                        this.addErrorMessage(entity, "一级分类存在已归档的数据,不可禁用!");
                        return;
                    }
                } else if ("eafc_category".equals(categoryType)) {
                    DynamicObject busObj = QueryServiceHelper.queryOne("eafc_category", "name", new QFilter[]{
                            new QFilter("id", "=", categoryId)
                    });
                    if (busObj == null) {
                        this.addErrorMessage(entity, "当前分类在二级类别不存在!");
                        return;
                    }
                    // Second-level categories are matched through each bill's business type and
                    // its eafc_category, since bills reference the business type.
                    if (QueryServiceHelper.exists("eafc_base_bill", new QFilter("eafc_data_stauts", "=", EafcBaseBillConstant.DataStauts.VAR_5.getValue())
                            .and("eafc_business.eafc_category", "=", categoryId).toArray())) {
                        this.addErrorMessage(entity, busObj.getString("name") + "二级分类存在已归档的数据,不可禁用!");
                        return;
                    }

                } else if ("eafc_business_type".equals(categoryType)) {
                    DynamicObject busObj = QueryServiceHelper.queryOne("eafc_business_type", "name,number", new QFilter[]{
                            new QFilter("id", "=", categoryId)
                    });
                    if (busObj == null) {
                        this.addErrorMessage(entity, "当前分类在三级类别不存在!");
                        return;
                    }
                    String busNum = busObj.getString("number");
                    // Business type FP is checked against archived invoices with no category
                    // condition; every other number is checked against archived base bills of this
                    // business type.
                    if ("FP".equals(busNum)) {
                        if (QueryServiceHelper.exists("eafc_invoice", new QFilter("eafc_data_stauts", "=", EafcInvoiceConstant.DataStauts.VAR_5.getValue()).toArray())) {
                            this.addErrorMessage(entity, busObj.getString("name") + "分类存在已归档的数据,不可禁用!");
                            return;
                        }
                    } else {
                        if (QueryServiceHelper.exists("eafc_base_bill", new QFilter("eafc_data_stauts", "=", EafcBaseBillConstant.DataStauts.VAR_5.getValue())
                                .and("eafc_business", "=", categoryId).toArray())) {
                            this.addErrorMessage(entity, busObj.getString("name") + "分类存在已归档的数据,不可禁用!");
                            return;
                        }
                    }
                }
            }
        }
    }
}
