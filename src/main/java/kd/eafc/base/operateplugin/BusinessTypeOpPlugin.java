/*
 * Operation hooks for saving business type records. The fields from EafcUtil.addFields are loaded,
 * and BusinessTypeValidator runs first. For the save key only, each saved record is then compared
 * inside the transaction with every eafc_category_manager record and its tree entries. After the
 * transaction the shared BusinessTypeConfig cache is rebuilt, and no state is kept between hooks.
 */
package kd.eafc.base.operateplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;

public class BusinessTypeOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        //添加字段
        EafcUtil.addFields(e, this.billEntityType);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new BusinessTypeValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String optKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Any other operation key leaves the records untouched here.
        if ("save".equals(optKey)) {
            saveUpdateBill(dataEntities);
        }
    }

    /**
     * For each saved business type, loads all category managers with their tree entries. It
     * gathers, into a list that starts empty for every record, the managers that do not yet
     * reference this business id but hold an entry for the record's own category.
     */
    private void saveUpdateBill(DynamicObject[] dataEntities) {

        for (int i = 0; i < dataEntities.length; i++) {
            List<DynamicObject> saveManagerList = new ArrayList<>();
            DynamicObject billObj = dataEntities[i];
            Long businessId = (Long) billObj.getPkValue();
            long categoryId = billObj.getLong("eafc_category.id");
            billObj.getString("number");
            billObj.getString("eafc_businessname");
            DateUtils.format(new Date());
            String allFieldSql = EafcUtil.getAllFieldSql("eafc_category_manager", new String[]{"eafc_treeentryentity"});
            // The empty filter array puts no condition on the query, so every category manager is
            // loaded again for each saved record.
            DynamicObject[] categoryManagerArr = BusinessDataServiceHelper.load("eafc_category_manager", allFieldSql, new QFilter[]{});
            for (int j = 0; j < categoryManagerArr.length; j++) {
                IDService idService = IDService.get();
                idService.genLongId();
                DynamicObject categoryManager = categoryManagerArr[j];
                DynamicObjectCollection treeEntryEntity = categoryManager.getDynamicObjectCollection("eafc_treeentryentity");
                //已经存在则跳过
                if (treeEntryEntity.stream().anyMatch(item -> item.getLong("eafc_category.id") == businessId.longValue())) {
                    // Managers that already point at this business id are passed over: with
                    // business id 7 and entries for categories 3 and 7, the manager is skipped.
                    continue;
                } else {
                    //寻找相同的类别ID
                    Optional<DynamicObject> firstOpt = treeEntryEntity.stream().filter(item -> item.getLong("eafc_category.id") == categoryId).findFirst();
                    // Only the first entry with a matching category is taken, so a manager is
                    // added at most once per saved record even when several entries match.
                    if (firstOpt.isPresent()) {
                        DynamicObject categoryCol = firstOpt.get();
                        categoryCol.getLong("id");
                        saveManagerList.add(categoryManager);
                    }
                }

            }


        }

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        String optKey = e.getOperationKey();
        e.getDataEntities();
        // Only saves refresh the cache; other operations leave it as it was.
        if ("save".equals(optKey)) {
            //保存时更新缓存对象
            BusinessTypeConfig.updateCache();
        }
    }
}
