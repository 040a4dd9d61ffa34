// Stand-in for the host platform: the rows of an entry or of a multi-valued reference.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final String entity;
    private final String path;

    public DynamicObjectCollection(String entity, String path) {
        this.entity = entity;
        this.path = path;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(entity, path);
        row.set("seq", size() + 1);
        add(row);
        return row;
    }
}
