package kd.eafc.common.dto.archive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.dto.category.BusinessTypeDto;

/**
 * 业务类型配置: 业务类型(eafc_business_type)按业务监督编码(number)的缓存
 * <p>
 * An instance holds the business types as they are stored now (read in the caller's
 * transaction). The static members work on the copy kept in the "eafc" distributed cache under
 * "BUSINESS_TYPE_CONFIG" (a map from number to {@link BusinessTypeDto}).
 * <p>
 * The business types related to PZ are the other business types whose category (eafc_category)
 * is the second-level category numbered PZ, the voucher children of the category tree.
 */
public class BusinessTypeConfig {

    private static final String PZ = "PZ";
    private static final String CACHE_KEY = "BUSINESS_TYPE_CONFIG";
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("eafc");

    private final LinkedHashMap<String, BusinessTypeDto> businessMap = new LinkedHashMap<>();

    public BusinessTypeConfig() {
        DynamicObjectCollection rows = QueryServiceHelper.query("eafc_business_type",
                "id,number,eafc_billid,eafc_category.number", new QFilter[0], "id");
        List<String> pzRelNums = new ArrayList<>();
        for (DynamicObject row : rows) {
            String number = row.getString("number");
            if (PZ.equals(row.getString("eafc_category.number")) && !PZ.equals(number)) {
                pzRelNums.add(number);
            }
        }
        for (DynamicObject row : rows) {
            String number = row.getString("number");
            // a number stored twice keeps its first (oldest) business type
            businessMap.putIfAbsent(number, new BusinessTypeDto(String.valueOf(row.getLong("id")),
                    row.getString("eafc_billid"), PZ.equals(number) ? pzRelNums : new ArrayList<>()));
        }
    }

    /**
     * 与凭证(PZ)关联的业务类型
     */
    public List<BusinessTypeDto> getPzRelBusinessDto() {
        List<BusinessTypeDto> ret = new ArrayList<>();
        BusinessTypeDto pz = businessMap.get(PZ);
        if (pz != null) {
            for (String number : pz.getRelationBusNums()) {
                ret.add(businessMap.get(number));
            }
        }
        return ret;
    }

    /**
     * 更新缓存: reloads the business types from the database into the cache
     */
    public static void updateCache() {
        CACHE.put(CACHE_KEY, new BusinessTypeConfig().businessMap);
    }

    /**
     * 按业务监督编码获取缓存的业务类型
     * <p>
     * A number the cache lacks (nothing cached yet, or a type stored since) reloads the cache
     * once. A number with no business type at all gets a DTO with no id, no form and no related
     * numbers, so callers can read it without a null check.
     */
    public static BusinessTypeDto getBusinessObjCacheByBusNum(String busNum) {
        Map<String, BusinessTypeDto> map = CACHE.get(CACHE_KEY);
        if (map == null || !map.containsKey(busNum)) {
            updateCache();
            map = CACHE.get(CACHE_KEY);
        }
        BusinessTypeDto dto = map.get(busNum);
        return dto != null ? dto : new BusinessTypeDto(null, null, new ArrayList<>());
    }
}
