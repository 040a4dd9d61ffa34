// Stand-in for the host platform: ids from the store's sequence.
package kd.bos.servicehelper;

import kd.bos.orm.Store;

public class DBServiceHelper {

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }
}
