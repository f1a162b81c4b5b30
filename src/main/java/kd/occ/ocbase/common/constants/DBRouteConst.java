/*
 * Holds the shared DBRoute for the drp database.
 */
package kd.occ.ocbase.common.constants;

import kd.bos.db.DBRoute;

public class DBRouteConst {
    /** 全渠道业务库 */
    public static final DBRoute DRP = DBRoute.of("drp");
}
