/*
 * Computes an attachment count for each voucher in a list and writes it into that voucher's
 * eafc_filecount field. getFileCount groups the vouchers by business type number and handles only
 * the PZ group. It calls getVoucherAndBill, getVoucherAndInvoice and then getBillAndInvoice; each
 * of these queries a link table, puts the linked rows into the shared cacheEntry map and returns
 * Bill wrappers keyed by the parent id. The inner Bill class reads cacheEntry for rows it was not
 * built with, so these lookups must run before the counting. Attachment panels are fetched one
 * Bill at a time through AttachmentServiceHelper.
 */
package kd.eafc.base.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.util.EafcUtil;

/**
 * 档案离线文件打印的工具类
 */
public class BaseBillFileHelper {
  //单据源数据集合(单据id为主键)
  private List<DynamicObject> billObjs;

  /**
   * Keyed by bill or invoice id, this map holds the query rows for that id, one row per entry row
   * when entries are queried. Each query method adds to it with putAll, so a later call replaces
   * the list for an id already present.
   */
  private Map<Long, List<DynamicObject>> cacheEntry = new HashMap<>();
  /**
   * Marks invoice Bills; getAttachmentCount then reads the eafc_invoice form instead of
   * eafc_base_bill.
   */
  public final static String TYPE_FP ="TYPE_FP";

  /**
   * The list is kept by reference, and getFileCount writes eafc_filecount straight onto these
   * objects.
   */
  public BaseBillFileHelper(List<DynamicObject> billObjs) {
    this.billObjs = billObjs;
  }

  /**
   * 判断附件数量
   */
  public void getFileCount() {
    //根据单据类型分组
    Map<String, List<Bill>> groupByBill = billObjs.stream().collect(Collectors.groupingBy(item ->  {
      DynamicObject dynamicObject;
      // The business field may hold a loaded object or only its id. In the id case the
      // eafc_business_type record is loaded so that its number can serve as the group key.
      Object businessObj = item.get("eafc_business");
      if(businessObj instanceof DynamicObject){
        dynamicObject = (DynamicObject) businessObj;
      }else{
         dynamicObject = BusinessDataServiceHelper.loadSingle(item.get("eafc_business"), "eafc_business_type");
      }
      return dynamicObject.getString("number");
      }, Collectors.mapping((item) -> new Bill(item, "eafc_entryfile"), Collectors.toList())));
    Set<Map.Entry<String, List<Bill>>> billEntrySet = groupByBill.entrySet();
    for (Map.Entry<String, List<Bill>> billEntry : billEntrySet) {
      String busNum = billEntry.getKey();
      List<Bill> billList = billEntry.getValue();
      // Only vouchers whose business number equals PZ, ignoring case, get a count; other groups
      // are left untouched.
      if ("PZ".equalsIgnoreCase(busNum)) {
        Map<Long, List<Bill>> voucherAndBill = getVoucherAndBill(billList);
        Map<Long, List<Bill>> voucherAndInvoice = getVoucherAndInvoice(billList);
        // A bill linked to several vouchers is kept once, first occurrence winning, before its own
        // links are looked up.
        List<Bill> billCol = new ArrayList<>(voucherAndBill.values().stream().flatMap(Collection::stream)
                .collect(Collectors.toMap(Bill::getId, Function.identity(), (oldValue, newValue) -> oldValue)).values());
        Map<Long, List<Bill>> billAndInvoice = getBillAndInvoice(billCol);
        for (Bill bill : billList) {
          DynamicObject billDyObj = bill.getHead();
          long billId = billDyObj.getLong("id");
          DynamicObjectCollection entryFiles = billDyObj.getDynamicObjectCollection("eafc_entryfile");
          //附件数目
          int fileCount = 1;
          // The count starts at one and adds the voucher's eafc_entryfile rows, each linked bill,
          // each bill's cached rows, each invoice linked to those bills plus its attachments, and
          // each directly linked invoice plus its attachments. Example: 2 entry rows, one bill
          // with 3 cached rows and one invoice with 2 attachments, and one direct invoice with 1
          // attachment give 1+2+1+3+(1+2)+(1+1) = 12.
          fileCount += entryFiles.size();
          // A null lookup means the voucher has no links of that kind, and that part adds nothing.
          List<Bill> billDtos = voucherAndBill.get(billId);
          List<Bill> invoiceDtos = voucherAndInvoice.get(billId);
          if (billDtos != null) {
            //单据数目
            fileCount += billDtos.size();
            //单据附件数目
            fileCount += billDtos.stream().map(billDto -> {
              List<DynamicObject> entrys = billDto.getCacheEntrys("eafc_entryfile");
              // A linked bill missing from the bill table has no rows to count.
              int biEntrySize = entrys == null ? 0 : entrys.size();
              return biEntrySize;
            }).reduce(0, Integer::sum);
            //单据发票数目
            fileCount += billDtos.stream().map(dto -> {
              // getBillAndInvoice keyed its result by the eafc_voucherid column, and that map is
              // looked up here with the linked bill's id.
              List<Bill> biInvDtos = billAndInvoice.get(dto.getId());
              if (biInvDtos != null) {
                //billInvoice 附件数目
                int biInvSize = biInvDtos.size() + biInvDtos.stream().map(billDto -> billDto.getAttachmentCount())
                        .reduce(0, Integer::sum);
                return biInvSize;
              }
              return 0;
            }).reduce(0, Integer::sum);
          }
          if (invoiceDtos != null) {
            //单据发票数目 + 单据发票上的附件数目
            fileCount += invoiceDtos.size() + invoiceDtos.stream().map(billDto -> billDto.getAttachmentCount())
                    .reduce(0, Integer::sum);
          }
          // The count is set on the in-memory voucher object only; nothing here saves it.
          billDyObj.set("eafc_filecount", fileCount);
        }
      }
    }
  }

