package kd.eafc.common.dto.category;

import java.io.Serializable;
import java.util.List;

/**
 * 业务类型(eafc_business_type, 三级分类)缓存对象
 * <p>
 * Kept in the distributed cache by {@link kd.eafc.common.dto.archive.BusinessTypeConfig}, hence
 * serializable.
 */
public class BusinessTypeDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String formId;
    private final List<String> relationBusNums;

    public BusinessTypeDto(String id, String formId, List<String> relationBusNums) {
        this.id = id;
        this.formId = formId;
        this.relationBusNums = relationBusNums;
    }

    /**
     * 业务类型主键(文本)
     */
    public String getId() {
        return id;
    }

    /**
     * 业务表单(eafc_billid): the entity whose records share ids with eafc_base_bill
     */
    public String getFormId() {
        return formId;
    }

    /**
     * 关联的业务监督编码: for PZ the numbers of the other business types under the PZ category,
     * empty for every other type
     */
    public List<String> getRelationBusNums() {
        return relationBusNums;
    }
}
