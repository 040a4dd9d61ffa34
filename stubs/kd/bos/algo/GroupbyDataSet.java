// Stand-in for the host platform: rows grouped by fields, each group with its row count.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class GroupbyDataSet {

    private final List<Row> rows;
    private final String[] fields;

    public GroupbyDataSet(List<Row> rows, String[] fields) {
        this.rows = rows;
        this.fields = fields;
    }

    /**
     * Ignored here: `finish` always adds "count", whereas the platform adds it only after
     * `count()`.
     */
    public GroupbyDataSet count() {
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, Row> groups = new LinkedHashMap<>();
        for (Row row : rows) {
            Row group = groups.computeIfAbsent(Arrays.stream(fields).map(row::get).collect(Collectors.toList()), key -> {
                Row first = new Row();
                Arrays.stream(fields).forEach(field -> first.set(field, row.get(field)));
                return first;
            });
            group.set("count", group.getLong("count") + 1);
        }
        return new DataSet(new ArrayList<>(groups.values()));
    }
}
