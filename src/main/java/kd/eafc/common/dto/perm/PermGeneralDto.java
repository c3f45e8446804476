package kd.eafc.common.dto.perm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 机构与所属全宗的关系
 * <p>
 * Built from the ids of the general orgs (全宗, archive org type 2) and, page by page, from the
 * structure paths of the institutions (机构, type 1). An institution's general org is the nearest
 * general org on its path, looking from the institution up to the root: with general orgs {1, 5}
 * the path [1, 5, 9] gives 9 -> 5. An institution with no general org on its path gets no entry.
 */
public class PermGeneralDto {

    private final Set<Long> generalOrgIds;

    private final Map<Long, Long> jgRelGeneralMap = new HashMap<>();

    public PermGeneralDto(List<Long> generalOrgIds) {
        this.generalOrgIds = new HashSet<>(generalOrgIds);
    }

    /**
     * 根据结构全路径构建所属全宗, 每次调用累加到已有结果中
     *
     * @param fullIdMap 机构id -> 结构全路径上的组织id (root first)
     */
    public void buildGeneral(Map<Long, List<Long>> fullIdMap) {
        fullIdMap.forEach((jgId, fullIds) -> {
            for (int i = fullIds.size() - 1; i >= 0; i--) {
                if (generalOrgIds.contains(fullIds.get(i))) {
                    jgRelGeneralMap.put(jgId, fullIds.get(i));
                    return;
                }
            }
        });
    }

    /**
     * 机构id -> 所属全宗id
     */
    public Map<Long, Long> getJgRelGeneralMap() {
        return jgRelGeneralMap;
    }
}
