package kd.eafc.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.property.EntryProp;

/**
 * 档案通用工具类: 实体字段集合、异常信息
 * <p>
 * Field lists follow the generated constant classes (ALLPROPERTY): header fields by key, entry
 * fields as "entry.field" and sub-entry fields as "entry.subentry.field". Only stored
 * properties (those with a column) are listed; the primary key "id" is always first, and entry
 * rows bring their own "id" and "seq".
 */
public class EafcUtil {

    private EafcUtil() {
    }

    /**
     * 操作插件加载实体的所有字段
     * <p>
     * Adds every stored field of the entity, header and all entries, in the form of
     * {@link #getAllFieldSql(String)}, to the keys the operation loads. Keys already present are
     * not added twice.
     */
    public static void addFields(PreparePropertysEventArgs e, MainEntityType billEntityType) {
        List<String> fieldKeys = e.getFieldKeys();
        for (String key : collectFields(billEntityType, null)) {
            if (!fieldKeys.contains(key)) {
                fieldKeys.add(key);
            }
        }
    }

    /**
     * 获取实体的所有字段(含全部分录), 逗号分隔
     * <p>
     * Usable as the field list of BusinessDataServiceHelper.load and QueryServiceHelper.query.
     * Example: "id,billno,eafc_entryfile.id,eafc_entryfile.seq,eafc_entryfile.eafc_filetype".
     */
    public static String getAllFieldSql(String entityId) {
        return String.join(",", collectFields(EntityMetadataCache.getDataEntityType(entityId), null));
    }

    /**
     * 获取实体的单头字段及指定分录的字段, 逗号分隔
     * <p>
     * An empty array gives the header fields only. Names that are not entries of the entity
     * (the entity id itself, for example) are ignored. Entries come in the entity's order.
     */
    public static String getAllFieldSql(String entityId, String[] entryKeys) {
        Set<String> entries = new HashSet<>(entryKeys == null ? new ArrayList<String>() : Arrays.asList(entryKeys));
        return String.join(",", collectFields(EntityMetadataCache.getDataEntityType(entityId), entries));
    }

    /**
     * 获取实体各层级的字段标识
     * <p>
     * The map holds one list per level: under the type's name its own properties, under each
     * entry's key the entry row's properties, and so on for sub-entries and their sub-entries.
     * Each list has every property of that level except entry collections, "id" included, in
     * the type's order. The map and the lists are new and mutable.
     */
    public static Map<String, List<String>> getEntityFieldKey(DynamicObjectType dynamicObjectType) {
        Map<String, List<String>> ret = new LinkedHashMap<>();
        putLevelKeys(ret, dynamicObjectType.getName(), dynamicObjectType);
        return ret;
    }

    /**
     * 获取实体各层级的字段标识, 同 {@link #getEntityFieldKey(DynamicObjectType)}
     */
    public static Map<String, List<String>> getAllFieldKey(String entityId) {
        return getEntityFieldKey(EntityMetadataCache.getDataEntityType(entityId));
    }

    /**
     * 获取异常的堆栈信息 (the text printStackTrace writes, causes included)
     */
    public static String collectExceptionStackMsg(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        try (PrintWriter printWriter = new PrintWriter(writer)) {
            throwable.printStackTrace(printWriter);
        }
        return writer.toString();
    }

    /**
     * Stored fields of the header, then of the entries: all of them when entries is null,
     * otherwise only those named. A listed entry brings all its sub-entries.
     */
    private static List<String> collectFields(DynamicObjectType type, Set<String> entries) {
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        addStoredFields(fields, "", type);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp && (entries == null || entries.contains(property.getName()))) {
                addEntryFields(fields, property.getName() + ".", (EntryProp) property);
            }
        }
        return new ArrayList<>(fields);
    }

    private static void addEntryFields(Set<String> fields, String prefix, EntryProp entryProp) {
        DynamicObjectType rowType = entryProp.getDynamicCollectionItemPropertyType();
        addStoredFields(fields, prefix, rowType);
        for (IDataEntityProperty property : rowType.getProperties()) {
            if (property instanceof EntryProp) {
                addEntryFields(fields, prefix + property.getName() + ".", (EntryProp) property);
            }
        }
    }

    private static void addStoredFields(Set<String> fields, String prefix, DynamicObjectType type) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (!(property instanceof EntryProp) && StringUtil.isNotBlank(property.getAlias())) {
                fields.add(prefix + property.getName());
            }
        }
    }

    private static void putLevelKeys(Map<String, List<String>> ret, String level, DynamicObjectType type) {
        List<String> keys = new ArrayList<>();
        ret.put(level, keys);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                putLevelKeys(ret, property.getName(), ((EntryProp) property).getDynamicCollectionItemPropertyType());
            } else {
                keys.add(property.getName());
            }
        }
    }
}
