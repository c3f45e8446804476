package kd.eafc.common.constant.bos;

import kd.bos.db.DBRoute;

/**
 * 平台通用常量
 */
public class CommonConst {

    /** 档案库的数据库路由 */
    public static final DBRoute eafcDb = DBRoute.of("eafc");
}
