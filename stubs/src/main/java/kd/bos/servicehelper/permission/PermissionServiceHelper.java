// Stands in for the platform: permissions, from the grants kept in one stand-in table (no grant, no permission;
// org id 0 grants every org).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.standin.Database;

public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    /** Grants the user the permission item on the entity in the org (0: every org). */
    public static void grant(long userId, String entity, String permItem, long orgId) {
        Database.update("insert into t_standin_perm_grant (fuserid, fentity, fpermitem, forgid) values (?, ?, ?, ?)",
            userId, entity, permItem, orgId);
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String orgViewType, String appId, String entity,
        String permItem) {
        List<Long> orgs = Database.query("select distinct forgid from t_standin_perm_grant where fuserid = ? "
            + "and fentity = ? and fpermitem = ? order by forgid", new Object[] {userId, entity, permItem}, rs -> {
                List<Long> ids = new ArrayList<>();
                while (rs.next()) {
                    ids.add(rs.getLong(1));
                }
                return ids;
            });
        boolean all = orgs.remove(Long.valueOf(0L));
        List<Long> permitted = Collections.unmodifiableList(orgs);
        return new HasPermOrgResult() {
            @Override
            public boolean hasAllOrgPerm() {
                return all;
            }

            @Override
            public List<Long> getHasPermOrgs() {
                return permitted;
            }
        };
    }
}
