package kd.eafc.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.syset.EafcArcOrgConstant;
import kd.eafc.common.enumz.CacheDbEnum;

/**
 * 归档组织工具类: 组织结构、全宗缓存、全宗号
 * <p>
 * The structure (eafc_org_structure) has one row per archive org: its parent archive org
 * (eafc_parent, empty for a root) and its full id path (eafc_fullfid), the archive org ids from the
 * root down to the org itself joined by "!", for example "1!5!9" for org 9 under 5 under 1.
 */
public class EafcOrgUtil {

    /** 全宗缓存: the ids of all general orgs (type 2), comma-separated, in cache region EAFC */
    public static final String ALL_GENERAL_ORG_CACHE_KEY = "eafc_all_general_org_cache_new";

    private static final String ARC_ORG = "eafc_arc_org";

    private static final String STRUCTURE = "eafc_org_structure";

    private EafcOrgUtil() {
    }

    /**
     * 获取归档组织的上级归档组织id
     * <p>
     * Archive org id -> parent archive org id, 0 for a root. Orgs without a structure row are
     * absent.
     */
    public static Map<Long, Long> getParentIdMap(List<Long> arcOrgIds) {
        Map<Long, Long> ret = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(STRUCTURE, "eafc_arcorg,eafc_parent",
                new QFilter("eafc_arcorg", "in", arcOrgIds).toArray())) {
            ret.put(row.getLong("eafc_arcorg"), row.getLong("eafc_parent"));
        }
        return ret;
    }

    /**
     * 查询归档组织结构树
     * <p>
     * One node per structure row, keyed by the archive org id as text: id that id, parentid the
     * parent's id ("0" for a root), text the archive org's name. With linkChildren, each node
     * whose parent is in the map is also added to the parent's children, so the tree can be
     * walked down from its roots.
     */
    public static Map<String, TreeNode> queryEafcOrgStruct(boolean linkChildren) {
        Map<String, TreeNode> ret = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(STRUCTURE, "eafc_arcorg,eafc_parent,eafc_arcorg.name",
                new QFilter[0])) {
            String id = String.valueOf(row.getLong("eafc_arcorg"));
            ret.put(id, new TreeNode(String.valueOf(row.getLong("eafc_parent")), id, row.getString("eafc_arcorg.name")));
        }
        if (linkChildren) {
            for (TreeNode node : ret.values()) {
                TreeNode parent = ret.get(node.getParentid());
                if (parent != null) {
                    parent.addChild(node);
                }
            }
        }
        return ret;
    }

    /**
     * 根据结构树重写结构全路径
     * <p>
     * Walks down from each root (a node whose parent is not in the map) through the children
     * that {@link #queryEafcOrgStruct(boolean)} linked, and writes each row's eafc_fullfid.
     */
    public static void updateStructFullIds(Map<String, TreeNode> arcTreeMap) {
        Map<String, String> fullIds = new HashMap<>();
        for (TreeNode node : arcTreeMap.values()) {
            if (!arcTreeMap.containsKey(node.getParentid())) {
                collectFullIds(node, "", fullIds);
            }
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(STRUCTURE, "eafc_arcorg,eafc_fullfid", new QFilter[0]);
        for (DynamicObject row : rows) {
            row.set("eafc_fullfid", fullIds.get(String.valueOf(row.getLong("eafc_arcorg.id"))));
        }
        SaveServiceHelper.update(rows);
    }

    private static void collectFullIds(TreeNode node, String parentPath, Map<String, String> fullIds) {
        String path = parentPath.isEmpty() ? node.getId() : parentPath + "!" + node.getId();
        fullIds.put(node.getId(), path);
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                collectFullIds(child, path, fullIds);
            }
        }
    }

    /**
     * 刷新组织缓存 (the general org ids, see {@link #getGeneralOrgAndUpdateCache()})
     */
    public static void updateOrgCache() {
        getGeneralOrgAndUpdateCache();
    }

    /**
     * 查询所有全宗(组织类型为全宗的归档组织)并更新缓存
     *
     * @return their ids, comma-separated ("101,102"), "" when there is none
     */
    public static String getGeneralOrgAndUpdateCache() {
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(ARC_ORG,
                new QFilter("eafc_type", "=", EafcArcOrgConstant.Type.VAR_2.getValue()).toArray(), null, -1);
        String value = ids.stream().map(String::valueOf).collect(Collectors.joining(","));
        CacheHelper.put(CacheDbEnum.EAFC, ALL_GENERAL_ORG_CACHE_KEY, value);
        return value;
    }

    /**
     * 生成新的全宗号
     * <p>
     * The smallest four-digit number ("0001", "0002", ...) that is neither a stored archive
     * number (eafc_arcnumber) nor in excluded. The number returned is added to excluded.
     */
    public static String getEafcOrgNum(Set<String> excluded) {
        Set<String> used = new HashSet<>(excluded);
        for (DynamicObject row : QueryServiceHelper.query(ARC_ORG, "eafc_arcnumber", new QFilter[0])) {
            used.add(row.getString("eafc_arcnumber"));
        }
        int next = 1;
        String number = String.format("%04d", next);
        while (used.contains(number)) {
            number = String.format("%04d", ++next);
        }
        excluded.add(number);
        return number;
    }

    /**
     * 更新结构数据, 并刷新缓存
     * <p>
     * Every archive org without a structure row gets one as a root; then every full id path is
     * rebuilt and the org cache refreshed. Existing parents are kept.
     */
    public static void updateEafcOrgStructRequire() {
        Set<Long> inStructure = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(STRUCTURE, "eafc_arcorg", new QFilter[0])) {
            inStructure.add(row.getLong("eafc_arcorg"));
        }
        List<DynamicObject> added = QueryServiceHelper.queryPrimaryKeys(ARC_ORG, new QFilter[0], null, -1).stream()
                .filter(id -> !inStructure.contains(Long.valueOf(id.toString())))
                .map(id -> {
                    DynamicObject row = BusinessDataServiceHelper.newDynamicObject(STRUCTURE);
                    row.set("eafc_arcorg", id);
                    return row;
                }).collect(Collectors.toList());
        if (!added.isEmpty()) {
            SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
        }
        updateStructFullIds(queryEafcOrgStruct(true));
        updateOrgCache();
    }
}
