/*
 * Guards and performs deletion of accounting period outlines (fpy_periodoutline_tree) from a list
 * view, and blocks creating one unless a specific period type is selected in the tree. When the
 * delete button is pressed, beforeItemClick first cancels any selection whose years are not one
 * unbroken run at the start or end of each group. itemClick then checks delete permission, the
 * tree node and the row selection, and opens a confirm box. confirmCallBack, keyed by
 * "delete_comfirm", removes each outline's fpy_period rows after a reference check and then
 * removes the outlines, all inside one new transaction. The reference check reads
 * t_meta_objecttyperef to find every table column that points at fpy_period and probes each table
 * with plain SQL.
 */
package kd.eafc.base.formplugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 会计期间列表插件
 * <p>
 * 校验并执行会计期间的删除；新增时校验是否已选择会计期间类型，未选择的，提示并退出。
 */
public class FpyPeriodList extends AbstractListPlugin {
    /**
     * Permission item checked by getAllPermOrgs before the delete confirm is offered.
     */
    private static final String PERM_DEL = "4715e1f1000000ac";
    /**
     * Resource project passed to every ResManager.loadKDString call, so all messages here resolve
     * from the same resource set.
     */
    private static final String SYSTEM_TYPE = "eafc-base-formplugin";

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Runs before itemClick for the same button; cancelling here stops the permission check
        // and confirm box from ever appearing.
        String itemkey = evt.getItemKey();
        if ("delete_btn".equals(itemkey)) {
            IFormView view = this.getView();
            ListSelectedRowCollection selectedRows =
                ((IListView) view).getSelectedRows();
            if (selectedRows.size() > 0) {
                Object[] ids = selectedRows.getPrimaryKeyValues();
                QFilter qids = new QFilter("id", "in", ids);
                // 是否存在，是不是连续的在删除中
                DynamicObjectCollection periods = QueryServiceHelper.query("fpy_periodoutline_tree",
                    "group,fpy_periodyear", new QFilter[] {qids}, "group,fpy_periodyear");
                // Maps each group id to the years selected in it, in ascending year order because
                // the query sorts by group then year.
                Map<Long, List<Integer>> keymap = new HashMap<>(5);
                for (int i = 0; i < periods.size(); i++) {
                    DynamicObject period = periods.get(i);
                    long groupId = period.getLong("group");
                    int periodyear = period.getInt("fpy_periodyear");
                    List<Integer> list = keymap.computeIfAbsent(groupId, f -> new ArrayList<>());
                    // The first year of a group is always accepted; each later one needs its
                    // predecessor already listed, e.g. 2020, 2021, 2023 fails at 2023 because 2022
                    // is absent.
                    if (list.size() > 0 && !list.contains(periodyear - 1)) {
                        evt.setCancel(true);
                        view.showTipNotification(ResManager.loadKDString("删除失败，批量删除时，只允许从前往后/从后往前删除年度连续的会计期间。",
                            "FpyPeriodList_0", SYSTEM_TYPE, new Object[0]));
                        return;
                    }
                    list.add(periodyear);
                }
                // 是否存在，是不是连续的
                for (Map.Entry<Long, List<Integer>> entry : keymap.entrySet()) {
                    Long groupId = entry.getKey();
                    List<Integer> periodlists = entry.getValue();
                    DynamicObjectCollection ps =
                        QueryServiceHelper.query(
                            ResManager.loadKDString("得到某一会计期间类型的会计期间的最后一年",
                                "FpyPeriodList_1", SYSTEM_TYPE, new Object[0]),
                            "fpy_periodoutline_tree", "fpy_periodyear",
                            new QFilter("group", "=", groupId).toArray(),
                            "fpy_periodyear desc", 1);
                    DynamicObjectCollection startYear = QueryServiceHelper.query(
                        ResManager.loadKDString("得到某一会计期间类型的会计期间的第一年",
                            "FpyPeriodList_111", SYSTEM_TYPE, new Object[0]),
                        "fpy_periodoutline_tree", "fpy_periodyear",
                        new QFilter("group", "=", groupId).toArray(), "fpy_periodyear asc", 1);
                    // Both limit queries return the single extreme year of the group, compared
                    // with the last and first entries of the ascending list.
                    if (ps.get(0).getInt("fpy_periodyear") != periodlists.get(periodlists.size()
                        - 1).intValue() && startYear.get(0).getInt("fpy_periodyear") != periodlists.get(0).intValue()) {
                        evt.setCancel(true);
                        view.showTipNotification(ResManager.loadKDString("删除失败，所选中的会计期间之前/之后还存在会计期间，请依年度从前往后/从后往前删除。",
                            "FpyPeriodList_13", SYSTEM_TYPE, new Object[0]));
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        String itemkey = evt.getItemKey();
        // Lowercased with an English locale so the key match does not vary with the server's
        // default locale; only the delete button is handled.
        switch (itemkey.toLowerCase(Locale.ENGLISH)) {
            case "delete_btn":
                // 无会计期间的删除权限，请联系管理员。
                Long userId = Long.valueOf(RequestContext.get().getUserId());
                String appId = AppMetadataCache.getAppInfo("eafc_base").getId();
                // Passes when the user holds the delete permission on all orgs or on at least one
                // org; a null result or an empty org list without all-org rights stops here.
                HasPermOrgResult hasPermOrg = PermissionServiceHelper.getAllPermOrgs(userId, "10", appId,
                    "fpy_periodoutline_tree", PERM_DEL);
                if (null == hasPermOrg
                    || (!hasPermOrg.hasAllOrgPerm() && hasPermOrg.getHasPermOrgs().size() == 0)) {
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("无“会计期间”的“删除”权限，请联系管理员。", "FpyPeriodList_3",
                            SYSTEM_TYPE, new Object[0]));
                    return;
                }
                // 请选择会计期间类型
                TreeView treeview = this.getView().getControl("treeview");
                if (treeview != null) {
                    List<Map<String, Object>> accTypeId = treeview.getTreeState().getSelectedNodes();
                    treeview.getModel();
                    if (!accTypeId.isEmpty()) {
                        Map<String, Object> periodTypeMap = accTypeId.get(0);
                        if (ResManager.loadKDString("全部", "FpyPeriodList_8", SYSTEM_TYPE, new Object[0])
                            .equals(periodTypeMap.get("text"))) {
                            this.getView().showTipNotification(ResManager.loadKDString("请选择会计期间类型",
                                "FpyPeriodList_10", SYSTEM_TYPE, new Object[0]));
                            return;
                        }
                    }
                }
                // 请选择要执行的数据。
                ListSelectedRowCollection selectedRows =
                    ((IListView) this.getView()).getSelectedRows();
                if (selectedRows.size() < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                        "FpyPeriodList_4", SYSTEM_TYPE, new Object[0]));
                    return;
                }
                // 确认是否删除？
                this.getView().showConfirm(
                    ResManager.loadKDString("确认是否删除？", "FpyPeriodList_5", SYSTEM_TYPE, new Object[0]),
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("delete_comfirm", this));
        }
    }

