// Stands in for the platform's ORM: turns field paths, QFilters and order-by text over one entity
// into parameterised SQL. Dotted paths join the referenced table or the entry table; a field of an
// item-class reference is read from the table of the entity that each row names.
package kd.bos.standin;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

final class SqlQuery {
    /** A resolved column: its SQL expression, its property, and whether it holds a reference id. */
    static final class Column {
        final String expr;
        final DynamicProperty prop;
        final boolean ref;

        Column(String expr, DynamicProperty prop, boolean ref) {
            this.expr = expr;
            this.prop = prop;
            this.ref = ref;
        }
    }

    final MainEntityType root;
    private final StringBuilder joins = new StringBuilder();
    private final Map<String, String> aliases = new HashMap<>();
    final List<Object> params = new ArrayList<>();

    SqlQuery(MainEntityType root) {
        this.root = root;
    }

    String from() {
        return " from " + root.getAlias() + " t0" + joins;
    }

    String pk() {
        return "t0." + root.getPrimaryKey().getAlias();
    }

    Column resolve(String path) {
        DynamicObjectType type = root;
        String alias = "t0";
        String prefix = "";
        String[] segs = path.trim().split("\\.");
        for (int i = 0; i < segs.length; i++) {
            String s = segs[i].trim();
            boolean last = i == segs.length - 1;
            DynamicProperty p = type.getProperty(s);
            if (p == null && last && s.endsWith("_id")
                && type.getProperty(s.substring(0, s.length() - 3)) instanceof BasedataProp) {
                return new Column(alias + "." + type.getProperty(s.substring(0, s.length() - 3)).getAlias(), null, true);
            }
            if (p == null) {
                throw new KDException("unknown field " + path + " of " + root.getName());
            }
            if (p instanceof EntryProp && !last) {
                EntryType et = (EntryType) ((EntryProp) p).getDynamicCollectionItemPropertyType();
                String a = join(prefix + s, et.getAlias(), et.getParentColumn(),
                    alias + "." + type.getPrimaryKey().getAlias());
                type = et;
                alias = a;
                prefix = prefix + s + ".";
                continue;
            }
            if (last) {
                return new Column(alias + "." + p.getAlias(), p, p instanceof BasedataProp);
            }
            if (p instanceof BasedataProp) {
                if (i == segs.length - 2 && "id".equals(segs[i + 1].trim())) {
                    return new Column(alias + "." + p.getAlias(), p, true);
                }
                if (p instanceof ItemClassProp && i == segs.length - 2) {
                    return itemClassField(alias, type, (ItemClassProp) p, segs[i + 1].trim(), path);
                }
                String refEntity = ((BasedataProp) p).getBaseEntityId();
                if (refEntity == null) {
                    throw new KDException("cannot join through " + path + " of " + root.getName());
                }
                MainEntityType rt = MetadataLoader.get(refEntity);
                String a = join(prefix + s, rt.getAlias(), rt.getPrimaryKey().getAlias(), alias + "." + p.getAlias());
                type = rt;
                alias = a;
                prefix = prefix + s + ".";
                continue;
            }
            throw new KDException("cannot read through " + path + " of " + root.getName());
        }
        throw new KDException("empty field of " + root.getName());
    }

    /**
     * A field of an item-class reference: each row names its entity in the type field, so the
     * value is read from the table of whichever entity that is.
     */
    private Column itemClassField(String alias, DynamicObjectType type, ItemClassProp p, String field, String path) {
        StringBuilder expr = new StringBuilder("case ").append(alias).append('.')
            .append(type.getProperty(p.getTypePropName()).getAlias());
        DynamicProperty found = null;
        for (MainEntityType rt : MetadataLoader.all().values()) {
            DynamicProperty rp = rt.getProperty(field);
            if (rp != null && !(rp instanceof EntryProp) && rt.getAlias() != null) {
                expr.append(" when '").append(rt.getName()).append("' then (select ").append(rp.getAlias())
                    .append(" from ").append(rt.getAlias()).append(" where ").append(rt.getPrimaryKey().getAlias())
                    .append(" = ").append(alias).append('.').append(p.getAlias()).append(')');
                found = rp;
            }
        }
        if (found == null) {
            throw new KDException("unknown field " + path + " of " + root.getName());
        }
        return new Column(expr.append(" end").toString(), found, found instanceof BasedataProp);
    }

