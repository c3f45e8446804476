/*
 * Runs one-off data repair jobs over archive records, each started by a toolbar button whose key
 * itemClick matches. Jobs that touch many rows first show a confirmation dialog, and
 * confirmCallBack routes the answer by callback id to the job itself. repairSourceSys and
 * repairVolumeNo run twice: first with isUpdate false to count rows and ask Yes/No, then with true
 * to write. Most jobs collect primary keys, hand them to DataPagerExecHelper with a page size, and
 * in each page callback load the rows, change fields, and save through SaveServiceHelper or
 * VolumeUtil.syncBaseBillData. The requireAllData chain shares the arcOrgMap field, which
 * initArcOrg fills and getOrAddArcOrg extends, and addLog appends progress text to the eafc_log
 * field.
 */
package kd.eafc.base.formplugin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.aruse.EafcAruseBorrowApplyConstant;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.bos.CommonConst;
import kd.eafc.common.constant.syset.EafcArcOrgConstant;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.dto.perm.PermGeneralDto;
import kd.eafc.common.enums.InputInvoiceTypeEnum;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.helper.BusRelationHelper;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.util.CacheHelper;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcOrgUtil;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.common.util.formshow.BorrowApplyViewUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Form plugin, so every job runs on the thread that handles the user's click or dialog answer. The
 * page callbacks are anonymous classes that capture locals, so a local used inside them must stay
 * effectively final.
 */
public class DataRepairFormPlugin extends AbstractFormPlugin {

    /**
     * Shared logger for page progress and failures, for example a bank receipt that fails to
     * update or a lock-protected repair that throws KDBizException.
     */
    private static final Log log = LogFactory.getLog(DataRepairFormPlugin.class);
    private static final String EAFC_REQUIRE_ALL_DATA_KEY = "eafc_require_all_data";
    private static final String EAFC_GENERBRINGBYARCNUM_KEY = "eafc_generbringbyarcnum";
    private static final String EAFC_REQUIRE_DATA_KEY = "eafc_require_data";
    private static final String EAFC_AUTO_BRING_GENERAL_KEY = "eafc_auto_bring_general";
    private static final String EAFC_AUTO_BRING_ARCORG_PARENT_KEY = "eafc_bringarcorgparent";
    /**
     * The four *_CONFIRM_BACK strings are callback ids. itemClick passes one to a
     * ConfirmCallBackListener and confirmCallBack compares it again, so both sides must use the
     * same constant.
     */
    private static final String EAFC_REQUIRE_ALL_DATA_CONFIRM_BACK = "EAFC_REQUIRE_ALL_DATA_CONFIRM_BACK";
    private static final String EAFC_DELETE_ALL_DATA_CONFIRM_BACK = "EAFC_DELETE_ALL_DATA_CONFIRM_BACK";
    private static final String EAFC_REQUIRE_DATA_CONFIRM_BACK = "EAFC_REQUIRE_DATA_CONFIRM_BACK";
    /**
     * The constant's name and its string value differ. Only the value matters, because both the
     * listener in itemClick and the check in confirmCallBack go through this same constant.
     */
    private static final String EAFC_AUTO_BRING_GENERAL_CONFIRM_BACK = "EAFC_REQUIRE_GENERAL_CONFIRM_BACK";
    /**
     * Name of the distributed lock taken in confirmCallBack around requireAllData, so only one
     * holder of this name runs that repair at a time.
     */
    private static final String EAFC_ORGLISTPLUGIN_REQUIRE_ALL_DATA_LOCK = "EAFC_USERGROUP_USER_SYNC_USER_LOCK:";


