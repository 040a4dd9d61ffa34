// Stand-in for the host platform: a row of a query, keyed by the selected fields.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row extends DynamicObject {

    public Row() {
        super(null, "");
    }
}
