// Stand-in for the host platform: condition rows, {"rows": [{"field": ..., "operator": ..., "value": ...}]}, all to be met.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterCondition {

    private List<Map<String, Object>> rows = new ArrayList<>();

    public List<Map<String, Object>> getRows() {
        return rows;
    }
}