    /**
     * Cache of archive-org records used by requireBaseData, requireOtherData and
     * requireOtherDataEntry. initArcOrg replaces it with a map keyed by eafc_orgfield.id, and
     * getOrAddArcOrg adds entries on demand, so it keeps entries from earlier runs on the same
     * plugin instance.
     */
    private Map<Object, DynamicObject> arcOrgMap = new HashMap<>();

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both toolbars register this plugin as the click listener, so buttons on either one reach
        // itemClick. A key missing from eafc_toolbarap or eafc_toolbarap2 would never fire.
        Toolbar toolbarAp = this.getControl("eafc_toolbarap");
        toolbarAp.addItemClickListener(this);
        Toolbar toolbar2Ap = this.getControl("eafc_toolbarap2");
        toolbar2Ap.addItemClickListener(this);

    }

    /**
     * Dispatches on the clicked item key. Cheap or self-contained repairs run at once. The
     * wide-reaching ones (general data, bringing general orgs, all data, delete) only open an
     * OK/Cancel dialog here and do their work later in confirmCallBack.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Passing false makes the job only count the affected rows and show them in a Yes/No
        // dialog. The actual update happens when confirmCallBack receives Yes and calls it again
        // with true.
        if ("eafc_repair_source_sys".equals(itemKey)) {
            repairSourceSys(false);
        } else if ("eafc_repair_volume".equals(itemKey)) {
            repairVolumeNo(false);
        } else if (EAFC_REQUIRE_DATA_KEY.equals(itemKey)) {
            ConfirmCallBackListener listener = new ConfirmCallBackListener(EAFC_REQUIRE_DATA_CONFIRM_BACK, this);
            this.getView().showConfirm("该操作会根据数据的归档组织带出全宗,是否继续该操作?", MessageBoxOptions.OKCancel, listener);
        } else if (EAFC_AUTO_BRING_GENERAL_KEY.equals(itemKey)) {
            ConfirmCallBackListener listener = new ConfirmCallBackListener(EAFC_AUTO_BRING_GENERAL_CONFIRM_BACK, this);
            this.getView().showConfirm("该操作会更新归档组织列表的所属全宗,是否继续该操作?", MessageBoxOptions.OKCancel, listener);
        } else if (EAFC_REQUIRE_ALL_DATA_KEY.equals(itemKey)) {
            ConfirmCallBackListener listener = new ConfirmCallBackListener(EAFC_REQUIRE_ALL_DATA_CONFIRM_BACK, this);
            this.getView().showConfirm("该操作会更新档案系统下所有无归档组织的数据,是否继续该操作?", MessageBoxOptions.OKCancel, listener);
        } else if ("eafc_delete_org".equals(itemKey)) {
            ConfirmCallBackListener listener = new ConfirmCallBackListener(EAFC_DELETE_ALL_DATA_CONFIRM_BACK, this);
            this.getView().showConfirm("该操作会删除档案系统下所有全宗的数据,是否继续该操作?", MessageBoxOptions.OKCancel, listener);
        } else if (EAFC_AUTO_BRING_ARCORG_PARENT_KEY.equals(itemKey)) {
            // 查询所有归档组织，分页回写上级归档组织
            List<Long> primaryKeys = CollectionUtil.convertToLongList(QueryServiceHelper.queryPrimaryKeys("eafc_arc_org", new QFilter[]{}, "id", 100000));
            // Each archive org's parent is rewritten page by page. At most 100000 ids are fetched,
            // and they are processed with 1000 as the page size, so each page costs one load, one
            // parent lookup and one save.
            DataPagerExecHelper<Long> dataHelper = new DataPagerExecHelper(primaryKeys, 1000, new HashMap());
            dataHelper.execProvidePager(new IDataPagerExec<Long>() {
                @Override
                public void pageProvideList(List<Long> pageList, Map<String, Object> params, int start, int end) {
                    // Loads only id and fpy_parent_arcorg, which is all the save needs to change
                    // for this page.
                    DynamicObject[] load = BusinessDataServiceHelper.load("eafc_arc_org", "id,fpy_parent_arcorg", new QFilter[]{new QFilter("id", "in", pageList)});
                    if (load != null && load.length > 0) {
                        // Parents are looked up for the whole page in one call. The result maps an
                        // org id to its parent id, and orgs without a parent are absent from it.
                        Map<Long, Long> parentIdMap = EafcOrgUtil.getParentIdMap(pageList);
                        List<DynamicObject> retObj = new ArrayList<>();
                        Arrays.stream(load).forEach(item -> {
                            Long arcOrgId = item.getLong("id");
                            Long parentId = parentIdMap.get(arcOrgId);
                            // A missing or zero parent is written as 0L, so top-level orgs end up
                            // with 0 in fpy_parent_arcorg rather than keeping an old value. Every
                            // loaded row is saved whether or not its parent changed.
                            if (parentId == null || parentId == 0) {
                                item.set("fpy_parent_arcorg", 0L);
                            } else {
                                item.set("fpy_parent_arcorg", parentId);
                            }
                            retObj.add(item);
                        });
                        if (!retObj.isEmpty()) {
                            SaveServiceHelper.save(retObj.toArray(new DynamicObject[0]));
                        }
                    }
                }
            });
        } else if ("eafc_repair_period".equals(itemKey)) {
            repairPeriod();
        } else if("eafc_arcorg_req_longnum".equals(itemKey)){
            repairArcOrgReqLongNum();
        } else if (EAFC_GENERBRINGBYARCNUM_KEY.equals(itemKey)) {
            // 全宗类型 全宗号和归档号使用一致
            DynamicObject[] load = BusinessDataServiceHelper.load("eafc_arc_org", "id,eafc_arcnumber,eafc_general_num,eafc_type",
                    new QFilter("eafc_type", "=", EafcArcOrgConstant.Type.VAR_2.getValue())
                            .and("eafc_general_num", "is not null", "").toArray());
            // Copies eafc_arcnumber into an empty eafc_general_num for orgs of type VAR_2. The
            // query's "is not null" filter still admits empty strings, which is why each row is
            // checked again for a blank general number and a non-blank archive number before it is
            // changed.
            List<DynamicObject> updateList = new ArrayList<>();
            if (load != null && load.length > 0) {
                for (DynamicObject dyObj : load) {
                    String generalNum = dyObj.getString("eafc_general_num");
                    String arcnumber = dyObj.getString("eafc_arcnumber");
                    if (StringUtil.isBlank(generalNum) && StringUtil.isNotBlank(arcnumber)) {
                        // The type check repeats the query filter, so only VAR_2 rows reach
                        // updateList even if the loaded set were wider.
                        if (EafcArcOrgConstant.Type.VAR_2.getValue().equals(dyObj.getString("eafc_type"))) {
                            dyObj.set("eafc_general_num", arcnumber);
                            updateList.add(dyObj);
                        }
                    }
                }
                // Only rows collected in updateList are written. With none collected, an empty
                // array is passed.
                SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
            }
            // Reports how many rows were changed, for example "更新了 0 条数据" when every VAR_2 org
            // already had a general number.
            this.getView().showSuccessNotification("更新了 " + updateList.size() + " 条数据");
        } else if ("fpy_repair_tradedate".equals(itemKey)) {
            repairBankTradeDate();
        } else if ("fpy_repair_filesign".equals(itemKey)) {
            repairFileSign();
        } else if ("fpy_repair_logdesc".equals(itemKey)) {
            repairLogDesc();
        } else if ("fpy_repair_invoiceorg".equals(itemKey)) {
            repairInvoiceOrg();
        } else if("fpy_repair_catemanager".equals(itemKey)) {
            repairCateManager();
        } else if("fpy_repair_history_aruse".equals(itemKey)){
            repairHistoryAruse();
        } else if("fpy_repair_his_isvoucher".equals(itemKey)){
            repairHisVoucherRelation();
        }
    }

    /**
     * Rebuilds the archive-org tree, rewrites each node's full-id path from it, then refreshes the
     * org cache. The refresh comes last, so the cache is rebuilt after the structure ids have been
     * rewritten.
     */
    private void repairArcOrgReqLongNum() {
        Map<String, TreeNode> arcTreeMap = EafcOrgUtil.queryEafcOrgStruct(true);
        EafcOrgUtil.updateStructFullIds(arcTreeMap);
        EafcOrgUtil.updateOrgCache();
    }

    /**
     * Loads every archive org with id, name and number, writes each name back with its own value,
     * and saves all rows in one call, so every record passes through the save path with its name
     * field set.
     */
    private void repairArcOrgMulLang() {
        DynamicObject[] load = BusinessDataServiceHelper.load("eafc_arc_org", "id,name,number", new QFilter[]{});
        for (DynamicObject obj : load) {
            String name = obj.getString("name");
            obj.set("name", name);
        }
        SaveServiceHelper.save(load);
    }

    /**
     * Fills eafc_general_org on the base table and five other forms from each row's eafc_arcorg.
     * It uses a local map of all archive orgs keyed by id, loaded fresh on each call, not the
     * arcOrgMap field. Called from confirmCallBack after the user confirms.
     */
    public void requireAllDataGeneralData() {
        // 查询所有的归档组织
        Map<Object, DynamicObject> arcOrgMap = QueryUtil.loadToMap(new QFilter[]{}, "eafc_arc_org",
                "id,eafc_type,eafc_general_org,eafc_general_num,eafc_arcnumber");
        // 查询并更新基础表
        requireGeneralBaseData(arcOrgMap);
        // 查询并更新发票子表
        requireGeneralOtherData("eafc_invoice", arcOrgMap);
        // 查询并更新案卷子表
        requireGeneralOtherData("eafc_volume", arcOrgMap);
        // 查询并更新接收卷内的全宗
        requireGeneralOtherData("eafc_archive_log", arcOrgMap);
        // 查询并更新接收件内的卷内日志
        requireGeneralOtherData("eafc_archive_detail_log", arcOrgMap);
        // 查询并更新凭证盒
        requireGeneralOtherData("eafc_voucher_soft_box", arcOrgMap);
    }

    /**
     * Derives eafc_general_org from eafc_arcorg for one form, page by page. If the arc org is
     * missing from the map, the general org is cleared. If its type is VAR_2, the arc org is its
     * own general org. Otherwise its eafc_general_org is copied.
     */
    private void requireGeneralOtherData(final String formId, Map<Object, DynamicObject> arcOrgMap) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formId);
        DynamicProperty arcOrgProp = dataEntityType.getProperty("eafc_arcorg");
        DynamicProperty generalProp = dataEntityType.getProperty("eafc_general_org");
        // The form is skipped only when it has neither property. If just one is present the loop
        // still runs, and the load and set calls then refer to the missing field.
        if (arcOrgProp == null && generalProp == null) {
            return;
        }
        // Only ids whose eafc_arcorg is set are paged. Rows without an arc org are never loaded,
        // and inside the page they are also skipped by the null check on arcOrg.
        List<Object> baseBillIds = QueryUtil.queryId(formId, "id",
                new QFilter("eafc_arcorg", "is not null", 0L).toArray());
        DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper(baseBillIds, 1000, new HashMap());
        dataHelper.execProvidePager(new IDataPagerExec<Object>() {
            @Override
            public void pageProvideList(List<Object> pageList, Map<String, Object> params, int start, int end) {
                DynamicObject[] load = BusinessDataServiceHelper.load(formId,
                        "eafc_arcorg,eafc_general_org", new QFilter[]{new QFilter("id", "in", pageList)});
                if (load != null && load.length > 0) {
                    List<DynamicObject> retObj = new ArrayList<>();
                    Arrays.stream(load).forEach(item -> {
                        DynamicObject arcOrg = item.getDynamicObject("eafc_arcorg");
                        if (arcOrg != null) {
                            long arcOrgId = arcOrg.getLong("id");
                            // The map is keyed by the archive org's id. A row pointing at an org
                            // that no longer exists finds null here and gets its general org
                            // cleared.
                            DynamicObject tmpArcOrg = arcOrgMap.get(arcOrgId);
                            if(tmpArcOrg == null){
                                item.set("eafc_general_org",null);
                            }else{
                                // Example: an arc org of type VAR_2 becomes the general org of the
                                // row itself. An org of any other type passes on whatever general
                                // org it points to, which may itself be null.
                                if (EafcArcOrgConstant.Type.VAR_2.getValue().equals(tmpArcOrg.getString("eafc_type"))) {
                                    item.set("eafc_general_org", tmpArcOrg);
                                } else {
                                    DynamicObject generalOrg = tmpArcOrg.getDynamicObject("eafc_general_org");
                                    item.set("eafc_general_org", generalOrg);
                                }
                            }
                            retObj.add(item);
                        }
                    });
                    if (!retObj.isEmpty()) {
                        // Every row that had an arc org is saved, including rows whose general org
                        // did not change.
                        SaveServiceHelper.save(retObj.toArray(new DynamicObject[0]));
                    }
                }
            }
        });
    }

    /**
     * 基础表有三个全宗的字段 eafc_general_org eafc_arcorg org
     * @param arcOrgMap 归档组织，key为归档组织id
     */
    private void requireGeneralBaseData(Map<Object, DynamicObject> arcOrgMap) {
        // Same general-org derivation as requireGeneralOtherData, applied to eafc_base_bill. Rows
        // also need a non-null eafc_business, and they are written through
        // VolumeUtil.syncBaseBillData. The field list loaded here is the one repairVolumeNo and
        // requireBaseData load before calling that same method.
        List<Object> baseBillIds = QueryUtil.queryId("eafc_base_bill", "id",
                new QFilter("eafc_arcorg", "is not null", 0L).toArray());
        DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper(baseBillIds, 1000, new HashMap());
        dataHelper.execProvidePager(new IDataPagerExec<Object>() {
            @Override
            public void pageProvideList(List<Object> pageList, Map<String, Object> params, int start, int end) {
                DynamicObject[] load = BusinessDataServiceHelper.load("eafc_base_bill",
                        "id,eafc_data_stauts,eafc_file_status,eafc_file_code,eafc_check_result,eafc_inspect_status,eafc_business,eafc_volume_relationid,eafc_volume,eafc_remove_symbol,eafc_remove_reason,eafc_sign_status,eafc_entity_status,eafc_arcorg,eafc_general_org",
                        new QFilter[]{new QFilter("id", "in", pageList)});
                if (load != null && load.length > 0) {
                    List<DynamicObject> retObj = new ArrayList<>();
                    Arrays.stream(load).forEach(item -> {
                        DynamicObject arcOrg = item.getDynamicObject("eafc_arcorg");
                        DynamicObject business = item.getDynamicObject("eafc_business");
                        // Base rows without a business type are left untouched even when they
                        // carry an arc org.
                        if (arcOrg != null && business != null) {
                            long arcOrgId = arcOrg.getLong("id");
                            DynamicObject tmpArcOrg = arcOrgMap.get(arcOrgId);
                            if(tmpArcOrg == null){
                                item.set("eafc_general_org",null);
                            }else{
                                if (EafcArcOrgConstant.Type.VAR_2.getValue().equals(tmpArcOrg.getString("eafc_type"))) {
                                    item.set("eafc_general_org", tmpArcOrg);
                                } else {
                                    DynamicObject generalOrg = tmpArcOrg.getDynamicObject("eafc_general_org");
                                    item.set("eafc_general_org", generalOrg);
                                }
                            }
                            retObj.add(item);
                        }
                    });
                    if (!retObj.isEmpty()) {
                        // Changed rows go through VolumeUtil.syncBaseBillData instead of
                        // SaveServiceHelper, the same write path repairVolumeNo, repairSourceSys
                        // and repairPeriod use for eafc_base_bill.
                        VolumeUtil.syncBaseBillData(retObj);
                    }
                }
            }
        });
    }

    /**
     * Sets each type VAR_1 archive org's eafc_general_org to the general org found along its
     * structure path, and gives every other org eafc_general_num equal to its eafc_arcnumber. All
     * orgs are loaded into a local map, their structure paths are read with SQL in pages of 1000,
     * and PermGeneralDto collects the org-to-general mapping across pages before everything is
     * saved at once.
     */
    public void requireArcOrgBringGeneralData(){
        // The comma-separated list of all general org ids comes from the cache. When the cache is
        // blank, EafcOrgUtil recomputes it, and the name suggests it writes the cache back.
        String allGeneralString = CacheHelper.get(CacheDbEnum.EAFC, EafcOrgUtil.ALL_GENERAL_ORG_CACHE_KEY);
        List<Long> generalOrgIdList = new ArrayList<>();
        if(StringUtil.isBlank(allGeneralString)){
            allGeneralString = EafcOrgUtil.getGeneralOrgAndUpdateCache();
        }
        if(StringUtil.isNotBlank(allGeneralString)){
            // Example: a cached value "11,12" yields the list [11, 12]. A blank value leaves the
            // list empty, and a non-numeric element makes Long.parseLong throw.
            generalOrgIdList.addAll(Arrays.stream(allGeneralString.split(",")).map(e -> Long.parseLong(e)).collect(Collectors.toList()));
        }
        // The dto is final and shared by every page callback, so the mapping from buildGeneral
        // builds up over all pages before it is read after paging ends.
        final PermGeneralDto generalDto = new PermGeneralDto(generalOrgIdList);
        final String routeKey = EafcBaseBillConstant.DT.getDBRouteKey();
        Map<Object, DynamicObject> arcOrgMap = QueryUtil.loadToMap(new QFilter[]{}, "eafc_arc_org",
                "id,eafc_type,eafc_general_org,eafc_general_num,eafc_arcnumber");
        // Pages over every archive org id, but the SQL below keeps only orgs whose fk_eafc_type is
        // '1'.
        DataPagerExecHelper<Long> execHelper = new DataPagerExecHelper(CollectionUtil.convertToLongList(arcOrgMap.keySet()),1000,new HashMap<>());
        execHelper.execProvidePager(new IDataPagerExec<Long>(){

            @Override
            public void pageProvideList(List<Long> pageList, Map<String, Object> params, int start, int end) {
                // Returning early also keeps the SQL from ending with an empty "in ()" list.
                if(pageList.isEmpty()){
                    return;
                }
                Long[] arcOrgIds = pageList.toArray(new Long[0]);
                StringBuilder sql = new StringBuilder();
                // Joins the structure table to the org table to get each org's full-id path, which
                // buildGeneral uses to find the general org above it.
                sql.append("select stru.fk_eafc_arcorg as fk_eafc_arcorg,stru.fk_eafc_fullfid as fk_eafc_fullfid ")
                        .append(" from tk_eafc_org_structure stru left join tk_eafc_orga orga on stru.fk_eafc_arcorg = orga.fid ")
                        .append(" where orga.fk_eafc_type = '1' and orga.fid in (");

                // One "?" per id, separated by ", ". For three ids the clause becomes "in (?, ?,
                // ?)", matching the three values bound from arcOrgIds.
                for(int i = 0 ; i < pageList.size() ; i++){
                    sql.append("?");
                    if(i < arcOrgIds.length - 1){
                        sql.append(", ");
                    }
                }
                sql.append(")");
                // Runs on the route of the base-bill entity's database. Ids are bound as
                // parameters, not spliced into the SQL, and the handler returns a map from org id
                // to its path ids.
                Map<Long, List<Long>> fullIdMap = DB.query(new DBRoute(routeKey), sql.toString(), arcOrgIds, rs -> {
                    Map<Long, List<Long>> ret = new HashMap<>();
                    while (rs.next()) {
                        String fullFid = rs.getString("fk_eafc_fullfid");
                        long relArcOrgId = rs.getLong("fk_eafc_arcorg");
                        // 存在数据为空的情况
                        if(StringUtil.isNotBlank(fullFid)){
                            // Example: a path "1!5!9" becomes [1, 5, 9]. Rows with a blank path
                            // are skipped, so those orgs get no entry and later keep their current
                            // general org.
                            String[] split = fullFid.split("!");
                            ret.put(relArcOrgId, CollectionUtil.convertToLongList(split));
                        }
                    }
                    return ret;
                });
                // 根据结构全路径构建所属全宗
                generalDto.buildGeneral(fullIdMap);
            }
        });
        // Read only after every page has run, so it holds the mapping built from all pages.
        Map<Long, Long> jgRelGeneralMap = generalDto.getJgRelGeneralMap();
        Collection<DynamicObject> arcOrgList = arcOrgMap.values();
        for(DynamicObject arcOrg : arcOrgList){
            long arcOrgId = arcOrg.getLong("id");
            String type = arcOrg.getString("eafc_type");
            // Orgs of type VAR_1 take their general org from the map. An id that is missing or 0
            // leaves the field as it was.
            if(EafcArcOrgConstant.Type.VAR_1.getValue().equals(type)){
                Long generalId = jgRelGeneralMap.get(arcOrgId);
                // 获取所属全宗
                if(generalId != null && generalId != 0){
                    // The general org object is taken from the same local map, so an id not among
                    // the loaded orgs sets null.
                    DynamicObject tmpGeneralObj = arcOrgMap.get(generalId);
                    arcOrg.set("eafc_general_org",tmpGeneralObj);
                }
            }else {
                // 实体全宗设置对应的全宗号
                String arcNumber = arcOrg.getString("eafc_arcnumber");
                // Every org that is not VAR_1 gets its general number copied from its archive
                // number, overwriting any existing value, including with blank.
                arcOrg.set("eafc_general_num",arcNumber);
            }
        }

        // Saves every loaded org in one call, including VAR_1 orgs whose general org did not
        // change.
        SaveServiceHelper.save(arcOrgList.toArray(new DynamicObject[0]));
    }

    /**
     * 根据就档案的全宗建立相应组织数据之间的关系
     */
    public void requireArcOrgData() {
        // Builds a map from organisation id to archive number from eafc_general_archive_base,
        // keeping only rows with a non-blank number and a non-zero org.
        DynamicObjectCollection baseBillCol = QueryServiceHelper.query("eafc_general_archive_base",
                "number,eafc_org.id", new QFilter[]{});
        Map<Long, String> archiveNumMap = new HashMap<>();
        for (int i = 0; i < baseBillCol.size(); i++) {
            DynamicObject baseObj = baseBillCol.get(i);
            String number = baseObj.getString("number");
            long orgId = baseObj.getLong("eafc_org.id");
            if (StringUtil.isNotBlank(number) && orgId != 0) {
                // Duplicate org ids overwrite earlier entries. With two rows for org 7, the number
                // read last wins.
                archiveNumMap.put(orgId, number);
            }
        }
        QFilter[] filter = new QFilter[]{};
        // Loads every eafc_org row using the full field list of eafc_arc_org. The loop below reads
        // eafc_orgfield and eafc_type from these rows.
        DynamicObject[] arcObjs = BusinessDataServiceHelper.load("eafc_org",EafcUtil.getAllFieldSql("eafc_arc_org"), filter);
        if (arcObjs != null && arcObjs.length > 0) {
            // One set shared by all items, so numbers generated by getEafcOrgNum during this run
            // can be tracked across rows.
            Set<String> usedNumbers = new HashSet<>();
            // 1. 根据组织ID关联号全宗号
            Arrays.stream(arcObjs).forEach(item -> {
                String number = item.getString("number");
                // Every row takes number and name from its linked eafc_orgfield. A row whose
                // organisation has an archive number in the map also takes that number as
                // eafc_arcnumber.
                String oldNumber = archiveNumMap.get(item.getLong("eafc_orgfield.id"));
                if(StringUtils.isNotBlank(oldNumber)){
                    item.set("number",item.getString("eafc_orgfield.number"));
                    item.set("name",item.getString("eafc_orgfield.name"));
                    item.set("eafc_arcnumber",oldNumber);
                }else {
                    item.set("number",item.getString("eafc_orgfield.number"));
                    item.set("name",item.getString("eafc_orgfield.name"));
                }
                String arcNumber = item.getString("eafc_arcnumber");
                String type = item.getString("eafc_type");
                // A VAR_2 row left without an archive number, even after the step above, gets a
                // generated one.
                if (EafcArcOrgConstant.Type.VAR_2.getValue().equals(type)) {
                    if (StringUtil.isBlank(arcNumber)) {
                        item.set("eafc_arcnumber", EafcOrgUtil.getEafcOrgNum(usedNumbers));
                    }
                }
            });
            // Writes all rows, then rebuilds the structure data and cache. The rebuild runs even
            // when no rows were loaded.
            SaveServiceHelper.update(arcObjs);
        }
        // 更新结构数据,并将num和名称数据放入缓存
        EafcOrgUtil.updateEafcOrgStructRequire();

    }

    /**
     * 修复基础表的案卷号
     *
     * @param isUpdate 为false时只提示需要调整的条数
     */
    private void repairVolumeNo(boolean isUpdate) {


        // 1. 只修复非发票类的案卷号
        DynamicObject[] baseBillDyObjs = BusinessDataServiceHelper.load("eafc_base_bill",
                "id,eafc_data_stauts,eafc_file_status,eafc_file_code,eafc_check_result,eafc_inspect_status,eafc_business,eafc_volume_relationid,eafc_volume,eafc_remove_symbol,eafc_remove_reason,eafc_sign_status,eafc_entity_status",
                new QFilter("eafc_business.number", "not in", "FP")
                        .and("eafc_business", "is not null", 0L).and("eafc_business", "!=", 0L)
                        .toArray());

        // Groups rows by eafc_volume_relationid, so each group is filled from the one volume with
        // that id.
        Map<Long, List<DynamicObject>> baseBillGroup = Arrays.stream(baseBillDyObjs)
                .collect(Collectors.groupingBy(item -> item.getLong("eafc_volume_relationid")));

        // The count, the dialog and the writes run in a required transaction. Any Throwable is
        // logged to eafc_log, marks the transaction for rollback and is rethrown.
        try (TXHandle h = TX.required()) {
            try {
                StringBuffer msgSb = new StringBuffer();
                // 基础表
                String msg = "共有" + baseBillDyObjs.length + "条需要调整的基表记录!";
                addLog(msg);
                msgSb.append(msg);
                // 2. 更新档案录入信息
                if (isUpdate) {
                    // 获取其余非发票的数据，更新其的案卷号
                    if (!baseBillGroup.isEmpty()) {
                        // The volume number of all referenced volumes is loaded in one query, as a
                        // map from volume id to volume row.
                        Map<Long, DynamicObject> volumeNoMap = QueryUtil.loadToMapById(baseBillGroup.keySet().toArray(),
                                "eafc_volume", "eafc_eafc_volume");
                        baseBillGroup.entrySet().forEach(item -> {
                            Long volumeId = item.getKey();
                            List<DynamicObject> baseBillValues = item.getValue();
                            DynamicObject volume = volumeNoMap.get(volumeId);
                            // A group whose volume no longer exists gets its eafc_volume cleared,
                            // so stale numbers do not survive.
                            if (volume != null) {
                                String volumeNo = volume.getString("eafc_eafc_volume");
                                baseBillValues.stream().forEach(val -> {
                                    val.set("eafc_volume", volumeNo);
                                });
                            } else {
                                baseBillValues.stream().forEach(val -> {
                                    val.set("eafc_volume", null);
                                });
                            }
                        });
                        // The whole loaded array is synced, covering every group, including rows
                        // whose number was cleared.
                        VolumeUtil.syncBaseBillData(baseBillDyObjs);
                    }
                    addLog("操作完成");
                } else {
                    // With isUpdate false, the count is only shown in a Yes/No dialog. The
                    // "repairVolumeNo" callback id brings the answer back to confirmCallBack,
                    // which calls this again with true.
                    getView().showConfirm(msgSb.toString(), MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener("repairVolumeNo", this));
                }
            } catch (Throwable throwable) {
                addLog(EafcUtil.collectExceptionStackMsg(throwable));
                h.markRollback();
                throw throwable;
            }
        }
    }

    /**
     * 发票子表 、 基表的来源系统是手动 需要更新成”手工“
     *
     * @param isUpdate 为false时只提示需要调整的条数
     */
    private void repairSourceSys(boolean isUpdate) {
        // Everything runs in one transaction. If the base-bill sync or the invoice update throws,
        // both are marked for rollback together.
        try (TXHandle h = TX.required()) {
            try {
                StringBuffer msgSb = new StringBuffer();
                // 基础表
                DynamicObject[] baseBillDyObjs = BusinessDataServiceHelper.load("eafc_base_bill",
                        "id,eafc_data_stauts,eafc_file_status,eafc_file_code,eafc_check_result,eafc_inspect_status,eafc_business,eafc_volume_relationid,eafc_volume,eafc_remove_symbol,eafc_remove_reason,eafc_sign_status,eafc_entity_status,eafc_source_system",
                        new QFilter("eafc_source_system", "=", "3")
                                .and("eafc_business.number", "not in", "FP")
                                .and("eafc_business", "is not null", 0L).and("eafc_business", "!=", 0L)
                                .toArray());
                String msg = "共有" + baseBillDyObjs.length + "条需要调整的基表手工的记录!";
                addLog(msg);
                msgSb.append(msg);
                // Rows are changed in memory even on the counting pass. Nothing is written unless
                // isUpdate is true.
                Arrays.stream(baseBillDyObjs).forEach(item -> {
                    item.set("eafc_source_system", "手工");
                });
                // 发票
                DynamicObject[] invoices = BusinessDataServiceHelper.load("eafc_invoice", "eafc_source_system",
                        new QFilter("eafc_source_system", "=", "3")
                                .toArray());
                // msg is reused. The dialog text is the base-bill count sentence followed directly
                // by the invoice count sentence.
                msg = "共有" + invoices.length + "条需要调整的发票手工的记录!";
                addLog(msg);
                msgSb.append(msg);
                Arrays.stream(invoices).forEach(item -> {
                    item.set("eafc_source_system", "手工");
                });

                // 2. 更新档案录入信息
                if (isUpdate) {
                    // Each write is skipped when its array is empty, so a repair with no base-bill
                    // rows still updates invoices.
                    if (baseBillDyObjs.length > 0) {
                        VolumeUtil.syncBaseBillData(baseBillDyObjs);
                    }
                    if (invoices.length > 0) {
                        SaveServiceHelper.update(invoices);
                    }
                    addLog("操作完成");
                } else {
                    // The callback id "repairSourceSys" must match the check in confirmCallBack,
                    // or the confirmed run never happens.
                    getView().showConfirm(msgSb.toString(), MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener("repairSourceSys", this));
                }
            } catch (Throwable throwable) {
                // The stack text is appended to eafc_log before the rethrow, so the form shows the
                // failure even though the transaction is rolled back.
                addLog(EafcUtil.collectExceptionStackMsg(throwable));
                h.markRollback();
                throw throwable;
            }
        }
    }

    /**
     * Routes each dialog answer by callback id. The two Yes/No repair dialogs compare result
     * values with Yes. The toolbar confirmations compare the result object with
     * MessageBoxResult.Yes. Any other answer does nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        MessageBoxResult result = evt.getResult();
        String callBackId = evt.getCallBackId();
        if ("repairSourceSys".equals(callBackId)) {
            if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                repairSourceSys(true);
            }
        } else if ("repairVolumeNo".equals(callBackId)) {
            if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                repairVolumeNo(true);
            }
        } else if (EAFC_REQUIRE_ALL_DATA_CONFIRM_BACK.equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(result)) {
                // The distributed lock is held for the whole requireAllData run.
                // Try-with-resources closes it after the inner finally has already unlocked it.
                try (DLock lock = DLock
                        .create(EAFC_ORGLISTPLUGIN_REQUIRE_ALL_DATA_LOCK)) {
                    // Blocks until the lock is free, so a second confirmation waits for the first
                    // run instead of repairing in parallel.
                    lock.lock();
                    try {
                        requireAllData();
                    } catch (KDBizException e1) {
                        this.getView().showTipNotification("修复数据失败,详情看日志");
                        log.info(EafcUtil.collectExceptionStackMsg(e1));
                    } finally {
                        // 释放锁
                        lock.unlock();
                    }
                }
            }

        } else if (EAFC_DELETE_ALL_DATA_CONFIRM_BACK.equals(callBackId)) {
            // Deletes every archive org and every org structure row with an empty filter, then
            // reports completion. The dialog shown in itemClick is the only guard.
            if (MessageBoxResult.Yes.equals(result)) {
                DeleteServiceHelper.delete("eafc_arc_org", new QFilter[]{});
                DeleteServiceHelper.delete("eafc_org_structure", new QFilter[]{});
                this.getView().showSuccessNotification("删除完成");
            }
        } else if (EAFC_REQUIRE_DATA_CONFIRM_BACK.equals(callBackId)) {
            // The success notice is shown after requireAllDataGeneralData returns, so an exception
            // from it skips the notice.
            if (MessageBoxResult.Yes.equals(result)) {
                requireAllDataGeneralData();
                this.getView().showSuccessNotification("已修复数据的全宗");
            }
        } else if (EAFC_AUTO_BRING_GENERAL_CONFIRM_BACK.equals(callBackId)) {
            // Brings general orgs onto archive orgs, then notifies. As above, an exception skips
            // the notice.
            if (MessageBoxResult.Yes.equals(result)) {
                requireArcOrgBringGeneralData();
                this.getView().showSuccessNotification("已修复数据的全宗");
            }
        }
    }

    private void addLog(String msg) {
        // Appends a newline and the message to the current eafc_log value. Because Java
        // concatenation renders null as "null", an empty log starts with "null" followed by the
        // message.
        this.getModel().setValue("eafc_log", this.getModel().getValue("eafc_log") + "\n" + msg);
    }

    /**
     * Fills eafc_arcorg from each row's organisation field across the base table and sixteen other
     * forms, then one entry table. initArcOrg must run first, because requireBaseData only reads
     * arcOrgMap and never loads missing orgs, while the other steps add missing orgs through
     * getOrAddArcOrg.
     */
    public void requireAllData() {
        // 查询所有的归档组织,key：组织id value: 归档组织
        initArcOrg();

        // 1、基础表
        // 查询并更新基础表
        requireBaseData();
        // 发票子表
        requireOtherData("eafc_invoice", "eafc_org");
        // 案卷子表
        requireOtherData("eafc_volume", "eafc_org");
        // 接收卷内的全宗
        requireOtherData("eafc_arc_record_vol_log", "eafc_org");
        // 接收件内日志
        requireOtherData("eafc_arc_record_bil_log", "eafc_org");
        // 登记簿
        requireOtherData("eafc_record_save", "eafc_org");
        // 凭证盒
        requireOtherData("eafc_voucher_soft_box", "eafc_org");
        // 自动拆卷换卷方案
        requireOtherData("eafc_autovolume_scheme", "org");
        // 入库方案配置
        requireOtherData("eafc_store_config_base", "useorg");
        // 接收日志
        requireOtherData("eafc_archive_log", "org");
        // 接收日志详情
        requireOtherData("eafc_archive_detail_log", "org");
        // 电子档案移交单表
        requireOtherData("eafc_archive_info", "eafc_org");
        // 检验方案表
        requireOtherData("eafc_inspect_schema", "createorg");
        // 影像整理需求
        requireOtherData("eafc_im_project_exec_log", "eafc_org");
        // 影像整理工作日志
        requireOtherData("eafc_im_proj_exec_sub_log", "eafc_org");
        // 影像同步日志
        requireOtherData("eafc_image_syn_log", "org");
        // 借阅表
        requireOtherData("eafc_aruse_borrow_apply", "org");

        // The entry rows of eafc_im_project are handled separately, because their organisation
        // field sits in the eafc_entryentity_org entry rather than on the header.
        requireOtherDataEntry("eafc_im_project", "eafc_entryentity_org", "eafc_org");
        this.getView().showSuccessNotification("修复完成");
    }

    /**
     * Sets eafc_arcorg on base rows whose org is set, using the preloaded arcOrgMap. Rows whose
     * org has no archive org, or whose business is null, are skipped and keep their current value.
     */
    private void requireBaseData() {
        List<Object> baseBillIds = QueryUtil.queryId("eafc_base_bill", "id",
                new QFilter("org", "is not null", 0L).toArray());
        DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper(baseBillIds, 1000, new HashMap());
        dataHelper.execProvidePager(new IDataPagerExec<Object>() {
            @Override
            public void pageProvideList(List<Object> pageList, Map<String, Object> params, int start, int end) {
                DynamicObject[] load = BusinessDataServiceHelper.load("eafc_base_bill",
                        "id,eafc_data_stauts,eafc_file_status,eafc_file_code,eafc_check_result,eafc_inspect_status,eafc_business,eafc_volume_relationid,eafc_volume,eafc_remove_symbol,eafc_remove_reason,eafc_sign_status,eafc_entity_status,eafc_arcorg,org",
                        new QFilter[]{new QFilter("id", "in", pageList)});
                if (load != null && load.length > 0) {
                    List<DynamicObject> retObj = new ArrayList<>();
                    Arrays.stream(load).forEach(item -> {
                        // Reads the org id through the "org.id" path, and the map lookup uses that
                        // organisation id, matching the eafc_orgfield.id keys initArcOrg stores.
                        long orgId = item.getLong("org.id");
                        DynamicObject arcOrg = arcOrgMap.get(orgId);
                        DynamicObject business = item.getDynamicObject("eafc_business");
                        // 存在老数据无归档组织
                        if (arcOrg != null && business != null) {
                            // The archive org record itself is set on the row, and only changed
                            // rows are collected for the sync below.
                            item.set("eafc_arcorg", arcOrg);
                            retObj.add(item);
                        }
                    });
                    if (!retObj.isEmpty()) {
                        // Written through VolumeUtil.syncBaseBillData, like other base-table
                        // repairs in this class.
                        VolumeUtil.syncBaseBillData(retObj);
                    }
                }
            }
        });
    }

    /**
     * Sets eafc_arcorg on one form from the organisation in orgField, for example "org", "useorg"
     * or "createorg", depending on the form. Missing archive orgs are loaded through
     * getOrAddArcOrg, so arcOrgMap grows as forms are processed.
     */
    private void requireOtherData(final String formId, final String orgField) {
        List<Object> baseBillIds = QueryUtil.queryId(formId, "id",
                new QFilter(orgField, "is not null", 0L).toArray());
        DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper(baseBillIds, 1000, new HashMap());
        dataHelper.execProvidePager(new IDataPagerExec<Object>() {
            @Override
            public void pageProvideList(List<Object> pageList, Map<String, Object> params, int start, int end) {
                // Only eafc_arcorg and the org field are loaded, so update writes back just the
                // archive org change.
                DynamicObject[] load = BusinessDataServiceHelper.load(formId, "eafc_arcorg," +
                        orgField, new QFilter[]{new QFilter("id", "in", pageList)});
                if (load != null && load.length > 0) {
                    List<DynamicObject> retObj = new ArrayList<>();
                    Arrays.stream(load).forEach(item -> {
                        long orgId = item.getLong(orgField + ".id");
                        // An org id of 0, or an org with no archive org, yields null, and the row
                        // is left out of the update.
                        DynamicObject arcOrg = getOrAddArcOrg(orgId);
                        if (arcOrg != null) {
                            item.set("eafc_arcorg", arcOrg);
                            retObj.add(item);
                        }
                    });
                    if (!retObj.isEmpty()) {
                        // Update, not save, so only loaded fields are written and no save
                        // operation runs on these forms.
                        SaveServiceHelper.update(retObj.toArray(new DynamicObject[0]));
                    }
                }
            }
        });
    }

    /**
     * Same as requireOtherData, but the org and archive-org fields live on the entry rows named by
     * entryId, and the filter uses "entry.field" paths.
     */
    private void requireOtherDataEntry(final String formId, String entryId, final String orgField) {
        List<Object> baseBillIds = QueryUtil.queryId(formId, "id",
                new QFilter(entryId + "." + orgField, "is not null", 0L).toArray());
        DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper(baseBillIds, 1000, new HashMap());
        dataHelper.execProvidePager(new IDataPagerExec<Object>() {
            @Override
            public void pageProvideList(List<Object> pageList, Map<String, Object> params, int start, int end) {
                // Example: for eafc_im_project the selected fields become
                // "eafc_entryentity_org.eafc_arcorg,eafc_entryentity_org.eafc_org".
                DynamicObject[] load = BusinessDataServiceHelper.load(formId, entryId + "." + "eafc_arcorg" + "," + entryId + "." + orgField, new QFilter[]{new QFilter("id", "in", pageList)});
                if (load != null && load.length > 0) {
                    List<DynamicObject> retObj = new ArrayList<>();
                    Arrays.stream(load).forEach(item -> {
                        // Each entry row is resolved separately, so one header can end up with
                        // entries pointing at different archive orgs.
                        DynamicObjectCollection collection = item.getDynamicObjectCollection(entryId);
                        collection.forEach(entryItem -> {
                            long orgId = entryItem.getLong(orgField + ".id");
                            DynamicObject arcOrg = getOrAddArcOrg(orgId);
                            if (arcOrg != null) {
                                entryItem.set("eafc_arcorg", arcOrg);
                                // The header is added once for each entry row that got an archive
                                // org, so the update array can hold the same header several times.
                                retObj.add(item);
                            }
                        });
                    });
                    if (!retObj.isEmpty()) {
                        // Updates the header objects, which carry their changed entry rows.
                        SaveServiceHelper.update(retObj.toArray(new DynamicObject[0]));
                    }
                }
            }
        });

    }

    /**
     * Returns the archive org for an organisation id from arcOrgMap, loading it the first time it
     * is needed. Id 0 returns null without a query.
     */
    private DynamicObject getOrAddArcOrg(Long orgId) {
        if (orgId != 0) {
            // When the loader returns null, HashMap.computeIfAbsent records no mapping, so an
            // organisation without an archive org is queried again on each later call.
            return arcOrgMap.computeIfAbsent(orgId, (k) -> {
                // Looks up the archive org by its eafc_orgfield.id and keeps only the first match
                // when several exist.
                DynamicObject[] load = BusinessDataServiceHelper.load("eafc_arc_org", EafcUtil.getAllFieldSql("eafc_org"), new QFilter("eafc_orgfield.id", "=", k).toArray());
                if (load != null && load.length > 0) {
                    return load[0];
                }
                return null;
            });
        }
        return null;
    }

    /**
     * Preloads archive orgs for every distinct non-zero FORGID in tk_eafc_base_bill, keyed by
     * eafc_orgfield.id, for requireBaseData and getOrAddArcOrg.
     */
    private void initArcOrg() {
        // Plain SQL on the archive database, with one row per org thanks to GROUP BY.
        List<Long> orgIds = DB.query(CommonConst.eafcDb, "select FORGID from tk_eafc_base_bill where FORGID <> 0 group by FORGID",
                rs -> {
                    List<Long> ret = new ArrayList<>();
                    while (rs.next()) {
                        ret.add(rs.getLong("FORGID"));
                    }
                    return ret;
                });
        // With no org ids found, the map is not replaced and keeps whatever it already held.
        if (!orgIds.isEmpty()) {
            this.arcOrgMap = QueryUtil.loadToMapIgnore(new QFilter("eafc_orgfield.id", "in", orgIds).toArray(), "eafc_arc_org", EafcUtil.getAllFieldSql("eafc_org"), "eafc_orgfield.id");
        }
    }

    /**
     * Fills eafc_period_new from eafc_period on base rows that have a business, then on detail
     * logs. Each set is paged with 10000 as the page size and written as it goes.
     */
    private void repairPeriod() {
        // bill
        QFilter fileFilter = new QFilter("eafc_period", "!=", null).and("eafc_business", "!=", 0L);
        // Passing -1 as the limit fetches all matching keys, with no order requested.
        List<Object> fileIds = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill", fileFilter.toArray(), null, -1);
        DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper(fileIds, 10000, new HashMap());
        dataHelper.execProvidePager(new IDataPagerExec<Object>() {
            @Override
            public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                DynamicObject[] fileList = BusinessDataServiceHelper.load("eafc_base_bill",
                        "id,eafc_data_stauts,eafc_file_status,eafc_file_code,eafc_check_result,eafc_inspect_status,eafc_business,eafc_volume_relationid,eafc_volume,eafc_remove_symbol,eafc_remove_reason,eafc_sign_status,eafc_entity_status,eafc_period,eafc_period_new", new QFilter[]{new QFilter("id", "in", idList)});
                Arrays.stream(fileList).forEach(file -> {
                    // The pattern gives the year followed by the two-digit month, so month 3 is
                    // written as 03.
                    file.set("eafc_period_new", DateUtils.format(file.getDate("eafc_period"), "yyyy年MM期"));
                });
                // Base rows go through VolumeUtil.syncBaseBillData. The log rows below use
                // SaveServiceHelper.save.
                VolumeUtil.syncBaseBillData(fileList);
            }
        });
        // log
        QFilter logFilter = new QFilter("eafc_period", "!=", null);
        // Detail logs are filtered only on period, not on business.
        List<Object> logIds = QueryServiceHelper.queryPrimaryKeys("eafc_archive_detail_log", logFilter.toArray(), null, -1);
        DataPagerExecHelper<Object> logHelper = new DataPagerExecHelper(logIds, 10000, new HashMap());
        logHelper.execProvidePager(new IDataPagerExec<Object>() {
            @Override
            public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                DynamicObject[] logList = BusinessDataServiceHelper.load("eafc_archive_detail_log",
                        "eafc_period,eafc_period_new",
                        new QFilter[]{new QFilter("id", "in", idList)});
                Arrays.stream(logList).forEach(log -> {
                    log.set("eafc_period_new", DateUtils.format(log.getDate("eafc_period"), "yyyy年MM期"));
                });
                SaveServiceHelper.save(logList);
            }
        });
        this.getView().showSuccessNotification("修复成功");
    }

    /**
     * Parses the text trade date of bank receipts into the date field, one update per receipt. A
     * failed update is logged and the loop moves on, and one tip replaces the success notice at
     * the end.
     */
    private void repairBankTradeDate() {
        // 交易日期不为空，交易日期(日期类型)字段为空
        QFilter qFilter = new QFilter("eafc_tradedate", "is not null", null)
                .and("eafc_tradedate_date", "is null", null);
        // Reads only id and the text date, as flat query rows that are not used for saving.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eafc_bank_receipt", "id,eafc_tradedate", qFilter.toArray());
        boolean failed = false;
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Text that DateUtils cannot parse gives null, and that receipt is skipped silently
            // without setting the failure flag.
            Date tradeDate = DateUtils.parseDate(dynamicObject.getString("eafc_tradedate"));
            if (null == tradeDate) {
                continue;
            }
            // A fresh object with only id and the parsed date is updated, so no other receipt
            // field is loaded or written.
            DynamicObject bankReceipt = BusinessDataServiceHelper.newDynamicObject("eafc_bank_receipt");
            bankReceipt.set("id", dynamicObject.get("id"));
            bankReceipt.set("eafc_tradedate_date", tradeDate);
            // Each receipt is updated on its own, so one failure does not stop the others.
            try {
                SaveServiceHelper.update(bankReceipt);
            } catch (Exception e) {
                log.error("修复交易日期失败,回单id:" + dynamicObject.get("id"), e);
                failed = true;
                continue;
            }
        }
        // Any single failure turns the final message into the tip, although the other receipts
        // have already been written.
        if (failed) {
            this.getView().showTipNotification("修复数据失败,详情看日志");
            return;
        }
        this.getView().showSuccessNotification("修复成功");
    }

    /**
     * Rebuilds the eafc_sign of every entry file on base rows whose data status is not VAR_9. Rows
     * with business number "DY" are reloaded as eafc_bill and saved through that form's save
     * operation, and all others are saved as eafc_base_bill.
     */
    private void repairFileSign() {
        QFilter fileFilter = new QFilter("eafc_data_stauts", "!=", EafcBaseBillConstant.DataStauts.VAR_9.getValue());
        List<Object> fileIds = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill", fileFilter.toArray(), null, -1);
        DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper(fileIds, 1000, new HashMap());
        dataHelper.execProvidePager(new IDataPagerExec<Object>() {
            @Override
            public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                // All fields are loaded, because the rows are saved through saveOperate and
                // getFileSign reads several header fields.
                DynamicObject[] fileList = BusinessDataServiceHelper.load("eafc_base_bill", EafcUtil.getAllFieldSql("eafc_base_bill"), new QFilter[]{new QFilter("id", "in", idList)});
                List<DynamicObject> billList = new ArrayList<>();
                List<DynamicObject> otherList = new ArrayList<>();
                for (DynamicObject file : fileList) {
                    // Rows without a business cannot be classified and are skipped.
                    if (null == file.getDynamicObject("eafc_business")) {
                        continue;
                    }
                    String businessType = file.getDynamicObject("eafc_business").getString("number");
                    DynamicObject mainDynamicObject = file;
                    // For "DY" the sign is built from the eafc_bill with the same id. If that bill
                    // does not exist, the row is skipped entirely.
                    if ("DY".equals(businessType)) {
                        if (!QueryServiceHelper.exists("eafc_bill", file.get("id"))) {
                            continue;
                        }
                        mainDynamicObject = BusinessDataServiceHelper.loadSingle(file.get("id"), "eafc_bill");
                        billList.add(mainDynamicObject);
                    } else {
                        // For "HD" the first entry file is forced to file type 1 before signs are
                        // computed, so its sign uses the header's file sign and file code.
                        if ("HD".equals(businessType)) {
                            DynamicObjectCollection entryFiles = mainDynamicObject.getDynamicObjectCollection("eafc_entryfile");
                            if (entryFiles.size() > 0) {
                                entryFiles.get(0).set("eafc_filetype", 1);
                            }
                        }
                        otherList.add(mainDynamicObject);
                    }
                    // Every entry file gets a sign, whether it belongs to the reloaded bill or to
                    // the base row itself.
                    DynamicObjectCollection entryFiles = mainDynamicObject.getDynamicObjectCollection("eafc_entryfile");
                    for (DynamicObject entryFile : entryFiles) {
                        entryFile.set("eafc_sign", getFileSign(mainDynamicObject, entryFile));
                    }
                }
                // Each form's list is saved with its own saveOperate call, only when non-empty.
                if (!billList.isEmpty()) {
                    SaveServiceHelper.saveOperate("eafc_bill", billList.toArray(new DynamicObject[0]), OperateOption.create());
                }
                if (!otherList.isEmpty()) {
                    SaveServiceHelper.saveOperate("eafc_base_bill", otherList.toArray(new DynamicObject[0]), OperateOption.create());
                }

            }
        });
    }

    /**
     * Builds an entry file's sign. Files of type 1 use "%S_%s" with two header fields. Other files
     * use their file name, plus " 【纸】" when eafc_entity_status is 2.
     */
    private String getFileSign(DynamicObject mainDynamicObject, DynamicObject fileDynamicObject) {
        String businessType;
        // eafc_business may be a loaded object or just an id. In the second case the business type
        // is fetched from the cache to get its number.
        if (mainDynamicObject.get("eafc_business") instanceof DynamicObject) {
            businessType = mainDynamicObject.getDynamicObject("eafc_business").getString("number");
        } else {
            businessType = BusinessDataServiceHelper.loadSingleFromCache(mainDynamicObject.get("eafc_business"), "eafc_business_type").getString("number");
        }
        int eafcEntityStatus = mainDynamicObject.getInt("eafc_entity_status");
        int fileType = fileDynamicObject.getInt("eafc_filetype");
        String fileName = fileDynamicObject.getString("eafc_filename");
        // Example: a "DY" header with bill name "ab" and bill number "x1" gives "AB_x1", because
        // %S uppercases its argument. Any other business uses eafc_file_sign and eafc_file_code in
        // the same format.
        if (fileType == 1) {
            switch (businessType) {
                case "DY":
                    return String.format("%S_%s", mainDynamicObject.getString("eafc_billname"), mainDynamicObject.getString("eafc_billno"));
                default:
                    return String.format("%S_%s", mainDynamicObject.getString("eafc_file_sign"), mainDynamicObject.getString("eafc_file_code"));
            }
        } else {
            // Example: file "a.pdf" on a row with entity status 2 gives "a.pdf 【纸】". With any
            // other status it stays "a.pdf".
            return fileName + (eafcEntityStatus == 2 ? " 【纸】" : "");
        }
    }

    /**
     * Copies eafc_desc into fpy_desc_tag in full and into fpy_desc cut to 100 characters, page by
     * page over detail logs with a description.
     */
    private void repairLogDesc() {
        QFilter fileFilter = new QFilter("eafc_desc", "!=", null);
        List<Object> fileIds = QueryServiceHelper.queryPrimaryKeys("eafc_archive_detail_log", fileFilter.toArray(), null, -1);
        log.info("开始修复接收详细日志详情描述,条数:{}", fileIds.size());
        DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper(fileIds, 1000, new HashMap());
        dataHelper.execProvidePager(new IDataPagerExec<Object>() {
            @Override
            public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                DynamicObject[] fileList = BusinessDataServiceHelper.load("eafc_archive_detail_log", EafcUtil.getAllFieldSql("eafc_archive_detail_log"),
                        new QFilter[]{new QFilter("id", "in", idList)});
                for (DynamicObject file : fileList) {
                    // Example: a 150-character description becomes its first 100 characters plus
                    // "...", 103 in total. A description of exactly 100 characters is kept whole.
                    file.set("fpy_desc", file.getString("eafc_desc").length() <= 100 ? file.getString("eafc_desc") : file.getString("eafc_desc").substring(0, 100) + "...");
                    file.set("fpy_desc_tag", file.getString("eafc_desc"));
                }
                if (fileList.length > 0) {
                    SaveServiceHelper.update(fileList);
                }
            }
        });
        log.info("结束修复接收详细日志详情描述");
    }

    /**
     * Rewrites aggregation levels in one category manager record. First the KU level goes to every
     * non-manager business type. Then the levels of PZ, QT, ZB and BB reach their direct children.
     * Finally the first business-type PZ row copies its level to its siblings. Rows with level "2"
     * then get paper manage mode "2".
     */
    private void repairCateManager() {
        // Loads a single record by a fixed id. If it does not exist, categoryManager is null and
        // reading its entries throws.
        DynamicObject categoryManager = BusinessDataServiceHelper.loadSingle(1729141710514044928L, "eafc_category_manager");
        DynamicObjectCollection entryEntity = categoryManager.getDynamicObjectCollection("eafc_treeentryentity");
        //档案分类
        Optional<DynamicObject> kuFirstOpt = entryEntity.stream()
                .filter(item -> "eafc_archive_type".equals(item.getString("eafc_category_type"))
                        && "KU".equals(item.getString("eafc_category.number"))
                        && "1".equals(item.getString("eafc_is_manager"))
                ).findFirst();
        // Each Optional finds the first manager row of category type eafc_category with that
        // number. An absent match makes the matching secondWrite call do nothing.
        Optional<DynamicObject> pzFirstOpt = entryEntity.stream()
                .filter(item -> "eafc_category".equals(item.getString("eafc_category_type"))
                        && "PZ".equals(item.getString("eafc_category.number"))
                        && "1".equals(item.getString("eafc_is_manager"))
                ).findFirst();
        Optional<DynamicObject> qtFirstOpt = entryEntity.stream()
                .filter(item -> "eafc_category".equals(item.getString("eafc_category_type"))
                        && "QT".equals(item.getString("eafc_category.number"))
                        && "1".equals(item.getString("eafc_is_manager"))
                ).findFirst();
        Optional<DynamicObject> zbFirstOpt = entryEntity.stream()
                .filter(item -> "eafc_category".equals(item.getString("eafc_category_type"))
                        && "ZB".equals(item.getString("eafc_category.number"))
                        && "1".equals(item.getString("eafc_is_manager"))
                ).findFirst();
        Optional<DynamicObject> bbFirstOpt = entryEntity.stream()
                .filter(item -> "eafc_category".equals(item.getString("eafc_category_type"))
                        && "BB".equals(item.getString("eafc_category.number"))
                        && "1".equals(item.getString("eafc_is_manager"))
                ).findFirst();
        // 按KU档案分类的聚合层级更新所有非管理的业务类型
        if (kuFirstOpt.isPresent()) {
            // Applied to every non-manager business-type row first, so the later, narrower writes
            // override it for children of PZ, QT, ZB and BB.
            DynamicObject kuDyObj = kuFirstOpt.get();
            String aggregationLevel = kuDyObj.getString("eafc_aggregation_level");
            entryEntity.stream().filter(item -> "eafc_business_type".equals(item.getString("eafc_category_type"))
                    && !"1".equals(item.getString("eafc_is_manager"))).forEach(item -> {
                item.set("eafc_aggregation_level", aggregationLevel);
            });
        }
        // 凭证
        secondWrite(entryEntity, pzFirstOpt);
        // 其他
        secondWrite(entryEntity, qtFirstOpt);
        // 账簿
        secondWrite(entryEntity, zbFirstOpt);
        // 报表
        secondWrite(entryEntity, bbFirstOpt);
        // 再次管理PZ
        Optional<DynamicObject> secPzFirstOpt = entryEntity.stream()
                .filter(item -> "eafc_business_type".equals(item.getString("eafc_category_type"))
                        && "PZ".equals(item.getString("eafc_category.number"))).findFirst();
        // Looked up after the secondWrite calls, so the PZ row's level may already have been set
        // from its parent.
        if (secPzFirstOpt.isPresent()) {
            DynamicObject pzDyObj = secPzFirstOpt.get();
            // Only siblings sharing the PZ row's pid change, manager rows included, and the PZ row
            // itself is excluded by id.
            entryEntity.stream().filter(item -> pzDyObj.getLong("id") != item.getLong("id")
                    && "eafc_business_type".equals(item.getString("eafc_category_type"))
                    && pzDyObj.getLong("pid") == item.getLong("pid")
            ).forEach(item -> {
                item.set("eafc_aggregation_level", pzDyObj.getString("eafc_aggregation_level"));
            });
        }
        // Runs last, so it sees the final levels. A row whose level is not "2" keeps its paper
        // manage mode.
        entryEntity.stream().filter(item -> "eafc_business_type".equals(item.getString("eafc_category_type")))
                .forEach(item -> {
                    String aggregationLevel = item.getString("eafc_aggregation_level");
                    if ("2".equals(aggregationLevel)) {
                        item.set("eafc_paper_manage_mode", "2");
                    }
                });
        // Saves the whole record, then refreshes BusinessTypeConfig so cached business types
        // reflect the new levels.
        SaveServiceHelper.save(new DynamicObject[]{categoryManager});
        BusinessTypeConfig.updateCache();
        this.getView().showSuccessNotification("修复完成");
    }

    /**
     * 修复历史借阅申请的分录数据
     */
    private void repairHistoryAruse() {
        // 修复关联基础表的分录
        QFilter filterAj = new QFilter("eafc_borrow_way", "=", EafcAruseBorrowApplyConstant.BorrowWay.VAR_1.getValue())
                .and(new QFilter("eafc_entryentity.eafc_archivenum1", "=", "")
                        .or("eafc_entryentity.eafc_archivenum1", "is null", ""));
        // First pass: borrow applies of way VAR_1 with an entry whose eafc_archivenum1 is empty or
        // null, at most 1000000 ids. Their eafc_entryentity rows are refilled from the linked base
        // bills.
        List<Object> ajIds = QueryServiceHelper.queryPrimaryKeys("eafc_aruse_borrow_apply", filterAj.toArray(), "", 1000000);
        DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper(ajIds, 1000, new HashMap());
        // The field list covers the eafc_entryentity entry, and the anonymous class reads it from
        // this effectively final local.
        String allFieldSqlAj = EafcUtil.getAllFieldSql("eafc_aruse_borrow_apply", new String[]{"eafc_entryentity"});
        dataHelper.execProvidePager(new IDataPagerExec<Object>() {
            @Override
            public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                String pkIdStr = "eafc_relation_fid1";
                String entryStr = "eafc_entryentity";
                DynamicObject[] borrowList = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply", allFieldSqlAj, new QFilter[]{new QFilter("id", "in", idList)});
                Set<Long> basebillIds = new HashSet<>();
                for (DynamicObject borrow : borrowList) {
                    // Collects linked base-bill ids, skipping blank and "0". A non-numeric value
                    // makes Long.parseLong throw and stops the page.
                    borrow.getDynamicObjectCollection(entryStr).stream().filter(item -> StringUtil.isNotBlank(item.getString(pkIdStr)) && !"0".equals(item.getString(pkIdStr)))
                            .map(item -> Long.parseLong(item.getString(pkIdStr))).forEach(basebillIds::add);
                }
                // The base bills for the whole page are loaded once and looked up by id for each
                // entry.
                Map<Object, DynamicObject> baseBillMap = QueryUtil.loadToMap(new QFilter[]{new QFilter("id", "in", basebillIds)}, "eafc_base_bill",
                        "eafc_archivenum,eafc_file_code,eafc_file_sign,eafc_period,eafc_encrypt_type,eafc_entity_status,eafc_file_way,eafc_storage_period,eafc_open_log,id,eafc_shelf_location_obj");
                for (DynamicObject borrow : borrowList) {
                    DynamicObjectCollection entrys = borrow.getDynamicObjectCollection(entryStr);
                    entrys.stream().forEach(item -> {
                        // Entries are filled one by one. Those with a blank link, or whose bill
                        // was not found, are left unchanged, but the apply is still saved below.
                        String baseIdStr = item.getString(pkIdStr);
                        if (StringUtil.isBlank(baseIdStr)) {
                            return;
                        }
                        Long baseId = Long.parseLong(baseIdStr);
                        DynamicObject value = baseBillMap.get(baseId);
                        if (value == null) {
                            return;
                        }
                        item.set("eafc_archivenum1", value.get("eafc_archivenum"));
                        item.set("eafc_file_code1", value.get("eafc_file_code"));
                        item.set("eafc_file_sign1", value.get("eafc_file_sign"));
                        Date eafcPeriod = value.getDate("eafc_period");
                        // Unlike repairPeriod, this uses a year-and-month pattern ending in 月.
                        String period = DateUtils.formatDate(eafcPeriod, "yyyy年MM月");
                        item.set("eafc_period1", period);
                        item.set("eafc_encrypt_type1", value.get("eafc_encrypt_type"));
                        item.set("eafc_entity_status1", value.get("eafc_entity_status"));
                        item.set("eafc_file_way1", value.get("eafc_file_way"));
                        item.set("eafc_storage_period1", value.get("eafc_storage_period"));
                        item.set("eafc_open_log1", value.get("eafc_open_log"));

                        // 获取存放位置
                        DynamicObject location = value.getDynamicObject("eafc_shelf_location_obj");
                        if (null != location) {
                            item.set("eafc_location_file", location.get("name"));
                        }
                    });
                }
                // Every loaded apply is saved, even when none of its entries changed.
                if (borrowList.length > 0) {
                    SaveServiceHelper.save(borrowList);
                }
            }
        });
        // 修复案卷
        QFilter filterVol = new QFilter("eafc_borrow_way", "=", EafcAruseBorrowApplyConstant.BorrowWay.VAR_2.getValue())
                .and(new QFilter("eafc_eafc_entryentity.eafc_archivenum2", "=", "")
                        .or("eafc_eafc_entryentity.eafc_archivenum2", "is null", ""));
        // Second pass, same shape for way VAR_2: eafc_eafc_entryentity entries linked through
        // eafc_relation_fid2 are refilled from eafc_volume rows. dataHelper is simply reassigned
        // for each pass.
        List<Object> volIds = QueryServiceHelper.queryPrimaryKeys("eafc_aruse_borrow_apply", filterVol.toArray(), "", 1000000);
        dataHelper = new DataPagerExecHelper(volIds, 1000, new HashMap());
        String volAllFieldSqlAj = EafcUtil.getAllFieldSql("eafc_aruse_borrow_apply", new String[]{"eafc_eafc_entryentity"});
        dataHelper.execProvidePager(new IDataPagerExec<Object>() {
            @Override
            public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                String pkIdStr = "eafc_relation_fid2";
                String entryStr = "eafc_eafc_entryentity";
                DynamicObject[] borrowList = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply", volAllFieldSqlAj, new QFilter[]{new QFilter("id", "in", idList)});
                Set<Long> basebillIds = new HashSet<>();
                for (DynamicObject borrow : borrowList) {
                    borrow.getDynamicObjectCollection(entryStr).stream().filter(item -> StringUtil.isNotBlank(item.getString(pkIdStr)) && !"0".equals(item.getString(pkIdStr)))
                            .map(item -> Long.parseLong(item.getString(pkIdStr))).forEach(basebillIds::add);
                }
                // Fields are read from the volume form under its own names, for example
                // eafc_eafc_period, and written to the entry's "2" fields.
                Map<Object, DynamicObject> baseBillMap =
                        QueryUtil.loadToMap(new QFilter[]{new QFilter("id", "in", basebillIds)}, "eafc_volume",
                                "eafc_archivenum,eafc_volume_name,eafc_eafc_period,eafc_org,eafc_arcorg,eafc_eafc_encrypt_type," +
                                        "eafc_eafc_eafc_entity_status,eafc_eafc_volume,eafc_eafc_open_log,eafc_eafc_desc," +
                                        "eafc_eafc_storage_period,eafc_shelf_location_obj");
                for (DynamicObject borrow : borrowList) {
                    DynamicObjectCollection entrys = borrow.getDynamicObjectCollection(entryStr);
                    entrys.stream().forEach(item -> {
                        String baseIdStr = item.getString(pkIdStr);
                        if (StringUtil.isBlank(baseIdStr)) {
                            return;
                        }
                        Long baseId = Long.parseLong(baseIdStr);
                        DynamicObject value = baseBillMap.get(baseId);
                        if (value == null) {
                            return;
                        }
                        item.set("eafc_archivenum2", value.get("eafc_archivenum"));
                        item.set("eafc_file_sign2", value.get("eafc_volume_name"));
                        Date eafcPeriod = value.getDate("eafc_eafc_period");
                        String period = DateUtils.formatDate(eafcPeriod, "yyyy年MM月");
                        item.set("eafc_period2", period);
                        item.set("eafc_org", value.get("eafc_org"));
                        item.set("eafc_arcorg2", value.get("eafc_arcorg"));
                        item.set("eafc_encrypt_type2", value.get("eafc_eafc_encrypt_type"));
                        item.set("eafc_entity_status2", value.get("eafc_eafc_eafc_entity_status"));
                        item.set("eafc_volume", value.get("eafc_eafc_volume"));
                        item.set("eafc_open_log2", value.get("eafc_eafc_open_log"));
                        item.set("eafc_desc", value.get("eafc_eafc_desc"));
                        item.set("eafc_storage_period2", value.get("eafc_eafc_storage_period"));
                        DynamicObject location = value.getDynamicObject("eafc_shelf_location_obj");
                        if (null != location) {
                            item.set("eafc_location_volume", location.get("name"));
                        }
                    });
                }
                if (borrowList.length > 0) {
                    SaveServiceHelper.save(borrowList);
                }
            }
        });
        // Third pass: maps each business number to the suffix of its entry and relation field. For
        // "HD" the entry is eafc_entry_yhhd and the relation field is eafc_relation_fid_yhhd.
        Map<String, String> entryFlMap = new HashMap<>();
        // 修复分录
        entryFlMap.put("PZ", "_pz");
        entryFlMap.put("DY", "_dj");
        entryFlMap.put("FP", "_fp");
        entryFlMap.put("HD", "_yhhd");
        entryFlMap.put("ZZ", "_zz");
        entryFlMap.put("MXZ", "_mxz");
        entryFlMap.put("XJRJZ", "_xjrj");
        entryFlMap.put("CKRJZ", "_yhck");
        entryFlMap.put("GDZCKP", "_gdzc");
        entryFlMap.put("NB", "_nb");
        entryFlMap.put("BNB", "_bnb");
        entryFlMap.put("JB", "_jb");
        entryFlMap.put("YB", "_yb");
        entryFlMap.put("SWZL", "_sw");
        entryFlMap.put("DZD", "_dzd");
        entryFlMap.put("YETJB", "_ye");
        Set<String> busNumSet = entryFlMap.keySet();
        // HashMap iteration order decides which business number is processed first, not the order
        // of the put calls.
        for (String busNum : busNumSet) {
            String entryName = "eafc_entry" + entryFlMap.get(busNum);
            // Loads the business number's entry together with eafc_entry_cb, which decides below
            // whether an apply is skipped.
            String flAllFieldSqlAj = EafcUtil.getAllFieldSql("eafc_aruse_borrow_apply", new String[]{entryName, "eafc_entry_cb"});
            // Only applies of way VAR_3 whose borrow way type has this number are fetched, at most
            // 100000 each.
            QFilter filterFl = new QFilter("eafc_borrow_way", "=", EafcAruseBorrowApplyConstant.BorrowWay.VAR_3.getValue())
                    .and("eafc_borrow_way_type.number", "=", busNum);
            List<Object> flIds = QueryServiceHelper.queryPrimaryKeys("eafc_aruse_borrow_apply", filterFl.toArray(), "", 100000);
            dataHelper = new DataPagerExecHelper(flIds, 1000, new HashMap());
            // The business type config supplies the form id for serial-number lookups and is
            // passed to BorrowApplyViewUtil.
            BusinessTypeDto businessTypeDto = BusinessTypeConfig.getBusinessObjCacheByBusNum(busNum);
            dataHelper.execProvidePager(new IDataPagerExec<Object>() {
                @Override
                public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                    String pkIdStr = "eafc_relation_fid" + entryFlMap.get(busNum);
                    DynamicObject[] borrowList = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply", flAllFieldSqlAj, new QFilter[]{new QFilter("id", "in", idList)});
                    List<DynamicObject> needUpdateList = new ArrayList<>();
                    for (DynamicObject borrow : borrowList) {
                        DynamicObjectCollection entrys = borrow.getDynamicObjectCollection(entryName);
                        if (!entrys.isEmpty()) {
                            // An apply whose eafc_entry_cb already has rows is skipped, even when
                            // its business entry has data.
                            DynamicObjectCollection entryCb = borrow.getDynamicObjectCollection("eafc_entry_cb");
                            if (!entryCb.isEmpty()) {
                                continue;
                            }
                            List<Object> objPks = new ArrayList<>();
                            // For "FP" the relation fields hold serial numbers, not ids, so
                            // matching primary keys are looked up by serial_no, at most 10000.
                            // Other numbers parse the field as a long id.
                            if ("FP".equals(busNum)) {
                                List<String> tmpSerials = entrys.stream().filter(item -> StringUtil.isNotBlank(item.getString(pkIdStr)))
                                        .map(item -> item.getString(pkIdStr))
                                        .collect(Collectors.toList());
                                objPks = QueryServiceHelper.queryPrimaryKeys(businessTypeDto.getFormId(), new QFilter("serial_no", "in", tmpSerials).toArray(), "", 10000);
                            } else {
                                entrys.stream().filter(item -> StringUtil.isNotBlank(item.getString(pkIdStr)) && !"0".equals(item.getString(pkIdStr)))
                                        .map(item -> Long.parseLong(item.getString(pkIdStr))).forEach(objPks::add);
                            }
                            if (!objPks.isEmpty()) {
                                // Fills the apply's entries from the referenced records. Only
                                // applies that referenced something are saved.
                                BorrowApplyViewUtil.fullCusDyObjEntryDataById(businessTypeDto, borrow, objPks);
                                needUpdateList.add(borrow);
                            }
                        }
                    }
                    System.out.println("aaaass:" + busNum);
                    if (needUpdateList.size() > 0) {
                        SaveServiceHelper.save(needUpdateList.toArray(new DynamicObject[0]));
                    }
                }
            });
        }
    }

    /**
     * Copies the aggregation level of one found manager row to the non-manager business-type rows
     * whose pid equals its id, which are its direct children only. An empty Optional changes
     * nothing.
     */
    private static void secondWrite(DynamicObjectCollection entryEntity, Optional<DynamicObject> firstOpt) {
        if (firstOpt.isPresent()) {
            DynamicObject dyObj = firstOpt.get();
            String aggregationLevel = dyObj.getString("eafc_aggregation_level");
            entryEntity.stream().filter(item -> "eafc_business_type".equals(item.getString("eafc_category_type"))
                    && !"1".equals(item.getString("eafc_is_manager"))
                    && dyObj.getLong("id") == item.getLong("pid")
            ).forEach(item -> {
                item.set("eafc_aggregation_level", aggregationLevel);
            });
        }
    }

    // 修复发票的归档组织、账簿字段
    private void repairInvoiceOrg() {
        // Copies eafc_arcorg and eafc_book_type from each invoice sub-row with a positive
        // invoice_type onto the matching record in that type's own entity, found by serial_no.
        QFilter fileFilter = new QFilter("invoice_type", ">", 0L);
        List<Object> fileIds = QueryServiceHelper.queryPrimaryKeys("eafc_invoice", fileFilter.toArray(), null, -1);
        log.info("开始修复发票子表归档组织,条数:{}", fileIds.size());
        DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper(fileIds, 1000, new HashMap());
        dataHelper.execProvidePager(new IDataPagerExec<Object>() {
            @Override
            public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                DynamicObjectCollection fileList = QueryServiceHelper.query("eafc_invoice", "invoice_type,serial_no,eafc_arcorg,eafc_book_type",
                        new QFilter[]{new QFilter("id", "in", idList)});
                // Groups the page by invoice type, so each group's entity id is resolved once.
                Map<Long, List<DynamicObject>> collect = fileList.stream().collect(Collectors.groupingBy(file -> file.getLong("invoice_type")));
                collect.forEach((k, v) -> {
                    List<DynamicObject> updateList = Lists.newArrayList();
                    // The entity to update depends on the invoice type, via
                    // InputInvoiceTypeEnum.getEntity.
                    String entityId = InputInvoiceTypeEnum.getEntity(k);
                    v.forEach(file -> {
                        // One query per invoice row. A serial number with no match in that entity
                        // is skipped, and only the first match is updated.
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityId, "id,eafc_arcorg,eafc_book_type",
                                new QFilter[]{new QFilter("serial_no", "=", file.getString("serial_no"))});
                        if (null != dynamicObject) {
                            dynamicObject.set("eafc_arcorg", file.get("eafc_arcorg"));
                            dynamicObject.set("eafc_book_type", file.get("eafc_book_type"));
                            updateList.add(dynamicObject);
                        }
                    });
                    // Saves each invoice-type group separately, after all its rows are matched.
                    if (updateList.size() > 0) {
                        SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
                    }
                });
            }
        });
        log.info("结束修复发票子表归档组织");

    }

    /**
     * Recomputes voucher relation status for base rows of business "DY" and "HD" whose data status
     * is not VAR_9, and for every invoice. Each set is paged in pages of 1000 and handed to
     * BusRelationHelper with its business code.
     */
    private void repairHisVoucherRelation() {
        // 基础表
        List<Object> billIdList = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill",
                new QFilter("eafc_business.number", "=", "DY")
                        .and("eafc_data_stauts", "!=", EafcBaseBillConstant.DataStauts.VAR_9.getValue()).toArray(), null, -1);
        List<Object> bankIdList = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill",
                new QFilter("eafc_business.number", "=", "HD")
                        .and("eafc_data_stauts", "!=", EafcBaseBillConstant.DataStauts.VAR_9.getValue()).toArray(), null, -1);
        // Ids come as Objects and are converted to Long through toString, for example the string
        // "42" becomes 42L, before being packed into ArcBaseDto items.
        DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper(billIdList, 1000, new HashMap());
        dataHelper.execProvidePager(new IDataPagerExec<Object>() {
            @Override
            public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                log.info("修复是否凭证字段-单据-开始，start：{}", start);
                List<Long> ids = idList.stream().map(v -> Long.valueOf(v.toString())).collect(Collectors.toList());
                List<ArcBaseDto> baseDtoList = new ArrayList<>();
                // The code passed here ("DY", "HD" or "FP") must match the id set, because
                // packageBaseDtoById reads each id as that business type.
                baseDtoList.addAll(BusRelationHelper.packageBaseDtoById("DY", ids));
                BusRelationHelper.syncVoucherRelStatus(baseDtoList);
                log.info("修复是否凭证字段-单据-处理条数：{}", ids.size());
            }
        });
        DataPagerExecHelper<Object> dataHelperReceipt = new DataPagerExecHelper(bankIdList, 1000, new HashMap());
        dataHelperReceipt.execProvidePager(new IDataPagerExec<Object>() {
            @Override
            public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                log.info("修复是否凭证字段-银行回单-开始，start：{}", start);
                List<Long> ids = idList.stream().map(v -> Long.valueOf(v.toString())).collect(Collectors.toList());
                List<ArcBaseDto> baseDtoList = new ArrayList<>();
                baseDtoList.addAll(BusRelationHelper.packageBaseDtoById("HD", ids));
                BusRelationHelper.syncVoucherRelStatus(baseDtoList);
                log.info("修复是否凭证字段-银行回单-处理条数：{}", ids.size());
            }
        });
        // 发票
        List<Object> invoiceFileIds = QueryServiceHelper.queryPrimaryKeys("eafc_invoice",
                null, null, -1);
        // The invoice pass fetches keys with no filter, so every invoice record is reprocessed.
        DataPagerExecHelper<Object> dataHelperInvoice = new DataPagerExecHelper(invoiceFileIds, 1000, new HashMap());
        dataHelperInvoice.execProvidePager(new IDataPagerExec<Object>() {
            @Override
            public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                log.info("修复是否凭证字段-发票-开始，start：{}", start);
                List<Long> ids = idList.stream().map(v -> Long.valueOf(v.toString())).collect(Collectors.toList());
                List<ArcBaseDto> baseDtoList = new ArrayList<>();
                baseDtoList.addAll(BusRelationHelper.packageBaseDtoById("FP", ids));
                BusRelationHelper.syncVoucherRelStatus(baseDtoList);
                log.info("修复是否凭证字段-发票-处理条数：{}", ids.size());
            }
        });
    }

}
