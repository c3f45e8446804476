/*
 * Prepares vouchers for saving. It registers VoucherValidator, and before the save transaction it
 * fills gaps on each voucher. An empty account date is taken from its period's month end. A
 * manually sourced voucher also gets an empty creator name and creation date filled in. Values
 * that are already present are never replaced.
 */
package kd.eafc.base.operateplugin;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;

import org.apache.commons.lang3.StringUtils;

public class VoucherOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        EafcUtil.addFields(e, billEntityType);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e)
    {
        super.onAddValidators(e);
        e.addValidator(new VoucherValidator());
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        String optKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // 保存
        if ("save".equals(optKey))
        {
            for(DynamicObject dataObj : dataEntities){
                Date accountDate = dataObj.getDate("eafc_account_date");
                Date period = dataObj.getDate("eafc_period");
                //凭证记账日期为空时，根据会计期间获取月末日期
                if(accountDate == null && period != null){
                    dataObj.set("eafc_account_date", DateUtils.getLastDateOfMonthZone(period));
                }
                //源系统类型为手工
                String sourceSystem = dataObj.getString("eafc_source_system");
                String voucherCreator = dataObj.getString("eafc_creater");
                // Besides the manual source system, the creator name must be empty. Other source
                // systems and existing creator names are left unchanged.
                if(StringUtils.isNotEmpty(sourceSystem) && "手工".equals(sourceSystem)
                        && StringUtils.isEmpty(voucherCreator)){
                    // The name comes from the creator reference when it is set, otherwise from the
                    // current request's user name.
                    DynamicObject creator = dataObj.getDynamicObject("creator");
                    if(creator != null){
                        dataObj.set("eafc_creater", creator.getString("name"));
                    }else{
                        dataObj.set("eafc_creater", RequestContext.get().getUserName());
                    }
                    // The creation date is filled only inside this manual branch, with the current
                    // time, and only when it is empty.
                    Date createDate = dataObj.getDate("eafc_create_date");
                    if(createDate ==  null){
                        dataObj.set("eafc_create_date", new Date());
                    }
                }
            }
        }

    }
}
