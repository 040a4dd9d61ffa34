// Stand-in for the host platform: turns condition rows into a QFilter on the entity.
package kd.bos.entity.filter;

import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final FilterCondition condition;
    private QFilter filter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter() {
        filter = QFilter.of("1=1");
        for (Map<String, Object> row : condition.getRows()) {
            filter.and(String.valueOf(row.get("field")), String.valueOf(row.get("operator")), row.get("value"));
        }
    }

    public QFilter getQFilter() {
        return filter;
    }
}