  /**
   * 获取该凭证下的单据及单据的分录
   */
  public Map<Long, List<Bill>> getVoucherAndBill(List<Bill> voucherList) {
    // Returns an empty map, and caches nothing, when no link row with a non-zero eafc_billid
    // exists for the given ids.
    Map<Long, List<Bill>> voucherBillMap = new HashMap<>();
    List<Long> voucherBillIds = voucherList.stream().map(item -> item.getId()).collect(Collectors.toList());
    DynamicObjectCollection voucherBills = QueryServiceHelper.query("eafc_voucher_bill",
            "eafc_voucherid,eafc_billid", new QFilter("eafc_voucherid", "in", voucherBillIds)
                    .and(new QFilter("eafc_billid", "!=", 0)).toArray());
    List<Long> allBillIds = voucherBills.stream().filter(item -> item.getLong("eafc_billid") != 0)
            .map(item -> item.getLong("eafc_billid")).collect(Collectors.toList());
    if (voucherBills.size() > 0) {
      // Querying the bill with its eafc_entryfile entry gives one flat row per entry row. Grouping
      // by id therefore turns the row count into the per-bill list that getCacheEntrys returns.
      DynamicObjectCollection queryBills = QueryServiceHelper.query("eafc_bill",
              EafcUtil.getAllFieldSql("eafc_bill", new String[]{"eafc_bill", "eafc_entryfile"}),
              new QFilter[]{new QFilter("id", "in", allBillIds)});
      Map<Long, List<DynamicObject>> tmpCacheEntry = queryBills.stream().collect(Collectors.groupingBy((dyobj) ->
              dyobj.getLong("id")));
      this.cacheEntry.putAll(tmpCacheEntry);
      // Each link row becomes one Bill built from the bill id only, so its data is reached through
      // cacheEntry. A bill linked twice to one voucher appears twice.
      voucherBillMap = voucherBills.stream()
              .collect(Collectors.groupingBy((vou) -> vou.getLong("eafc_voucherid"),
                      Collectors.mapping((item) -> new Bill(item.getLong("eafc_billid"),
                              "eafc_entryfile"), Collectors.toList())));
    }
    return voucherBillMap;
  }


  /**
   * 获取该凭证关联的发票
   */
  public Map<Long, List<Bill>> getVoucherAndInvoice(List<Bill> voucherList) {
    Map<Long, List<Bill>> voucherInvoiceMap = new HashMap<>();
    List<Long> voucherBillIds = voucherList.stream().map(item -> item.getId()).collect(Collectors.toList());
    DynamicObjectCollection voucherBills = QueryServiceHelper.query("eafc_voucher_invoice",
            "eafc_voucherid,eafc_invoiceid", new QFilter("eafc_voucherid", "in", voucherBillIds)
                    .and(new QFilter("eafc_invoiceid", "!=", 0)).toArray());
    List<Long> allBillIds = voucherBills.stream().filter(item -> item.getLong("eafc_invoiceid") != 0)
            .map(item -> item.getLong("eafc_invoiceid")).collect(Collectors.toList());
    if (voucherBills.size() > 0) {
      // Invoice rows are cached by id. The counting code uses only the size of each invoice list
      // and each invoice's attachment panel.
      DynamicObjectCollection queryBills = QueryServiceHelper.query("eafc_invoice",
              EafcUtil.getAllFieldSql("eafc_invoice", new String[0]),
              new QFilter[]{new QFilter("id", "in", allBillIds)});
      Map<Long, List<DynamicObject>> tmpCacheEntry = queryBills.stream().collect(Collectors.groupingBy((dyobj) ->
              dyobj.getLong("id")));
      this.cacheEntry.putAll(tmpCacheEntry);
      // Invoice Bills carry TYPE_FP and an empty entry key, which sends getAttachmentCount to the
      // eafc_invoice form.
      voucherInvoiceMap = voucherBills.stream()
              .collect(Collectors.groupingBy((vou) -> vou.getLong("eafc_voucherid"),
                      Collectors.mapping((item) -> new Bill(item.getLong("eafc_invoiceid"), "",TYPE_FP), Collectors.toList())));
    }
    return voucherInvoiceMap;
  }


