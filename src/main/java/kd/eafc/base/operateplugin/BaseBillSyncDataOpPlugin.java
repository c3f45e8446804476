/*
 * Keeps archive image records in step between the shared eafc_base_bill table and the
 * business-specific forms on save, delete, reverse archive and "require data archive number"
 * operations. On save, the transaction first fills defaults and derived fields on the records,
 * then copies them one way. A business form's records are copied into eafc_base_bill under the
 * same id, while an eafc_base_bill record is copied into the form named by its business type's
 * eafc_billid. After the transaction, file numbers, file names and a behavior log are written, and
 * volumes are refreshed unless the save comes from the archiving flow. Deletes remove relation
 * rows and the paired copy inside the transaction, then update volume status, archive way and
 * serial numbers afterwards.
 */
package kd.eafc.base.operateplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.constant.collect.EafcRecordSaveConstant;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.constant.syset.EafcArcOrgConstant;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.exception.EafcVolumeException;
import kd.eafc.common.helper.BusRelationHelper;
import kd.eafc.common.helper.SerialHelper;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.service.DoReverseArchiveService;
import kd.eafc.common.service.ICustomArcMetaGen;
import kd.eafc.common.service.IVolumeService;
import kd.eafc.common.service.impl.CustomArcMetaGenImpl;
import kd.eafc.common.service.impl.VolumeServiceImpl;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.common.util.archive.ArchiveUtil;

import org.apache.commons.lang.StringUtils;

/**
 * @description 同步基础影像的业务数据到具体业务表的操作插件
 */
