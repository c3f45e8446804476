/*
 * Rejects saving a voucher when its required fields are empty, when an override import targets a
 * stored voucher in a blocking status, or when another voucher repeats its identifying fields.
 * validate sends each entity to checkSave, but only for the save operation. checkSave reports
 * every missing field and stops there, because the later queries read the organisation, book type
 * and business rows. Errors are added against the entity being checked, so one entity's failure
 * does not stop the others from being checked.
 */
package kd.eafc.base.operateplugin;

import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.base.EafcVoucherConstant;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;

public class VoucherValidator extends AbstractValidator {
    @Override
    public void validate() {
        String opKey = this.getOperateKey();
        // Any operation key other than save passes without checks.
        if ("save".equals(opKey)) {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for (ExtendedDataEntity voucherExtEntity : dataEntities) {
                this.checkSave(voucherExtEntity);
            }
        }
    }

    /**
     * 保存校验
     */
    private void checkSave(ExtendedDataEntity voucherExtEntity) {
        OperateOption option = this.getOption();
        DynamicObject billObj = voucherExtEntity.getDataEntity();
        Long voucherId = (Long) billObj.getPkValue();
        // isCheck gathers failures so that all missing-field messages are added in one pass before
        // the early return. A null from QueryUtil.getDynamicObjectOrId counts as a missing field.
        boolean isCheck = false;
        DynamicObject org = QueryUtil.getDynamicObjectOrId("eafc_arc_org", billObj.get("eafc_arcorg"));
        if (org == null) {
            this.addErrorMessage(voucherExtEntity, "请录入组织!");
            isCheck = true;
        }
        DynamicObject bookType = QueryUtil.getDynamicObjectOrId("eafc_book_type", billObj.get("eafc_book_type"));
        if (bookType == null) {
            this.addErrorMessage(voucherExtEntity, "请录入账簿类型!");
            isCheck = true;
        }
        DynamicObject business = QueryUtil.getDynamicObjectOrId("eafc_business_type", billObj.get("eafc_business"));
        if (business == null) {
            this.addErrorMessage(voucherExtEntity, "请录入三级门类!");
            isCheck = true;
        }
        Date period = billObj.getDate("eafc_period");
        if (period == null) {
            this.addErrorMessage(voucherExtEntity, "请录入属期!");
            isCheck = true;
        }
        String voucherNum = billObj.getString("eafc_vouchernum");
        if (StringUtil.isBlank(voucherNum)) {
            this.addErrorMessage(voucherExtEntity, "凭证号不能为空!");
            isCheck = true;
        }
        String voucherType = billObj.getString("eafc_voucher_type");
        if (StringUtil.isBlank(voucherType)) {
            this.addErrorMessage(voucherExtEntity, "凭证字不能为空!");
            isCheck = true;
        }
        String periodNew = billObj.getString("eafc_period_new");
        if (StringUtil.isBlank(periodNew)) {
            this.addErrorMessage(voucherExtEntity, "会计期间不能为空!");
            isCheck = true;
        }
        // The steps below call getPkValue on org, bookType and business and pass period on, so
        // they must not run while any of these is null.
        if (isCheck) {
            return;
        }
        // The import type comes from the operation option and defaults to an empty string, which
        // skips the override check.
        String importType = option.getVariableValue("importtype", "");
        QFilter filterArchiveData = new QFilter("id", "=", voucherId);
        filterArchiveData.and("eafc_data_stauts", "in",
                new String[]{EafcBaseBillConstant.DataStauts.VAR_4.getValue(),
                EafcBaseBillConstant.DataStauts.VAR_5.getValue(), EafcBaseBillConstant.DataStauts.VAR_12.getValue()});

        // For override imports, a stored voucher with this id whose status is one of the three
        // listed values blocks the save. Only the first matching row's status is named in the
        // message.
        if ("overridenew".equals(importType) || "override".equals(importType)) {
            DynamicObjectCollection query = QueryServiceHelper.query("eafc_voucher", "eafc_data_stauts", filterArchiveData.toArray());
            if (!query.isEmpty()) {
                DynamicObject dyObj = query.get(0);
                EafcBaseBillConstant.DataStauts enumByValue = EafcBaseBillConstant.DataStauts.getEnumByValue(dyObj.getString("eafc_data_stauts"));
                this.addErrorMessage(voucherExtEntity, String.format("当前凭证号:%s 状态为:%s不允许更新", voucherNum, enumByValue.getName()));
                return;
            }
        }
        Date[] startAndEndArr = VolumeUtil.getDateMonthStartAndEnd(period);
        //校验凭证号和凭证字重复校验
        QFilter filter1 = new QFilter("id", "!=", voucherId);
        // The duplicate key is organisation, book type, business, voucher number, voucher type and
        // eafc_period_new. It is limited to eafc_period between the two dates VolumeUtil returns
        // for this period. The id != voucherId clause keeps a re-save of the same voucher from
        // matching itself.
        filter1.and("eafc_arcorg", "=", org.getPkValue());
        filter1.and("eafc_book_type", "=", bookType.getPkValue());
        filter1.and("eafc_business", "=", business.getPkValue());
        filter1.and("eafc_vouchernum", "=", voucherNum);
        filter1.and("eafc_voucher_type", "=", voucherType);
        // Rows in status VAR_9 are left out of the duplicate search.
        filter1.and("eafc_data_stauts", "!=", EafcVoucherConstant.DataStauts.VAR_9.getValue());
        filter1.and("eafc_period", ">=", startAndEndArr[0]);
        filter1.and("eafc_period", "<=", startAndEndArr[1]);
        filter1.and("eafc_period_new", "=", periodNew);
        // Only existence is checked. For example, a second voucher with the same number and type
        // in the same organisation, book type, business and period gives one error that shows the
        // period as yyyy-MM.
        boolean exists = QueryServiceHelper.exists("eafc_voucher", filter1.toArray());
        if (exists) {
            this.addErrorMessage(voucherExtEntity, String.format("相同组织:%s,账簿类型:%s,期间:%s,凭证字:%s,凭证号:%s 对应的凭证不允许重复", org.getString("name"), bookType.getString("name"), DateUtils.format(period, "yyyy-MM"), voucherType, voucherNum));
        }

    }

}