  /**
   * 获取单据关联的单据及其附件分录
   */
  public Map<Long, List<Bill>> getBillAndInvoice(List<Bill> voucherList) {
    Map<Long, List<Bill>> billInvoiceMap = new HashMap<>();
    List<Long> voucherBillIds = voucherList.stream().map(item -> item.getId()).collect(Collectors.toList());
    // The given ids are matched against eafc_voucherid in the bill link table, and the result is
    // keyed by that column.
    DynamicObjectCollection voucherBills = QueryServiceHelper.query("eafc_voucher_bill",
            "eafc_voucherid,eafc_billid", new QFilter("eafc_voucherid", "in", voucherBillIds)
                    .and(new QFilter("eafc_billid", "!=", 0)).toArray());
    List<Long> allBillIds = voucherBills.stream().filter(item -> item.getLong("eafc_billid") != 0)
            .map(item -> item.getLong("eafc_billid")).collect(Collectors.toList());
    if (voucherBills.size() > 0) {
      // BusinessDataServiceHelper.load returns one object per bill with its entries inside. The
      // cached list for each id here therefore holds a single object, and it replaces any flat
      // rows cached earlier for the same id.
      DynamicObject[] queryBills = BusinessDataServiceHelper.load("eafc_bill",
              "id,eafc_entryfile.id", new QFilter[]{new QFilter("id", "in", allBillIds)});
      this.cacheEntry.putAll(Arrays.stream(queryBills)
              .collect(Collectors.groupingBy((dyobj) -> dyobj.getLong("id"))));
      billInvoiceMap = voucherBills.stream()
              .collect(Collectors.groupingBy((vou) -> vou.getLong("eafc_voucherid"),
                      Collectors.mapping((item) -> new Bill(item.getLong("eafc_billid"),
                              "eafc_entryfile"), Collectors.toList())));
    }
    return billInvoiceMap;
  }

  /**
   * bill附件，存放单据的物理id,分录标识
   *
   */
  public class Bill {

    /**
     * Either the DynamicObject constructor sets billObj, or only id is set and the data comes from
     * the outer cacheEntry. The class is non-static so that it can read that map.
     */
    private DynamicObject billObj;
    private String entryKey;
    private Long id;
    private String type;
    public Bill(Long id, String entryKey) {
      this.entryKey = entryKey;
      this.id = id;
    }

    public Bill(Long id, String entryKey,String type) {
      this(id,entryKey);
      this.type = type;
    }

    public Bill(DynamicObject billObj, String entryKey) {
      this.entryKey = entryKey;
      this.billObj = billObj;
      this.id = (Long) billObj.getPkValue();
    }

    public Long getId() {
      return id;
    }

    public DynamicObject getHead() {
      if (billObj != null) {
        return this.billObj;
      } else {
        // Falls back to the first cached row for id, which requires the id to have been cached by
        // one of the query methods.
        return cacheEntry.get(id).get(0);
      }
    }

    public List<DynamicObject> getCacheEntrys(String entryKey) {
      // Returns the cached list for this Bill's id, or null when the id was never cached; the
      // counting code treats null as zero.
      List<DynamicObject> billEntry = cacheEntry.get(id);
      return billEntry;
    }

    /**
     * Each call makes one AttachmentServiceHelper request for the attachmentpanel panel and
     * returns the number of attachments listed.
     */
    public int getAttachmentCount() {
      String formId = "eafc_base_bill";
      if (TYPE_FP.equals(type)) {
       formId = "eafc_invoice";
      }
      List<Map<String, Object>> attachmentpanel =
              AttachmentServiceHelper.getAttachments(formId, id,
              "attachmentpanel");
      return attachmentpanel.size();
    }
  }

}
