package kd.eafc.common.dto.archive;

/**
 * 档案数据: 数据id及其业务监督编码 (DY and HD: base-bill ids; FP: invoice ids)
 */
public class ArcBaseDto {

    private final Long id;
    private final String busNum;

    public ArcBaseDto(Long id, String busNum) {
        this.id = id;
        this.busNum = busNum;
    }

    public Long getId() {
        return id;
    }

    public String getBusNum() {
        return busNum;
    }
}
