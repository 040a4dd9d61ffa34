// Stand-in for the host platform: queries on the store; a selected reference field holds the referenced id.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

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

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return new DataSet(rows(entityName, selectFields, filters));
    }

    private static List<Row> rows(String entityName, String selectFields, QFilter[] filters) {
        return Arrays.stream(Store.load(entityName, filters)).map(record -> {
            Row row = new Row();
            for (String field : selectFields.split(",")) {
                row.set(field.trim(), record.pathValue(field.trim(), Collections.emptyMap()));
            }
            return row;
        }).collect(Collectors.toList());
    }
}
