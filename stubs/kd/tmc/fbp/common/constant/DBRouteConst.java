// Stand-in for the suite's shared module: its database routes.
package kd.tmc.fbp.common.constant;

import kd.bos.db.DBRoute;

public class DBRouteConst {

    public static final DBRoute TMC = new DBRoute("tmc");
    public static final DBRoute BASE = new DBRoute("sys");
}
