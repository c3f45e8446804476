package kd.eafc.common.util.formshow;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.util.QueryUtil;

/**
 * 借阅申请界面工具类
 */
public class BorrowApplyViewUtil {

    private BorrowApplyViewUtil() {
    }

    /**
     * 按业务记录id填充借阅申请的分类明细分录(eafc_entry_cb)
     * <p>
     * Adds one row per record of the business type's form (bizType.getFormId()) found among the
     * pks: the record id as text, its file code and its file sign.
     * Pks with no record add nothing. The apply is not saved here.
     */
    public static void fullCusDyObjEntryDataById(BusinessTypeDto bizType, DynamicObject borrowApply, List<Object> pks) {
        Map<Long, DynamicObject> records = QueryUtil.loadToMapById(pks.toArray(), bizType.getFormId(),
                "id,eafc_file_code,eafc_file_sign");
        DynamicObjectCollection entry = borrowApply.getDynamicObjectCollection("eafc_entry_cb");
        for (DynamicObject record : records.values()) {
            DynamicObject row = entry.addNew();
            row.set("eafc_relation_fid_cb", String.valueOf(record.getPkValue()));
            row.set("eafc_file_code_cb", record.getString("eafc_file_code"));
            row.set("eafc_file_sign_cb", record.getString("eafc_file_sign"));
        }
    }
}
