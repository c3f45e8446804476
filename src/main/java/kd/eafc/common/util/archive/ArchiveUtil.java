package kd.eafc.common.util.archive;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.service.ICustomArcMetaGen;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;

/**
 * 档案工具类
 */
public class ArchiveUtil {

    /** 归档方式: 单独归档, 凭证无关联的单据、回单、发票 */
    private static final String FILE_WAY_ALONE = "1";

    /** 归档方式: 关联归档, 凭证有关联的单据、回单、发票 */
    private static final String FILE_WAY_RELATED = "2";

    private ArchiveUtil() {
    }

    /**
     * 生成业务数据: a blank file code and file name are generated, present ones kept
     * <p>
     * For a base bill the two values are also written to its business record (the form of
     * eafc_business.eafc_billid, same id), which is created when it does not exist yet, so that
     * the business record read for the file signs carries them.
     */
    public static void updateBizData(ICustomArcMetaGen metaGen, DynamicObject billObj) {
        DynamicObjectType dynamicObjectType = billObj.getDynamicObjectType();

        // 生成文件号填充
        String fileCode = billObj.getString("eafc_file_code");
        // A file code or file name already present is kept. Only a blank one is generated.
        if (StringUtil.isBlank(fileCode)) {
            String fileNumber = metaGen.generateFileNumber(billObj);
            billObj.set("eafc_file_code", fileNumber);
        }

        // 生成文件名称填充
        String fileSign = billObj.getString("eafc_file_sign");
        if (StringUtil.isBlank(fileSign)) {
            String fileName = metaGen.generateFileName(billObj);
            billObj.set("eafc_file_sign", fileName);
        }

        if (!"eafc_base_bill".equals(dynamicObjectType.getName())) {
            return;
        }
        String formId = billObj.getString("eafc_business.eafc_billid");
        if (StringUtil.isBlank(formId) || "eafc_base_bill".equals(formId)) {
            return;
        }
        DynamicObject bizObj = BusinessDataServiceHelper.newDynamicObject(formId);
        bizObj.set("id", billObj.getPkValue());
        bizObj.set("eafc_business", billObj.get("eafc_business"));
        bizObj.set("eafc_file_code", billObj.get("eafc_file_code"));
        bizObj.set("eafc_file_sign", billObj.get("eafc_file_sign"));
        if (QueryServiceHelper.exists(formId, billObj.getPkValue())) {
            SaveServiceHelper.update(bizObj);
        } else {
            SaveServiceHelper.save(new DynamicObject[]{bizObj});
        }
    }

    /**
     * 更新凭证的归档方式
     * <p>
     * The vouchers given, and those linked to the given bills, bank receipts, invoices or custom
     * records (custom records are linked like bills, through eafc_voucher_bill), get their file
     * way again: related (2) while a linked record still exists, alone (1) otherwise. Called
     * after those records were deleted.
     */
    public static void updateVoucherFileWay(List<Long> voucherIds, List<Long> billIds, List<Long> bankIds,
                                            List<Long> invoiceIds, List<Long> cusIds) {
        Set<Long> ids = new LinkedHashSet<>(voucherIds);
        List<Long> billAndCusIds = new ArrayList<>(billIds);
        billAndCusIds.addAll(cusIds);
        ids.addAll(column(query("eafc_voucher_bill", "eafc_billid", "eafc_billid", billAndCusIds), "eafc_voucherid"));
        ids.addAll(column(query("eafc_voucher_bank_receipt", "eafc_bankreceiptid", "eafc_bankreceiptid", bankIds), "eafc_voucherid"));
        ids.addAll(column(query("eafc_voucher_invoice", "eafc_invoiceid", "eafc_invoiceid", invoiceIds), "eafc_voucherid"));
        if (ids.isEmpty()) {
            return;
        }
        List<Long> idList = new ArrayList<>(ids);
        DynamicObjectCollection billRels = query("eafc_voucher_bill", "eafc_billid", "eafc_voucherid", idList);
        DynamicObjectCollection bankRels = query("eafc_voucher_bank_receipt", "eafc_bankreceiptid", "eafc_voucherid", idList);
        DynamicObjectCollection invoiceRels = query("eafc_voucher_invoice", "eafc_invoiceid", "eafc_voucherid", idList);
        // 仍存在的关联数据
        Set<Long> linked = new HashSet<>();
        List<Long> baseIds = column(billRels, "eafc_billid");
        baseIds.addAll(column(bankRels, "eafc_bankreceiptid"));
        linked.addAll(column(QueryServiceHelper.query("eafc_base_bill", "id",
                new QFilter("id", "in", baseIds).toArray()), "id"));
        linked.addAll(column(QueryServiceHelper.query("eafc_invoice", "id",
                new QFilter("id", "in", column(invoiceRels, "eafc_invoiceid")).toArray()), "id"));
        // 有仍存在的关联数据的凭证
        Set<Long> related = new HashSet<>();
        billRels.stream().filter(r -> linked.contains(r.getLong("eafc_billid"))).forEach(r -> related.add(r.getLong("eafc_voucherid")));
        bankRels.stream().filter(r -> linked.contains(r.getLong("eafc_bankreceiptid"))).forEach(r -> related.add(r.getLong("eafc_voucherid")));
        invoiceRels.stream().filter(r -> linked.contains(r.getLong("eafc_invoiceid"))).forEach(r -> related.add(r.getLong("eafc_voucherid")));

        DynamicObject[] vouchers = BusinessDataServiceHelper.load("eafc_base_bill", "id,eafc_business,eafc_file_way",
                new QFilter("id", "in", idList).toArray());
        for (DynamicObject voucher : vouchers) {
            voucher.set("eafc_file_way", related.contains(voucher.getLong("id")) ? FILE_WAY_RELATED : FILE_WAY_ALONE);
        }
        VolumeUtil.syncBaseBillData(vouchers);
    }

    /**
     * 关联关系行: the voucher id and the linked id of the rows whose filterField is in ids
     */
    private static DynamicObjectCollection query(String relEntity, String linkField, String filterField, List<Long> ids) {
        return QueryServiceHelper.query(relEntity, "eafc_voucherid," + linkField, new QFilter(filterField, "in", ids).toArray());
    }

    private static List<Long> column(DynamicObjectCollection rows, String field) {
        List<Long> values = new ArrayList<>();
        rows.forEach(row -> values.add(row.getLong(field)));
        return values;
    }
}
