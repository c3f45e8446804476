// Stands in for the platform: reads the entity metadata files (metadata/*.json on the class path)
// into MainEntityType objects. The format is described in README.md.
package kd.bos.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDException;

public final class MetadataLoader {
    private static Map<String, MainEntityType> types;
    private static Map<String, JSONObject> apps;

    private MetadataLoader() {
    }

    /** Every entity of the metadata, by id. */
    public static synchronized Map<String, MainEntityType> all() {
        if (types == null) {
            Map<String, MainEntityType> loaded = new LinkedHashMap<>();
            Map<String, JSONObject> appMap = new LinkedHashMap<>();
            for (JSONObject json : readAll()) {
                if (json.containsKey("apps")) {
                    for (Object app : json.getJSONArray("apps")) {
                        appMap.put(((JSONObject) app).getString("id"), (JSONObject) app);
                    }
                } else {
                    MainEntityType type = parse(json);
                    loaded.put(type.getName(), type);
                }
            }
            apps = appMap;
            types = loaded;
        }
        return types;
    }

    /** The app of that id from metadata/apps.json (id, name, cloud), or null. */
    public static JSONObject app(String appId) {
        all();
        return apps.get(appId);
    }

    public static MainEntityType get(String entityId) {
        MainEntityType type = entityId == null ? null : all().get(entityId);
        if (type == null) {
            throw new KDException("unknown entity: " + entityId);
        }
        return type;
    }

    private static List<JSONObject> readAll() {
        Map<String, String> files = new TreeMap<>();
        try {
            Enumeration<URL> dirs = MetadataLoader.class.getClassLoader().getResources("metadata");
            for (URL url : Collections.list(dirs)) {
                if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        if (entry.getName().startsWith("metadata/") && entry.getName().endsWith(".json")) {
                            try (InputStream in = jar.getInputStream(entry)) {
                                files.put(url + entry.getName(), read(in));
                            }
                        }
                    }
                } else {
                    File[] list = new File(url.toURI()).listFiles((d, n) -> n.endsWith(".json"));
                    for (File f : list == null ? new File[0] : list) {
                        files.put(f.getPath(), new String(java.nio.file.Files.readAllBytes(f.toPath()),
                            StandardCharsets.UTF_8));
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new KDException("metadata not readable: " + e.getMessage(), e);
        }
        List<JSONObject> result = new ArrayList<>();
        for (Map.Entry<String, String> f : files.entrySet()) {
            try {
                result.add(JSON.parseObject(f.getValue()));
            } catch (RuntimeException e) {
                throw new KDException("bad metadata file " + f.getKey() + ": " + e.getMessage(), e);
            }
        }
        return result;
    }

    private static String read(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static MainEntityType parse(JSONObject json) {
        String id = json.getString("id");
        String kind = json.getString("kind");
        MainEntityType type = "bill".equals(kind) ? new BillEntityType(id)
            : "basedata".equals(kind) ? new BasedataEntityType(id) : new MainEntityType(id);
        type.setDisplayName(new LocaleString(json.getString("name")));
        type.setAppId(json.getString("app"));
        type.setAlias(json.getString("table"));
        if (json.containsKey("route")) {
            type.setDBRouteKey(json.getString("route"));
        }
        addKey(type, json.getString("pk") == null ? "fid" : json.getString("pk"));
        addFields(type, json.getJSONArray("fields"));
        strings(json.getJSONArray("plugins"), type.getFormPlugins());
        strings(json.getJSONArray("listPlugins"), type.getListPlugins());
        strings(json.getJSONArray("printPlugins"), type.getPrintPlugins());
        JSONObject ops = json.getJSONObject("operations");
        if (ops != null) {
            for (String op : ops.keySet()) {
                List<String> plugins = new ArrayList<>();
                strings(ops.getJSONArray(op), plugins);
                type.getOperations().put(op, plugins);
            }
        }
        JSONObject controls = json.getJSONObject("controls");
        if (controls != null) {
            for (String key : controls.keySet()) {
                Object c = controls.get(key);
                if (c instanceof JSONArray) {
                    List<String> items = new ArrayList<>();
                    strings((JSONArray) c, items);
                    type.getControls().put(key, items);
                } else {
                    type.getControls().put(key, String.valueOf(c));
                }
            }
        }
        return type;
    }

    private static void strings(JSONArray array, List<String> target) {
        if (array != null) {
            for (Object o : array) {
                target.add(String.valueOf(o));
            }
        }
    }

    private static void addKey(DynamicObjectType type, String column) {
        LongProp pk = new LongProp();
        pk.setName("id");
        pk.setAlias(column);
        pk.setDisplayName(new LocaleString("ID"));
        type.addProperty(pk);
        type.setPrimaryKey(pk);
    }

    private static void addFields(DynamicObjectType type, JSONArray fields) {
        if (fields == null) {
            return;
        }
        for (Object o : fields) {
            JSONObject f = (JSONObject) o;
            String key = f.getString("key");
            String kindName = f.getString("type") == null ? "text" : f.getString("type");
            DynamicProperty p = property(kindName, f);
            p.setName(key);
            p.setDisplayName(f.getString("name") == null ? null : new LocaleString(f.getString("name")));
            if (!(p instanceof EntryProp)) {
                p.setAlias(f.getString("column") != null ? f.getString("column")
                    : (key.contains("_") ? "fk_" : "f") + key);
            }
            if (p instanceof EntryProp) {
                EntryType entryType = new EntryType(key);
                entryType.setDisplayName(p.getDisplayName());
                entryType.setAlias(f.getString("table"));
                entryType.setDBRouteKey(type.getDBRouteKey());
                if (f.getString("parent") != null) {
                    entryType.setParentColumn(f.getString("parent"));
                }
                addKey(entryType, f.getString("pk") == null ? "fentryid" : f.getString("pk"));
                IntegerProp seq = new IntegerProp();
                seq.setName("seq");
                seq.setAlias("fseq");
                seq.setDisplayName(new LocaleString("seq"));
                entryType.addProperty(seq);
                addFields(entryType, f.getJSONArray("fields"));
                ((EntryProp) p).setItemType(entryType);
            }
            type.addProperty(p);
        }
    }

    private static DynamicProperty property(String kind, JSONObject f) {
        switch (kind) {
            case "text":
                TextProp text = new TextProp();
                text.setMaxLenth(f.getIntValue("maxLength"));
                return text;
            case "mltext":
                return new MuliLangTextProp();
            case "varchar":
                return new VarcharProp();
            case "combo":
                ComboProp combo = new ComboProp();
                JSONObject items = f.getJSONObject("items");
                if (items != null) {
                    for (String value : items.keySet()) {
                        combo.getComboItems().add(new ValueMapItem(value, new LocaleString(items.getString(value))));
                    }
                }
                return combo;
            case "bool":
                return new BooleanProp();
            case "int":
                return new IntegerProp();
            case "long":
                return new LongProp();
            case "decimal":
                return new DecimalProp();
            case "date":
                return new DateProp();
            case "datetime":
                return new DateTimeProp();
            case "basedata":
                BasedataProp ref = new BasedataProp();
                ref.setBaseEntityId(f.getString("ref"));
                return ref;
            case "itemclass":
                ItemClassProp item = new ItemClassProp();
                item.setTypePropName(f.getString("typeField"));
                return item;
            case "entry":
                return new EntryProp();
            case "subentry":
                return new SubEntryProp();
            default:
                throw new KDException("unknown field type: " + kind);
        }
    }
}