    private String join(String key, String table, String column, String on) {
        String a = aliases.get(key);
        if (a == null) {
            a = "j" + (aliases.size() + 1);
            aliases.put(key, a);
            joins.append(" left join ").append(table).append(' ').append(a).append(" on ").append(a).append('.')
                .append(column).append(" = ").append(on);
        }
        return a;
    }

    /** The where clause (with its leading " where "), or "". */
    String where(QFilter[] filters) {
        StringBuilder sb = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    sb.append(sb.length() == 0 ? " where " : " and ").append(filter(f));
                }
            }
        }
        return sb.toString();
    }

    private String filter(QFilter f) {
        String sql = "(" + condition(f) + ")";
        for (QFilter.Nest n : f.getNests()) {
            sql = "(" + sql + " " + n.getOp() + " " + filter(n.getFilter()) + ")";
        }
        return sql;
    }

    private String condition(QFilter f) {
        Column c = resolve(f.getProperty());
        String cp = f.getCP() == null ? "=" : f.getCP().trim().toLowerCase();
        Object v = f.getValue();
        String col = c.expr;
        String isNull = c.ref ? "(" + col + " is null or " + col + " = 0)" : col + " is null";
        String notNull = c.ref ? "(" + col + " is not null and " + col + " <> 0)" : col + " is not null";
        switch (cp) {
            case "=":
                return v == null ? isNull : col + " = " + param(c, v);
            case "!=":
            case "<>":
                return v == null ? notNull : "(" + col + " <> " + param(c, v) + " or " + col + " is null)";
            case "<":
            case "<=":
            case ">":
            case ">=":
                return col + " " + cp + " " + param(c, v);
            case "like":
            case "not like":
                return col + " " + cp + " " + param(c, v);
            case "is null":
                return isNull;
            case "is not null":
                return notNull;
            case "in":
            case "not in":
                List<Object> values = list(v);
                if (values.isEmpty()) {
                    return "in".equals(cp) ? "1 = 0" : "1 = 1";
                }
                StringBuilder sb = new StringBuilder();
                for (Object o : values) {
                    sb.append(sb.length() == 0 ? "" : ", ").append(param(c, o));
                }
                return "in".equals(cp) ? col + " in (" + sb + ")"
                    : "(" + col + " not in (" + sb + ") or " + col + " is null)";
            default:
                throw new KDException("unsupported operator " + f.getCP());
        }
    }

    private static List<Object> list(Object v) {
        List<Object> values = new ArrayList<>();
        if (v instanceof Collection) {
            values.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                values.add(Array.get(v, i));
            }
        } else if (v != null) {
            values.add(v);
        }
        return values;
    }

    private String param(Column c, Object v) {
        params.add(dbValue(c.ref ? null : c.prop, v));
        return "?";
    }

    /** A filter value as the column's type expects it. */
    static Object dbValue(DynamicProperty p, Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (p instanceof TextProp || p instanceof ComboProp || p instanceof VarcharProp) {
            return Values.toStr(v);
        }
        if (p instanceof BooleanProp) {
            return Values.toBool(v);
        }
        if (p instanceof DateTimeProp) {
            return Values.toDate(v);
        }
        if (p instanceof DecimalProp) {
            return Values.toDecimal(v);
        }
        if (p == null || p instanceof LongProp || p instanceof IntegerProp) {
            try {
                return p instanceof IntegerProp ? Values.toInt(v) : Values.toLong(v);
            } catch (NumberFormatException e) {
                return v;
            }
        }
        return v;
    }

    /** The order-by clause (with its leading " order by "), or "". */
    String orderBy(String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            sb.append(sb.length() == 0 ? " order by " : ", ").append(resolve(words[0]).expr);
            if (words.length > 1) {
                sb.append(' ').append("desc".equalsIgnoreCase(words[1]) ? "desc" : "asc");
            }
        }
        return sb.toString();
    }
}
