package kd.eafc.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.util.VolumeUtil;

/**
 * 业务关联关系帮助类
 * <p>
 * A bill (DY) is related to a voucher when a voucher-bill row links them; a bank receipt (HD)
 * or an invoice (FP) when a voucher row links it, or when it is linked to a bill that is
 * related to a voucher. The flag is eafc_is_voucher (是否关联凭证), on the base bill and its
 * business record for DY and HD, on eafc_invoice for FP.
 */
public class BusRelationHelper {

    private BusRelationHelper() {
    }

    /**
     * 批量获取关联的档案数据
     * <p>
     * For vouchers (PZ): the bills, bank receipts and invoices linked to them, and with
     * throughBill also the bank receipts and invoices linked to those bills. For bills (DY): the
     * bank receipts and invoices linked to them. withSelf adds the given records themselves.
     */
    public static ArcCollectionDataDto getArcCollectionDataBatchView(List<Long> ids, String busNum,
                                                                     boolean throughBill, boolean withSelf) {
        ArcCollectionDataDto dto = new ArcCollectionDataDto();
        List<Long> billIds = new ArrayList<>();
        if ("PZ".equals(busNum)) {
            List<Long> voucherBillIds = values("eafc_voucher_bill", "eafc_voucherid", ids, "eafc_billid");
            dto.getFlagBaseDtoList().addAll(packageBaseDtoById("DY", voucherBillIds));
            dto.getFlagBaseDtoList().addAll(packageBaseDtoById("HD", values("eafc_voucher_bank_receipt", "eafc_voucherid", ids, "eafc_bankreceiptid")));
            dto.getFlagBaseDtoList().addAll(packageBaseDtoById("FP", values("eafc_voucher_invoice", "eafc_voucherid", ids, "eafc_invoiceid")));
            if (throughBill) {
                billIds = voucherBillIds;
            }
        } else if ("DY".equals(busNum)) {
            billIds = ids;
        }
        dto.getFlagBaseDtoList().addAll(packageBaseDtoById("HD", values("eafc_bill_bank_receipt", "eafc_billid", billIds, "eafc_bankreceiptid")));
        dto.getFlagBaseDtoList().addAll(packageBaseDtoById("FP", values("eafc_bill_invoice", "eafc_billid", billIds, "eafc_invoiceid")));
        if (withSelf) {
            dto.getFlagBaseDtoList().addAll(packageBaseDtoById(busNum, ids));
        }
        return dto;
    }

    /**
     * 同步是否关联凭证: each listed DY, HD or FP record gets its flag from the relation rows as
     * they are now; other business numbers are ignored
     */
    public static void syncVoucherRelStatus(List<ArcBaseDto> baseDtoList) {
        List<Long> bills = idsOf(baseDtoList, "DY");
        List<Long> banks = idsOf(baseDtoList, "HD");
        List<Long> invoices = idsOf(baseDtoList, "FP");
        DynamicObjectCollection bankBills = QueryServiceHelper.query("eafc_bill_bank_receipt", "eafc_bankreceiptid,eafc_billid",
                new QFilter("eafc_bankreceiptid", "in", banks).toArray());
        DynamicObjectCollection invoiceBills = QueryServiceHelper.query("eafc_bill_invoice", "eafc_invoiceid,eafc_billid",
                new QFilter("eafc_invoiceid", "in", invoices).toArray());
        Set<Long> allBills = new HashSet<>(bills);
        bankBills.forEach(row -> allBills.add(row.getLong("eafc_billid")));
        invoiceBills.forEach(row -> allBills.add(row.getLong("eafc_billid")));
        // 关联凭证的单据
        Set<Long> voucherBills = new HashSet<>(values("eafc_voucher_bill", "eafc_billid", new ArrayList<>(allBills), "eafc_billid"));
        Set<Long> related = new HashSet<>(voucherBills);
        related.addAll(values("eafc_voucher_bank_receipt", "eafc_bankreceiptid", banks, "eafc_bankreceiptid"));
        related.addAll(values("eafc_voucher_invoice", "eafc_invoiceid", invoices, "eafc_invoiceid"));
        bankBills.stream().filter(row -> voucherBills.contains(row.getLong("eafc_billid")))
                .forEach(row -> related.add(row.getLong("eafc_bankreceiptid")));
        invoiceBills.stream().filter(row -> voucherBills.contains(row.getLong("eafc_billid")))
                .forEach(row -> related.add(row.getLong("eafc_invoiceid")));

        List<Long> baseIds = new ArrayList<>(bills);
        baseIds.addAll(banks);
        if (!baseIds.isEmpty()) {
            DynamicObject[] baseBills = BusinessDataServiceHelper.load("eafc_base_bill", "id,eafc_business,eafc_is_voucher",
                    new QFilter("id", "in", baseIds).toArray());
            for (DynamicObject baseBill : baseBills) {
                baseBill.set("eafc_is_voucher", related.contains(baseBill.getLong("id")));
            }
            VolumeUtil.syncBaseBillData(baseBills);
        }
        if (!invoices.isEmpty()) {
            DynamicObject[] invoiceObjs = BusinessDataServiceHelper.load("eafc_invoice", "id,eafc_is_voucher",
                    new QFilter("id", "in", invoices).toArray());
            for (DynamicObject invoice : invoiceObjs) {
                invoice.set("eafc_is_voucher", related.contains(invoice.getLong("id")));
            }
            SaveServiceHelper.update(invoiceObjs);
        }
    }

    /**
     * 按id组装档案数据
     */
    public static List<ArcBaseDto> packageBaseDtoById(String busNum, List<Long> ids) {
        return ids.stream().map(id -> new ArcBaseDto(id, busNum)).collect(Collectors.toList());
    }

    private static List<Long> idsOf(List<ArcBaseDto> baseDtoList, String busNum) {
        return baseDtoList.stream().filter(dto -> busNum.equals(dto.getBusNum())).map(ArcBaseDto::getId)
                .distinct().collect(Collectors.toList());
    }

    /**
     * 关联关系表中 filterField 在 ids 中的行的 valueField 值, 去重
     */
    private static List<Long> values(String relEntity, String filterField, List<Long> ids, String valueField) {
        return QueryServiceHelper.query(relEntity, valueField, new QFilter(filterField, "in", ids).toArray())
                .stream().map(row -> row.getLong(valueField)).distinct().collect(Collectors.toList());
    }
}
