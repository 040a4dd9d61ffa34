// Stand-in for the host platform: a record or entry row, map-backed, with references read from the store.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.Store;

public class DynamicObject extends DataEntityBase {

    private final String entity;
    private final String path;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Set<String> changed = new HashSet<>();
    private boolean fromDatabase;

    /** entity: the record's entity, null for a query row; path: the entry that holds the row, "" for a record. */
    public DynamicObject(String entity, String path) {
        this.entity = entity;
        this.path = path;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String name) {
        Object value = value(name);
        return value instanceof DynamicObjectCollection || getRefEntity(name) == null ? value : getDynamicObject(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
        changed.add(name);
    }

    public String getString(String name) {
        Object value = value(name);
        return value == null ? null : String.valueOf(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
    }

    public long getLong(String name) {
        return toNumber(value(name)).longValue();
    }

    public int getInt(String name) {
        return toNumber(value(name)).intValue();
    }

    public Integer getInteger(String name) {
        return getInt(name);
    }

    public boolean getBoolean(String name) {
        return toBoolean(value(name));
    }

    public Date getDate(String name) {
        return toDate(value(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return toNumber(value(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        String target = getRefEntity(name);
        return target == null || value == null ? null : Store.load(target, toNumber(value).longValue());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (!(value instanceof DynamicObjectCollection)) {
            value = new DynamicObjectCollection(entity, fieldPath(name));
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public DynamicObjectType getDataEntityType() {
        return new DynamicObjectType(entity);
    }

    public DynamicObjectType getDynamicObjectType() {
        return getDataEntityType();
    }

    /**
     * This stub's state answers only whether the record came from the store, whereas the
     * platform's state also tracks changed fields, which this stub keeps in its own `changed` set.
     */
    public DataEntityState getDataEntityState() {
        return new DataEntityState();
    }

    public class DataEntityState {

        public boolean getFromDatabase() {
            return fromDatabase;
        }
    }

    /** The value at a dotted path: references are followed, entries read from the row bound to them in rows. */
    public Object pathValue(String fieldPath, Map<String, DynamicObject> rows) {
        int dot = fieldPath.indexOf('.');
        String head = dot < 0 ? fieldPath : fieldPath.substring(0, dot);
        Object value = value(head);
        boolean entry = value instanceof DynamicObjectCollection;
        if (dot < 0 || (!entry && fieldPath.endsWith(".id") && dot == fieldPath.length() - 3)) {
            return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        }
        DynamicObject next = entry ? rows.get(head) : getDynamicObject(head);
        return next == null ? null : next.pathValue(fieldPath.substring(dot + 1), rows);
    }

    /** A copy as the store hands it out: loaded from the database, nothing changed yet. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(entity, path);
        values.forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                ((DynamicObjectCollection) value).forEach(row -> rows.add(row.copy()));
            } else {
                copy.values.put(name, value);
            }
        });
        copy.fromDatabase = true;
        return copy;
    }

    /** Writes onto the stored record what changed since loading, or everything when new; rows matched by id. */
    public void writeTo(DynamicObject stored) {
        values.forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection target = stored.getDynamicObjectCollection(name);
                int seq = 0;
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    seq++;
                    if (toNumber(row.getPkValue()).signum() == 0) {
                        row.values.put("id", Store.nextId());
                    }
                    row.values.putIfAbsent("seq", seq);
                    DynamicObject old = target.stream().filter(r -> row.getPkValue().equals(r.getPkValue())).findFirst().orElse(null);
                    if (old == null) {
                        old = new DynamicObject(entity, row.path);
                        target.add(old);
                        row.fromDatabase = false;
                    }
                    row.writeTo(old);
                }
            } else if (!fromDatabase || changed.contains(name)) {
                stored.values.put(name, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        });
        changed.clear();
        fromDatabase = true;
    }

    @Override
    public String toString() {
        return entity + "#" + getPkValue();
    }

    /** The field's value, or the default that the metadata gives a field without one. */
    private Object value(String name) {
        Object value = values.get(name);
        return value != null || entity == null ? value : EntityMetadataCache.getDefault(entity, fieldPath(name));
    }

    private String fieldPath(String name) {
        return path.isEmpty() ? name : path + "." + name;
    }

    private String getRefEntity(String name) {
        return entity == null ? null : EntityMetadataCache.getRefEntity(entity, fieldPath(name));
    }

    public static BigDecimal toNumber(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof DynamicObject) {
            return toNumber(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String text = value == null ? "" : value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value instanceof Number ? ((Number) value).doubleValue() != 0
                : value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    public static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        String text = value == null ? "" : value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
