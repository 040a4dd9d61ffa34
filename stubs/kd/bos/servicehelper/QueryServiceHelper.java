// Stand-in for the host platform: queries on the store; a selected reference field holds the referenced id, 0 when empty.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    /**
     * The orderBys argument is ignored, so rows come in store order, unlike the host platform,
     * which sorts by it.
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        DynamicObjectCollection result = new DynamicObjectCollection(null, "");
        result.addAll(rows(entityName, selectFields, filters));
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        List<Row> rows = rows(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return Store.load(entityName, filters).length > 0;
    }

    /**
     * The orderBys argument is ignored here too, so the data set keeps store order instead of the
     * sort the host platform applies.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return new DataSet(rows(entityName, selectFields, filters));
    }

    private static List<Row> rows(String entityName, String selectFields, QFilter[] filters) {
        return Arrays.stream(Store.load(entityName, filters)).map(record -> {
            Row row = new Row();
            for (String field : selectFields.split(",")) {
                Object value = record.pathValue(field.trim(), Collections.emptyMap());
                row.set(field.trim(), value == null && isReference(entityName, field.trim()) ? 0L : value);
            }
            return row;
        }).collect(Collectors.toList());
    }

    /** Whether the field is a reference or a reference's id, which the host's id columns hold as 0 when empty. */
    private static boolean isReference(String entity, String field) {
        String owner = entity;
        String path = "";
        String target = null;
        for (String name : field.replaceAll("\\.id$", "").split("\\.")) {
            if (target != null) {
                owner = target;
                path = "";
            }
            path = path.isEmpty() ? name : path + "." + name;
            target = EntityMetadataCache.getRefEntity(owner, path);
        }
        return target != null;
    }
}
