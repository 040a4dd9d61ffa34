// Stand-in for the host platform: a query condition, and-chained, evaluated on the store's records.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** The callers use only "1=1", the condition that every record meets. */
    public static QFilter of(String expression, Object... params) {
        // The expression and params are ignored, so any call gives a filter that every record
        // meets, while the platform's QFilter.of parses the expression.
        return new QFilter(null, expression, null);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the record meets all filters; conditions on one entry's fields must be met by the same row. */
    public static boolean matches(DynamicObject record, QFilter[] filters) {
        List<QFilter> leaves = new ArrayList<>();
        Arrays.stream(filters).forEach(filter -> filter.collect(leaves));
        List<String> entries = leaves.stream().filter(leaf -> leaf.property != null).map(leaf -> leaf.property.split("\\.")[0])
                .filter(head -> record.getValues().get(head) instanceof DynamicObjectCollection).distinct().collect(Collectors.toList());
        return bind(record, leaves, entries, new HashMap<>());
    }

    private static boolean bind(DynamicObject record, List<QFilter> leaves, List<String> entries, Map<String, DynamicObject> rows) {
        if (rows.size() == entries.size()) {
            return leaves.stream().allMatch(leaf -> leaf.test(record, rows));
        }
        String entry = entries.get(rows.size());
        for (DynamicObject row : (DynamicObjectCollection) record.getValues().get(entry)) {
            rows.put(entry, row);
            if (bind(record, leaves, entries, rows)) {
                return true;
            }
            rows.remove(entry);
        }
        return false;
    }

    private void collect(List<QFilter> leaves) {
        leaves.add(this);
        ands.forEach(filter -> filter.collect(leaves));
    }

    private boolean test(DynamicObject record, Map<String, DynamicObject> rows) {
        if (property == null) {
            return true;
        }
        Object stored = record.pathValue(property, rows);
        if ("in".equalsIgnoreCase(cp)) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            return values.stream().anyMatch(item -> Integer.valueOf(0).equals(compare(stored, item)));
        }
        Integer result = compare(stored, value);
        switch (cp) {
            case "=":
                return result != null && result == 0;
            case "!=":
            case "<>":
                return result == null || result != 0;
            case "<":
                return result != null && result < 0;
            case "<=":
                return result != null && result <= 0;
            case ">":
                return result != null && result > 0;
            case ">=":
                return result != null && result >= 0;
            // Comparisons beyond these, such as like or not in, which the platform's QFilter
            // accepts, throw here.
            default:
                throw new IllegalArgumentException("unknown comparison: " + cp);
        }
    }

    /**
     * Compares the stored value, read as the type of the filter's value, or a text value read as the stored
     * number or boolean; null when they can't be compared.
     */
    private static Integer compare(Object stored, Object value) {
        Object wanted = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        if (wanted == null) {
            return stored == null ? 0 : null;
        }
        if (wanted instanceof Number || wanted instanceof String && stored instanceof Number) {
            return DynamicObject.toNumber(stored).compareTo(DynamicObject.toNumber(wanted));
        }
        if (wanted instanceof Boolean || wanted instanceof String && stored instanceof Boolean) {
            return Boolean.compare(DynamicObject.toBoolean(stored), DynamicObject.toBoolean(wanted));
        }
        if (wanted instanceof Date || stored instanceof Date) {
            Date left = DynamicObject.toDate(stored);
            Date right = DynamicObject.toDate(wanted);
            return left == null || right == null ? null : left.compareTo(right);
        }
        return String.valueOf(stored == null ? "" : stored).compareTo(wanted.toString());
    }
}
