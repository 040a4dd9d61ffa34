// Stand-in for the host platform: its ORM's database, kept in memory, records per entity keyed by id.
package kd.bos.orm;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Keeps records in memory per entity, keyed by id, with aliases folded to the entity's own name.
 * Each load hands out a copy, so a change reaches the store only through save. Save files a record
 * under its id and gives a record without one the next id.
 */
public final class Store {

    private static final Map<String, Map<Long, DynamicObject>> RECORDS = new LinkedHashMap<>();
    private static long nextId = 100000L;

    private Store() {
    }

    public static synchronized void clear() {
        RECORDS.clear();
    }

    public static synchronized long nextId() {
        return nextId++;
    }

    /** Puts a record as read from a data file, its id-less entry rows given ids; later ids follow the largest one seen. */
    public static synchronized void put(DynamicObject record) {
        bumpIds(record);
        giveRowIds(record);
        table(record.getDataEntityType().getName()).put(DynamicObject.toNumber(record.getPkValue()).longValue(), record);
    }

    public static synchronized Collection<String> entities() {
        return RECORDS.keySet();
    }

    public static synchronized Collection<DynamicObject> all(String entity) {
        return table(entity).values();
    }

    public static synchronized DynamicObject load(String entity, Object id) {
        DynamicObject record = id == null ? null : table(entity).get(DynamicObject.toNumber(id).longValue());
        return record == null ? null : record.copy();
    }

    public static synchronized DynamicObject[] load(String entity, Object[] ids) {
        return Arrays.stream(ids).map(id -> load(entity, id)).filter(Objects::nonNull).toArray(DynamicObject[]::new);
    }

    public static synchronized DynamicObject[] load(String entity, QFilter[] filters) {
        return table(entity).values().stream().filter(record -> QFilter.matches(record, filters))
                .map(DynamicObject::copy).toArray(DynamicObject[]::new);
    }

    public static synchronized void save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            if (DynamicObject.toNumber(record.getPkValue()).signum() == 0) {
                record.set("id", nextId());
            }
            String entity = record.getDataEntityType().getName();
            record.writeTo(table(entity).computeIfAbsent(record.getLong("id"), id -> new DynamicObject(entity, "")));
        }
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        Collection<DynamicObject> records = table(entity).values();
        int size = records.size();
        records.removeIf(record -> QFilter.matches(record, filters));
        return size - records.size();
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return RECORDS.computeIfAbsent(EntityMetadataCache.getName(entity), name -> new LinkedHashMap<>());
    }

    private static void giveRowIds(DynamicObject record) {
        record.getValues().values().stream().filter(value -> value instanceof DynamicObjectCollection)
                .forEach(rows -> ((DynamicObjectCollection) rows).forEach(row -> {
                    if (DynamicObject.toNumber(row.getPkValue()).signum() == 0) {
                        row.getValues().put("id", nextId());
                    }
                    giveRowIds(row);
                }));
    }

    /**
     * Raising nextId past every id read keeps ids from save clear of those already in the data
     * file.
     */
    private static void bumpIds(DynamicObject record) {
        nextId = Math.max(nextId, DynamicObject.toNumber(record.getPkValue()).longValue() + 1);
        record.getValues().values().stream().filter(value -> value instanceof DynamicObjectCollection)
                .forEach(rows -> ((DynamicObjectCollection) rows).forEach(Store::bumpIds));
    }
}