    /**
     * 删除期间大纲
     */
    private void deletePeroidAndOutline(long outlineId, Set<Long> sucessSet) {
        // Loads the outline by id so the platform "delete" operation runs on a full entity.
        MainEntityType type = EntityMetadataCache.getDataEntityType("fpy_periodoutline_tree");
        DynamicObject[] periodoutlines = BusinessDataServiceHelper.load(new Object[] {outlineId}, type);
        // An empty array means the outline no longer exists. Nothing is added to sucessSet, which
        // suppresses the success notice. A failed delete throws, so the caller rolls back.
        if (periodoutlines.length > 0) {
            OperationResult result = OperationServiceHelper.executeOperate("delete",
                "fpy_periodoutline_tree", periodoutlines, null);
            if (result.isSuccess()) {
                sucessSet.add(outlineId);
            } else {
                throw new KDBizException(result.getMessage());
            }
        }
    }

    /**
     * 删除所有子期间
     */
    private void deletePeroid(long outlineId) {
        // Collects every fpy_period row belonging to the outline; these must go before the outline
        // itself.
        QFilter periodf = new QFilter("fpy_periodoutline", "=", outlineId);
        List<Object> periodIds =
            QueryServiceHelper.queryPrimaryKeys("fpy_period", periodf.toArray(), null, -1);
        // Only one period row is read, so the error message names a single year even when the
        // outline holds several.
        DynamicObject periods = QueryServiceHelper.queryOne("fpy_period",
            "id,fpy_periodyear", periodf.toArray());
        // 需要确认该期间是否已经被使用
        String result = "";
        // TX.notSupported runs the reference lookup outside the transaction opened by
        // confirmCallBack.
        try (TXHandle handle = TX.notSupported()) {
            result = isReferenced(periodIds, "fpy_period");
            handle.commit();
        }
        // The message is the referencing entity's display name followed by the localized
        // "references period details of year %s".
        if (!result.isEmpty()) {
            throw new KDBizException(
                result
                    + String.format(ResManager.loadKDString("引用了%s年度的期间明细，不能删除。", "FpyPeriodList_9",
                        SYSTEM_TYPE, new Object[0]), periods.get("fpy_periodyear")));
        }
        try {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("fpy_period"),
                periodIds.toArray());
        }
        catch (Exception e) {
            // The message is shown and the exception rethrown: a KDBizException counts as a
            // per-row failure in confirmCallBack, any other type rolls back the whole batch.
            this.getView().showMessage(e.getMessage());
            throw e;
        }
    }

    /**
     * 判断该id是否被使用
     */
    private String isReferenced(List<Object> ids, String entitykey) {
        // Nothing to check for an empty id list, which deletePeroid turns into "not referenced".
        if (ids.isEmpty()) {
            return "";
        }
        BasedataEntityType baseEntityType =
            (BasedataEntityType) EntityMetadataCache.getDataEntityType(entitykey);
        List<BaseDataRefenceKey> reflist = new ArrayList<>();
        List<String> bdEntityNumbers = new ArrayList<>();
        bdEntityNumbers.add(entitykey);
        reflist.addAll(loadObjectTypeRefs(baseEntityType, bdEntityNumbers));
        // Groups referencing columns by table; when several entities share a table, tableKeyMap
        // keeps the last entity key seen, and that entity's route and primary key are used.
        Map<String, Set<String>> tableFieldMap = new HashMap<>(reflist.size());
        Map<String, String> tableKeyMap = new HashMap<>(reflist.size());
        for (BaseDataRefenceKey refencekey : reflist) {
            // Flex-property references are skipped and never probed.
            if (refencekey.isRefFlexProperty()) {
                continue;
            }
            String reftable = refencekey.getRefTable();
            String refCol = refencekey.getRefCol();
            String refEntityKey = refencekey.getRefEntityKey();
            Set<String> set = tableFieldMap.get(reftable);
            if (set == null) {
                set = new HashSet<>();
            }
            set.add(refCol);
            tableFieldMap.put(reftable, set);
            tableKeyMap.put(reftable, refEntityKey);
        }
        Set<Object> idSets = new HashSet<>();
        idSets.addAll(ids);
        // Duplicates are dropped and each id is quoted, e.g. ids 101 and 102 become '101','102'.
        String idString = getSqlBySet(idSets);
        for (Map.Entry<String, String> entry : tableKeyMap.entrySet()) {
            try {
                String tableNum = entry.getKey();
                String entityNum = entry.getValue();
                MainEntityType dt = null;
                dt = MetadataServiceHelper.getDataEntityType(entityNum);
                String dbRouteKey = dt.getDBRouteKey();
                String pkfield = dt.getPrimaryKey().getAlias();
                Set<String> fieldSet = tableFieldMap.get(tableNum);
                // Produces e.g. "select fid from t_x where fa in ('101','102') or fb in
                // ('101','102')", with one IN clause per referencing column.
                String sql = rebuildSql(String.format("select %s from %s where ",
                    pkfield, tableNum), idString, fieldSet);
                String name = getRefName(dbRouteKey, sql, dt);
                // Stops at the first table with a matching row; HashMap order decides which entity
                // is named when several refer to the periods.
                if (name != null) {
                    return name;
                }
            }
            catch (Exception e) {
                // Wrapping in KDBizException makes any metadata or SQL failure a per-row failure
                // in confirmCallBack rather than a full rollback.
                throw new KDBizException(e.getMessage());
            }
        }
        return "";
    }

    /**
     * 查询引用指定基础资料的对象类型、表名和字段名
     */
    private static List<BaseDataRefenceKey> loadObjectTypeRefs(BasedataEntityType baseEntityType,
        List<String> refBDTypeNames) {
        // Builds one "?" placeholder and one named VARCHAR parameter per referenced type; with a
        // single type name the clause is "in (?)".
        final List<String> strParams = new ArrayList<>(refBDTypeNames.size());
        SqlParameter[] selectParams = new SqlParameter[refBDTypeNames.size()];
        for (int i = 0; i < refBDTypeNames.size(); ++i) {
            selectParams[i] = new SqlParameter("FRefObjectTypeId" + String.valueOf(i),
                java.sql.Types.VARCHAR, refBDTypeNames.get(i));
            strParams.add("?");
        }
        String sql = String.format(
            "select FObjectTypeId, FTableName, FFieldName from t_meta_objecttyperef where FRefObjectTypeId in (%s) ",
            StringUtils.join(strParams.toArray(), ","));
        List<BaseDataRefenceKey> refs;
        try {
            // The query runs against the metadata route, where t_meta_objecttyperef lives.
            refs = DB.query(DBRoute.meta, sql, selectParams,
                new ResultSetHandler<List<BaseDataRefenceKey>>() {
                    @Override
                    public List<BaseDataRefenceKey> handle(ResultSet rs) throws Exception {
                        List<BaseDataRefenceKey> refs = new ArrayList<>(50);
                        while (rs.next()) {
                            // Each row becomes a reference key for the given entity type with only
                            // its entity key, table and column filled in.
                            BaseDataRefenceKey ref =
                                BaseDataRefenceKey.create(baseEntityType, null);
                            ref.setRefEntityKey(rs.getString("FObjectTypeId"));
                            ref.setRefTable(rs.getString("FTableName"));
                            ref.setRefCol(rs.getString("FFieldName"));
                            refs.add(ref);
                        }
                        return refs;
                    }
                });
        }
        catch (Exception ex) {
            // When the metadata query fails, the check fails with its message.
            throw new KDBizException(ex.getMessage());
        }
        return refs;
    }

    /**
     * 将setId转换为sql语句的方式 【1,2,3】 => '1','2','3'
     */
    public static String getSqlBySet(Set<Object> set) {
        // Elements are joined in set iteration order, each wrapped in single quotes; an empty set
        // gives an empty string.
        StringBuilder s = new StringBuilder();
        for (Object id : set) {
            if (s.length() != 0) {
                s.append(',');
            }
            s.append('\'');
            s.append(id);
            s.append('\'');
        }
        return s.toString();
    }

    /**
     * fieldSet is never empty for tables built in isReferenced, since each table entry is created
     * together with at least one column.
     */
    private static String rebuildSql(String prefix, String ids, Set<String> fieldSet) {
        StringBuilder sb = new StringBuilder(prefix);
        StringBuilder sb1 = new StringBuilder();
        for (String field : fieldSet) {
            if (sb1.length() != 0) {
                sb1.append(" or ");
            }
            sb1.append(String.format("%s in (%s)", field, ids));
        }
        return sb.append(sb1).toString();
    }

    /**
     * 存在引用数据时返回实体名称，否则返回null
     */
    private static String getRefName(String dbRouteKey, String sql, MainEntityType dt) {
        // Only the presence of a first row matters; try-with-resources closes the data set on
        // every path.
        try (DataSet dataset = DB.queryDataSet("fi.bd.PeriodUtil", DBRoute.of(dbRouteKey), sql)) {
            if (dataset.hasNext()) {
                // The display name is returned in the current user's language.
                return dt.getDisplayName().getLocaleValue();
            }
        }
        return null;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        String callBackId = mbce.getCallBackId();
        // Other callback ids fall through with no effect.
        if (callBackId.equals("delete_comfirm")) {
            MessageBoxResult result = mbce.getResult();
            if (result.equals(MessageBoxResult.Yes)) {
                // Selection is read again from the list control, so rows chosen at confirm time
                // are the ones deleted.
                BillList grid = this.getView().getControl("billlistap");
                ListSelectedRowCollection col = grid.getSelectedRows();
                List<Long> idList = new ArrayList<>(16);
                Set<Long> sucessSet = new HashSet<>(6);
                // 提示的信息
                StringBuilder errorMsg = new StringBuilder();
                boolean isPeriodDeleteSuccess = true;
                // Phase one removes the child periods of every selected outline. Phase two removes
                // only the outlines whose periods were removed. Any exception other than the
                // per-row KDBizException rolls back everything done in this new transaction and
                // is shown as an error.
                try (TXHandle handle = TX.requiresNew()) {
                    try {
                        for (ListSelectedRow obj : col) {
                            // The cast assumes outline primary keys are Long values.
                            long id = (Long) obj.getPrimaryKeyValue();
                            try {
                                deletePeroid(id);
                                idList.add(id);
                            }
                            catch (KDBizException e1) {
                                errorMsg.append(e1.getMessage()).append("\n");
                                isPeriodDeleteSuccess = false;
                            }
                        }
                        // Reference failures are collected and shown once after the loop; outlines
                        // whose periods were removed still go on to phase two.
                        if (!isPeriodDeleteSuccess) {
                            this.getView().showMessage(
                                ResManager.loadKDString("删除期间有年度被引用无法删除。", "FpyPeriodList_7",
                                    SYSTEM_TYPE, new Object[0]),
                                errorMsg.toString(), MessageTypes.Default);
                        }
                        // Only outlines whose child periods were deleted reach this step, so an
                        // outline is never removed while its periods remain.
                        for (Long id : idList) {
                            deletePeroidAndOutline(id, sucessSet);
                        }
                        // Success is shown only when at least one outline passed phase one and
                        // every such outline was also deleted. An outline that failed to load
                        // suppresses the notice.
                        if (!idList.isEmpty() && idList.size() == sucessSet.size()) {
                            ((IListView) this.getView()).clearSelection();
                            this.getView().showSuccessNotification(
                                ResManager.loadKDString("删除成功。", "FpyPeriodList_6", SYSTEM_TYPE,
                                    new Object[0]));
                        }
                    }
                    catch (Exception ex) {
                        // Rolls back both phases, including periods and outlines already deleted
                        // in this batch.
                        handle.markRollback();
                        this.getView().showErrorNotification(ex.getMessage());
                    }
                }
                // Runs whatever the outcome, so the grid reflects committed data and no stale
                // selection survives.
                this.getView().updateView("billlistap");
                super.clearSelection();
            }
            else if (result.equals(MessageBoxResult.Cancel)) {
                return;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operateInfo = (FormOperate) args.getSource();
        String keyName = operateInfo.getOperateKey();
        // Stricter than the delete path: creation is also refused when the tree control is missing
        // or no node is selected.
        if ("new".equals(keyName)) {
            TreeView treeview = this.getView().getControl("treeview");
            boolean cancelOperation = Boolean.FALSE;
            if (treeview != null) {
                List<Map<String, Object>> accTypeId = treeview.getTreeState().getSelectedNodes();
                treeview.getModel();
                if (!accTypeId.isEmpty()) {
                    Map<String, Object> periodTypeMap = accTypeId.get(0);
                    if (ResManager.loadKDString("全部", "FpyPeriodList_8", SYSTEM_TYPE, new Object[0])
                        .equals(periodTypeMap.get("text"))) {
                        cancelOperation = Boolean.TRUE;
                    }
                }
                else {
                    cancelOperation = Boolean.TRUE;
                }
            }
            else {
                cancelOperation = Boolean.TRUE;
            }
            // One tip message covers every refusal reason, and cancelling the args stops the new
            // form from opening.
            if (cancelOperation) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择会计期间类型", "FpyPeriodList_10", SYSTEM_TYPE, new Object[0]));
                args.setCancel(Boolean.TRUE);
            }
        }
    }
}