public class BaseBillSyncDataOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loads every field of the operated entity type, and adds the business type's eafc_billid
        // because the delete and write-back steps group records by that target form id.
        EafcUtil.addFields(e, billEntityType);
        e.getFieldKeys().add("eafc_business.eafc_billid");
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String optKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Order matters here: saveUpdateBill assigns ids and defaults first, so the copies made by
        // the next two calls carry them. Only one of the two copy steps does any work, chosen by
        // whether the batch's form is eafc_base_bill.
        if ("save".equals(optKey)) {//保存
            saveUpdateBill(dataEntities);
            saveWriteBaseBillByOther(dataEntities);
            saveWriteOtherBillByBase(dataEntities);
        } else if ("delete".equals(optKey)) {//删除
            List<ArcBaseDto> relBaseDtoList = new ArrayList<>();
            List<Long> voucherIds = new ArrayList<>();
            List<Long> billIds = new ArrayList<>();
            List<Long> bankIds = new ArrayList<>();
            // Sorts record ids by business type number; a record of any other type goes into no
            // list.
            Arrays.stream(dataEntities).forEach(dynamicObject -> {
                String number = dynamicObject.getString("eafc_business.number");
                long id = dynamicObject.getLong("id");
                if ("HD".equals(number)) {
                    bankIds.add(id);
                } else if ("DY".equals(number)) {
                    billIds.add(id);
                } else if ("PZ".equals(number)) {
                    voucherIds.add(id);
                }
            });
            // Relations are read before any row is deleted, so the affected records can have their
            // relation status resynced afterwards. Bills are looked up only when the batch holds
            // no vouchers.
            if (!voucherIds.isEmpty()) {
                ArcCollectionDataDto voucherCollectionDto = BusRelationHelper.getArcCollectionDataBatchView(voucherIds, "PZ", true, false);
                relBaseDtoList.addAll(voucherCollectionDto.getFlagBaseDtoList());
            } else if (!billIds.isEmpty()) {
                ArcCollectionDataDto billCollectionDto = BusRelationHelper.getArcCollectionDataBatchView(billIds, "DY", true, false);
                relBaseDtoList.addAll(billCollectionDto.getFlagBaseDtoList());
            }
            DynamicObject[] dynamicObjects = e.getDataEntities();
            // Relation rows are removed first, then relation status is synced from the list read
            // above, then the paired copy is deleted.
            deleteBillRelation(dynamicObjects);
            if (!relBaseDtoList.isEmpty()) {
                BusRelationHelper.syncVoucherRelStatus(relBaseDtoList);
            }
            // Only one of these two deletes acts: deleteBaseBill for business-form batches,
            // deleteOtherBill for eafc_base_bill batches.
            deleteBaseBill(dataEntities);
            deleteOtherBill(dataEntities);
        } else if ("reverse_archive".equals(optKey)) {
            //反归档
            DoReverseArchiveService service = new DoReverseArchiveService(EafcRecordSaveConstant.Dimension.VAR_2);
            // Reverse archiving is handed wholly to the service, built with dimension VAR_2.
            service.doReverse(dataEntities);
        } else if ("require_data_archive_num".equals(optKey)) {
            //要求数据档号
            requireDataArchiveNum(dataEntities);
            //同步数据
            saveWriteBaseBillByOther(dataEntities);
            saveWriteOtherBillByBase(dataEntities);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String optKey = e.getOperationKey();
        if ("save".equals(optKey)) {
            // Runs once the copies made in beginOperationTransaction are written. For each saved
            // record it generates and stores the file number before the file name, then logs the
            // whole batch as behavior VAR_1.
            CustomArcMetaGenImpl impl = new CustomArcMetaGenImpl();
            DynamicObject[] dataEntities = e.getDataEntities();
            for (DynamicObject billObj : dataEntities) {
                impl.saveFileNum(billObj);
                impl.saveFileName(billObj);
            }
            BehaviorSaveService.saveBehavior(dataEntities, FpyBehaviorLogConstant.Behavior.VAR_1.getValue());
        }

    }

    private void updateVolume(DynamicObject[] entities) {
        // Refreshes each linked volume once, because the set drops repeated ids; ten records in
        // one volume give a single entry.
        Set<Long> volumeIds = Arrays.stream(entities).map(item -> item.getLong("eafc_volume_relationid")).collect(Collectors.toSet());
        IVolumeService volumeService = new VolumeServiceImpl();
        volumeService.updateVolumeInfo(volumeIds);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String optKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        if ("delete".equals(optKey)) {
            afterDelete(dataEntities);
        } else if ("save".equals(optKey)) {
            OperateOption option = getOption();
            // 归档流程调用时的标识
            String method = option.getVariableValue("EAFC_OP_METHOD", "");
            DynamicObject[] entities = e.getDataEntities();
            if (entities == null || entities.length == 0) return;
            // 非归档流程调用时更新卷信息
            if (!"METHOD_ARCHIVING".equals(method)) {
                updateVolume(entities);
            }
        }
    }

    /**
     * Runs after the delete has committed, in three steps. It updates the status of the volumes
     * the deleted records sat in, then resets the archive way per business type, and finally
     * deletes the serial numbers of the deleted records per entity.
     */
    private void afterDelete(DynamicObject[] dataEntities) {
        // 获取所需常量数据
        BusinessTypeDto pzBusinessDto = BusinessTypeConfig.getBusinessObjCacheByBusNum("PZ");
        List<String> relationBusNums = pzBusinessDto.getRelationBusNums();
        // 按实体记录需删除流水号的单据id
        Map<String, List<Long>> busDelMap = new HashMap<>();
        // 获取卷id
        List<Long> volumeIds = Arrays.stream(dataEntities).filter(item -> item.getLong("eafc_volume_relationid") != 0).map(item -> item.getLong("eafc_volume_relationid")).collect(Collectors.toList());
        try {
            // Volume errors are rewrapped as KDBizException with the same message, which aborts
            // the operation.
            VolumeUtil.updateVolumeStatus(volumeIds);
        } catch (EafcVolumeException e) {
            throw new KDBizException(e.getMessage());
        }
        // 按业务类型收集单据id 用于修改归档方式
        List<Long> voucherIds = new ArrayList<>();
        List<Long> billIds = new ArrayList<>();
        List<Long> bankIds = new ArrayList<>();
        List<Long> cusIds = new ArrayList<>();
        Arrays.stream(dataEntities).forEach(dynamicObject -> {
            String number = dynamicObject.getString("eafc_business.number");
            // Maps the business number to its entity id. A number missing from the map gives a
            // null key, which the serial step below filters out with isNotBlank.
            String entityId = EafcCollectConstant.getEntityMap().get(number);
            List<Long> delSerialList = busDelMap.computeIfAbsent(entityId, (k) -> new ArrayList<>());
            long id = dynamicObject.getLong("id");
            delSerialList.add(id);
            if ("HD".equals(number)) {
                bankIds.add(id);
            } else if ("DY".equals(number)) {
                billIds.add(id);
            } else if ("PZ".equals(number)) {
                voucherIds.add(id);
            } else if (relationBusNums.contains(number)) {
                cusIds.add(id);
            }
        });
        // 修改归档方式
        ArchiveUtil.updateVoucherFileWay(voucherIds, billIds, bankIds, new ArrayList<>(), cusIds);
        // 删除影像的流水号
        SerialHelper serialHelper = new SerialHelper(null);
        if (!busDelMap.isEmpty()) {
            // Serial numbers are deleted in one call per entity, and only for non-blank entity ids
            // with at least one record.
            busDelMap.forEach((k, v) -> {
                if (StringUtil.isNotBlank(k) && !v.isEmpty()) {
                    serialHelper.delSerial(k, v);
                }
            });
        }
    }

    /**
     * An eafc_base_bill batch can mix business forms, so each record's target form id is queried
     * and relations are removed per form. For example, records whose eafc_billid values are A, A
     * and B lead to two calls. Other forms pass their own name with the whole batch, and an empty
     * batch does nothing.
     */
    private void deleteBillRelation(DynamicObject[] dataEntities) {
        if (dataEntities.length > 0) {
            String formName = dataEntities[0].getDataEntityType().getName();
            if ("eafc_base_bill".equals(formName)) {
                List<Long> ids = Arrays.stream(dataEntities).map(item -> item.getLong("id")).collect(Collectors.toList());
                DynamicObjectCollection collection = QueryServiceHelper.query("eafc_base_bill", "id,eafc_business.eafc_billid", new QFilter[]{new QFilter("id", "in", ids)});
                Map<String, List<DynamicObject>> listMap = collection.stream().collect(Collectors.groupingBy(o -> o.getString("eafc_business.eafc_billid")));
                listMap.forEach((key, value) -> {
                    deleteBillRelation(key, value.toArray(new DynamicObject[0]));
                });
            } else {
                deleteBillRelation(formName, dataEntities);
            }
        }
    }

    /**
     * Removes link rows on every side of each record. For vouchers and bills, eafc_bill_relation
     * rows go where the id is either the lower or the upper bill; bank receipts only lose their
     * voucher and bill links. Any other form name removes nothing.
     */
    private void deleteBillRelation(String formName, DynamicObject[] dataEntities) {
        List<Long> ids = Arrays.stream(dataEntities).map(item -> item.getLong("id")).collect(Collectors.toList());
        if ("eafc_voucher".equals(formName)) {
            DeleteServiceHelper.delete("eafc_voucher_bill", new QFilter[]{new QFilter("eafc_voucherid", "in", ids)});
            DeleteServiceHelper.delete("eafc_voucher_bank_receipt", new QFilter[]{new QFilter("eafc_voucherid", "in", ids)});
            DeleteServiceHelper.delete("eafc_voucher_invoice", new QFilter[]{new QFilter("eafc_voucherid", "in", ids)});
            DeleteServiceHelper.delete("eafc_bill_relation", new QFilter[]{new QFilter("eafc_billid", "in", ids).or("eafc_upper_billid", "in", ids)});
        } else if ("eafc_bill".equals(formName)) {
            DeleteServiceHelper.delete("eafc_voucher_bill", new QFilter[]{new QFilter("eafc_billid", "in", ids)});
            DeleteServiceHelper.delete("eafc_bill_bank_receipt", new QFilter[]{new QFilter("eafc_billid", "in", ids)});
            DeleteServiceHelper.delete("eafc_bill_invoice", new QFilter[]{new QFilter("eafc_billid", "in", ids)});
            DeleteServiceHelper.delete("eafc_bill_relation", new QFilter[]{new QFilter("eafc_billid", "in", ids).or("eafc_upper_billid", "in", ids)});
        } else if ("eafc_bank_receipt".equals(formName)) {
            DeleteServiceHelper.delete("eafc_voucher_bank_receipt", new QFilter[]{new QFilter("eafc_bankreceiptid", "in", ids)});
            DeleteServiceHelper.delete("eafc_bill_bank_receipt", new QFilter[]{new QFilter("eafc_bankreceiptid", "in", ids)});
        }
    }

    /**
     * Only for eafc_base_bill batches: deletes the paired records that carry the same ids from
     * each target business form.
     */
    private void deleteOtherBill(DynamicObject[] dataEntities){
        String formName = dataEntities[0].getDataEntityType().getName();
        if (!"eafc_base_bill".equals(formName)) {
            return;
        }

        // The entities are grouped by their business type's form, and each form deletes its own.
        Arrays.stream(dataEntities).collect(Collectors.groupingBy(item -> item.getString("eafc_business.eafc_billid"))).forEach((billType, bills) -> {
            List<Long> ids = bills.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
            DeleteServiceHelper.delete(billType, new QFilter("id", "in", ids).toArray());
        });
    }

    /**
     * Only for business-form batches: removes their eafc_base_bill copies, which
     * saveWriteBaseBillByOther stores under the same ids as the business records.
     */
    private void deleteBaseBill(DynamicObject[] dataEntities) {
        if (dataEntities.length > 0) {
            String formName = dataEntities[0].getDataEntityType().getName();
            if ("eafc_base_bill".equals(formName)) {
                return;
            }
            List<Long> ids = Arrays.stream(dataEntities).map(item -> item.getLong("id")).collect(Collectors.toList());
            DeleteServiceHelper.delete("eafc_base_bill", new QFilter("id", "in", ids).toArray());
        }
    }

    /**
     * 保存更新基础影像
     *
     * @param dataEntities
     */
    private void saveUpdateBill(DynamicObject[] dataEntities) {
        // When any record lacks an id, as many ids are generated as there are records, and they
        // are used in order by the id-less ones. For example, three records with one missing id
        // generate three ids, and only the first is used.
        long notIdCount = Arrays.stream(dataEntities).filter(ext -> ext.getLong("id") == 0).count();
        long[] genLongIds = new long[0];
        if (notIdCount > 0) {
            genLongIds = DBServiceHelper.genLongIds("tk_eafc_base_bill", dataEntities.length);
        }
        for (DynamicObject billObj : dataEntities) {
            // Resolves the three reference fields for every record before the org lookup below,
            // which reads eafc_arcorg as an object.
            QueryUtil.fullDynamicObjectOrId("eafc_business_type", billObj, "eafc_business");
            QueryUtil.fullDynamicObjectOrId("eafc_book_type", billObj, "eafc_book_type");
            QueryUtil.fullDynamicObjectOrId("eafc_arc_org", billObj, "eafc_arcorg");
        }
        AtomicInteger idAtmoCount = new AtomicInteger(0);
        DynamicObject firstBillObj = dataEntities[0];
        DataEntityPropertyCollection firstProperties = firstBillObj.getDataEntityType().getProperties();
        // The entry-table check is made once on the first record's type and applied to every
        // record in the batch.
        boolean existEntry = firstProperties.stream().anyMatch(item -> "eafc_entryfile".equals(item.getName()));

        CustomArcMetaGenImpl impl = new CustomArcMetaGenImpl();
        OperateOption option = getOption();
        // 归档流程调用时的标识
        String method = option.getVariableValue("EAFC_OP_METHOD", "");
        // 非归档流程调用时按档案组织填充所属单位
        if (!"METHOD_ARCHIVING".equals(method)) {
            // All orgs are loaded in one query. An org of type VAR_2 is itself stored as the
            // owning unit (eafc_general_org); any other type contributes its own eafc_general_org.
            // Records whose org is missing from the result keep their current unit.
            List<Long> arcOrgIdList = Arrays.stream(dataEntities).filter(item -> item.getDynamicObject("eafc_arcorg") != null).map(item -> item.getLong("eafc_arcorg.id")).collect(Collectors.toList());
            Map<Object, DynamicObject> arcOrgMap = QueryUtil.loadToMap(new QFilter("id", "in", arcOrgIdList).toArray(), "eafc_arc_org", "id,eafc_general_org,eafc_type");
            Arrays.stream(dataEntities).filter(item -> item.getDynamicObject("eafc_arcorg") != null).forEach(item -> {
                DynamicObject tmpObj = arcOrgMap.get(item.getLong("eafc_arcorg.id"));
                if (tmpObj != null) {
                    String type = tmpObj.getString("eafc_type");
                    if (EafcArcOrgConstant.Type.VAR_2.getValue().equals(type)) {
                        item.set("eafc_general_org", tmpObj);
                    } else {
                        item.set("eafc_general_org", tmpObj.getDynamicObject("eafc_general_org"));
                    }
                }
            });
        }
        for (DynamicObject billObj : dataEntities) {
            if (billObj.getLong("id") == 0) {
                // Takes the next unused generated id, so id-less records get consecutive entries
                // of genLongIds.
                billObj.set("id", genLongIds[idAtmoCount.getAndAdd(1)]);
            }
            QueryUtil.fullDynamicObjectOrId("eafc_business_type", billObj, "eafc_business");
            QueryUtil.fullDynamicObjectOrId("eafc_book_type", billObj, "eafc_book_type");
            QueryUtil.fullDynamicObjectOrId("eafc_arc_org", billObj, "eafc_arcorg");
            long volumeRelationId = billObj.getLong("eafc_volume_relationid");
            String entityStatus = billObj.getString("eafc_entity_status");
            // The sign status is filled only when it is empty. Entity status VAR_2 gets "1"
            // whether or not the source system is "手工", VAR_1 gets "2", and any other status stays
            // empty.
            if (EafcBaseBillConstant.EntityStatus.VAR_2.getValue().equals(entityStatus) && "手工".equals(billObj.getString("eafc_source_system")) && StringUtils.isEmpty(billObj.getString("eafc_sign_status"))) {
                billObj.set("eafc_sign_status", "1");
            } else if (EafcBaseBillConstant.EntityStatus.VAR_2.getValue().equals(entityStatus) && !"手工".equals(billObj.getString("eafc_source_system")) && StringUtils.isEmpty(billObj.getString("eafc_sign_status"))) {
                billObj.set("eafc_sign_status", "1");
            } else if (StringUtils.isEmpty(billObj.getString("eafc_sign_status")) && EafcBaseBillConstant.EntityStatus.VAR_1.getValue().equals(entityStatus)) {
                billObj.set("eafc_sign_status", "2");
            }
            //负责人默认值添加
            String dutyUser = billObj.getString("eafc_duty_user");
            // A blank responsible user defaults to the name of the user running the request.
            if (StringUtil.isBlank(dutyUser)) {
                billObj.set("eafc_duty_user", RequestContext.get().getUserName());
            }

            //归档年月默认值添加
            Date period = billObj.getDate("eafc_period");
            //业务日期
            DynamicObject business = QueryUtil.getDynamicObjectOrId("eafc_business_type", billObj.get("eafc_business"));
            // Archive year and month are set only for records whose business type resolves.
            if (business != null) {
                String busNum = business.getString("number");
                setArcDate(billObj, period);
                // Business-date defaults apply only when the batch's type has that date field and
                // the date is empty. A period anywhere in a month yields that month's last day.
                if (EafcCollectConstant.checkOtherTypeDzdye(busNum)) {
                    boolean bizDateExist = firstProperties.stream().anyMatch(item -> "eafc_biz_date".equals(item.getName()));
                    if (bizDateExist) {
                        Date bizDate = billObj.getDate("eafc_biz_date");
                        if (bizDate == null && period != null) {
                            billObj.set("eafc_biz_date", DateUtils.getLastDateOfMonthZone(period));//业务日期默认值为归档年月的月末时间
                        }
                    }
                } else if (EafcCollectConstant.checkOtherTypeSwzl(busNum)) {
                    boolean bizDateExist = firstProperties.stream().anyMatch(item -> "eafc_business_date".equals(item.getName()));
                    if (bizDateExist) {
                        Date bizDate = billObj.getDate("eafc_business_date");
                        if (bizDate == null && period != null) {
                            billObj.set("eafc_business_date", DateUtils.getLastDateOfMonthZone(period));//业务日期默认值为归档年月的月末时间
                        }
                    }
                }
            }

            // Entry rows of file type "1" are main files and the rest are attachments. For
            // example, five rows with two of type "1" give a file count of 2 and an attachment
            // count of 3.
            if (existEntry) {
                DynamicObjectCollection entryFiles = billObj.getDynamicObjectCollection("eafc_entryfile");
                long mainFileCount = entryFiles.stream().filter(item -> "1".equals(item.getString("eafc_filetype"))).count();
                billObj.set("eafc_attachment_count", entryFiles.size() - mainFileCount);
                billObj.set("eafc_filecount", mainFileCount);
            }

            // With a volume found, the file status is decided in order. A blank box number gives
            // VAR_3, entity status VAR_2 gives VAR_1, and anything else gives VAR_2. A volume id
            // with no matching row leaves these fields unchanged.
            if (volumeRelationId != 0) {
                DynamicObjectCollection volumeQuery = QueryServiceHelper.query("eafc_volume", "id,eafc_boxnumber", new QFilter("id", "=", volumeRelationId).toArray());
                if (!volumeQuery.isEmpty()) {
                    DynamicObject dynamicObject = volumeQuery.get(0);
                    String boxNum = dynamicObject.getString("eafc_boxnumber");
                    String volumeId = dynamicObject.getString("id");
                    billObj.set("eafc_volume_relationid", volumeId);
                    // The box number is copied from the volume unless the entity status is VAR_1.
                    if (!EafcBaseBillConstant.EntityStatus.VAR_1.getValue().equals(billObj.getString("eafc_entity_status"))) {
                        // 更新时 同步档盒号
                        billObj.set("eafc_box_no", boxNum);
                    }
                    if (StringUtils.isBlank(boxNum)) {
                        billObj.set("eafc_file_status", EafcBaseBillConstant.FileStatus.VAR_3.getValue());
                    } else if (EafcBaseBillConstant.EntityStatus.VAR_2.getValue().equals(entityStatus)) {
                        billObj.set("eafc_file_status", EafcBaseBillConstant.FileStatus.VAR_1.getValue());
                    } else {
                        billObj.set("eafc_file_status", EafcBaseBillConstant.FileStatus.VAR_2.getValue());
                    }
                }
            } else {
                // Without a volume, the link and box number are cleared and the file status falls
                // back to VAR_3.
                billObj.set("eafc_volume_relationid", 0L);
                billObj.set("eafc_box_no", null);
                billObj.set("eafc_file_status", EafcBaseBillConstant.FileStatus.VAR_3.getValue());
            }
            long start = System.currentTimeMillis();
            // Runs before the sign loop, so each entry's sign is built from the record as this
            // call leaves it.
            ArchiveUtil.updateBizData(impl, billObj);
            long end = System.currentTimeMillis();
            if (existEntry) {
                DynamicObjectCollection entryFiles = billObj.getDynamicObjectCollection("eafc_entryfile");
                entryFiles.forEach(item -> {
                    item.set("eafc_sign", getFileSign(impl, billObj, item));
                });
            }
            long l = end - start;
        }
    }

    /**
     * Stores the period itself as the archive year and the month plus one as a string, so a
     * getMonth value of 2 is stored as "3". A null period clears both fields.
     */
    private static void setArcDate(DynamicObject billObj, Date period) {
        if (period != null) {
            int month = DateUtils.getMonth(period);
            billObj.set("eafc_arc_year", period);
            billObj.set("eafc_arc_month", month + 1 + "");
        } else {
            billObj.set("eafc_arc_year", null);
            billObj.set("eafc_arc_month", null);
        }
    }

    /**
     * 往基础影像中保存其他类型业务数据
     *
     * @param dataEntities
     */
    private void saveWriteBaseBillByOther(DynamicObject[] dataEntities) {
        DynamicObject main;
        List<DynamicObject> baseBillList = new ArrayList<>();
        if (dataEntities.length > 0) {
            String formName = dataEntities[0].getDataEntityType().getName();
            if ("eafc_base_bill".equals(formName)) {
                return;
            }
            long notIdCount = Arrays.stream(dataEntities).filter(ext -> ext.getLong("id") == 0).count();
            long[] genLongIds = new long[0];
            if (notIdCount > 0) {
                // Ids are generated as in saveUpdateBill, one per record whenever any record lacks
                // an id.
                genLongIds = DBServiceHelper.genLongIds("tk_eafc_base_bill", dataEntities.length);
            }
            AtomicInteger idIndex = new AtomicInteger(0);
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject ext = dataEntities[i];
                if (ext.getLong("id") == 0) {
                    main = BusinessDataServiceHelper.newDynamicObject("eafc_base_bill");
                    // The new id is set on both the copy and the source record, so the two stay
                    // paired by id for later writes, deletes and sign lookups.
                    setProperty(ext, main);
                    long genLongId = genLongIds[idIndex.getAndAdd(1)];
                    main.set("id", genLongId);
                    ext.set("id", genLongId);
                    baseBillList.add(main);
                } else {
                    Object billId = ext.get("id");
                    // An existing eafc_base_bill row with this id is loaded and overwritten;
                    // otherwise a fresh object is filled from the record.
                    boolean exists = QueryServiceHelper.exists("eafc_base_bill", billId);
                    if (exists) {
                        main = BusinessDataServiceHelper.loadSingle(billId, "eafc_base_bill");
                        setProperty(ext, main);
                        baseBillList.add(main);
                    } else {
                        main = BusinessDataServiceHelper.newDynamicObject("eafc_base_bill");
                        setProperty(ext, main);
                        baseBillList.add(main);
                    }
                }
            }
            if (!baseBillList.isEmpty()) {
                SaveServiceHelper.save(baseBillList.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * 基础影像覆盖写到其他类型业务数据
     *
     * @param dataEntities
     */
    private void saveWriteOtherBillByBase(DynamicObject[] dataEntities) {
        Map<String, List<String>> allFieldKey = Collections.emptyMap();
        List<DynamicObject> addNewList = new ArrayList<>();
        List<DynamicObject> updateList = new ArrayList<>();
        if (dataEntities.length > 0) {
            DynamicObjectType firstDyType = dataEntities[0].getDynamicObjectType();
            String formName = firstDyType.getName();
            if (!"eafc_base_bill".equals(formName)) {
                return;
            }
            // Field keys are taken once from the first record's type and reused for every record.
            allFieldKey = EafcUtil.getEntityFieldKey(firstDyType);
        }
        for (DynamicObject billObj : dataEntities) {
            IDataEntityType dataEntityType = billObj.getDataEntityType();
            Object billId = billObj.getPkValue();
            dataEntityType.getName();
            String updateFormId = billObj.getString("eafc_business.eafc_billid");
            DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject(updateFormId);
            List<String> baseBillList = allFieldKey.get("eafc_base_bill");
            // Only the fields listed under eafc_base_bill are copied into the new object of the
            // target form.
            for (String baseKey : baseBillList) {
                newDynamicObject.set(baseKey, billObj.get(baseKey));
            }
            // Whether the target form already has this id decides between update and save.
            if (QueryServiceHelper.exists(updateFormId, billId)) {
                updateList.add(newDynamicObject);
            } else {
                addNewList.add(newDynamicObject);
            }
        }
        if (addNewList.size() > 0) {
            SaveServiceHelper.save(addNewList.toArray(new DynamicObject[0]));
        }
        if (updateList.size() > 0) {
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
        }
    }

    //要求数据档号
    private void requireDataArchiveNum(DynamicObject[] billObjs) {
        // 关联的卷id集合
        Set<Long> volumeIds = Arrays.asList(billObjs).stream().filter(item -> item.getLong("eafc_volume_relationid") != 0)
                .map(item -> item.getLong("eafc_volume_relationid")).collect(Collectors.toSet());
        // 获取卷集合
        DynamicObject[] volumeObjs = BusinessDataServiceHelper.load("eafc_volume", "id,eafc_archivenum", new QFilter("id", "in", volumeIds)
                .toArray());
        // Volumes linked to these records get the same archive-number rewrite as the records
        // themselves, and they are saved before the records are synced. Records without a volume
        // (id 0) add nothing to the volume set.
        if (volumeObjs != null && volumeObjs.length > 0) {
            for (DynamicObject volumeObj : volumeObjs) {
                String archiveNum = volumeObj.getString("eafc_archivenum");
                volumeObj.set("eafc_archivenum", replaceArchiveNum(archiveNum));
            }
            SaveServiceHelper.update(volumeObjs);
        }
        for (DynamicObject billObj : billObjs) {
            String archiveNum = billObj.getString("eafc_archivenum");
            billObj.set("eafc_archivenum", replaceArchiveNum(archiveNum));
        }
        // Runs after the records' archive numbers are rewritten in memory, so the sync sees the
        // new values.
        VolumeUtil.syncBaseBillData(billObjs);
    }

    private String replaceArchiveNum(String archiveNum) {
        // Moves the letter D ahead of the retention number in archive numbers. For example,
        // "X·30D-001" becomes "X·D30-001" and "X·10D-002" becomes "X·D10-002". The archive number
        // must not be null.
        return archiveNum.replace("·30D-", "·D30-").replace("·10D-", "·D10-");
    }

    /**
     * Copies every non-entry property of main from the property of the same name on ext. Entry
     * collections are skipped, so main's entry rows are left as they are.
     */
    private void setProperty(DynamicObject ext, DynamicObject main) {
        DataEntityPropertyCollection coll = main.getDynamicObjectType().getProperties();
        for (IDataEntityProperty prop : coll) {
            if (prop instanceof EntryProp) {
                continue;
            }
            main.set(prop.getName(), ext.get(prop.getName()));
        }
    }

    /**
     * Builds the sign stored on one file entry. For a saved eafc_base_bill record, the business
     * form's record with the same id is loaded, so the name is generated from the business data.
     */
    private String getFileSign(ICustomArcMetaGen metaGen, DynamicObject mainDynamicObject, DynamicObject fileDynamicObject) {
        int eafcEntityStatus = mainDynamicObject.getInt("eafc_entity_status");
        int fileType = fileDynamicObject.getInt("eafc_filetype");
        String fileName = fileDynamicObject.getString("eafc_filename");
        DynamicObject bizDynamicObject = mainDynamicObject;
        if (mainDynamicObject.getDynamicObjectType() != null && "eafc_base_bill".equals(mainDynamicObject.getDynamicObjectType().getName()) && mainDynamicObject.getLong("id") != 0) {
            String busNum = mainDynamicObject.getString("eafc_business.number");
            BusinessTypeDto businessTypeDto = BusinessTypeConfig.getBusinessObjCacheByBusNum(busNum);
            bizDynamicObject = BusinessDataServiceHelper.loadSingle(mainDynamicObject.getLong("id"), businessTypeDto.getFormId());
        }
        // A file of type 1 (main file) gets a generated name. Any other file keeps its own name,
        // with " 【纸】" appended when the entity status is 2.
        if (fileType == 1) {
            return metaGen.generateFileSignName(bizDynamicObject);
        } else {
            return fileName + (eafcEntityStatus == 2 ? " 【纸】" : "");
        }
    }
}
