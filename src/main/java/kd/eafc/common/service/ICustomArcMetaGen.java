package kd.eafc.common.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 档案元数据生成: 文件编号、文件名称(题名)和主文件标识
 */
public interface ICustomArcMetaGen {

    /**
     * 生成文件编号(eafc_file_code)
     */
    String generateFileNumber(DynamicObject bill);

    /**
     * 生成文件名称(eafc_file_sign)
     */
    String generateFileName(DynamicObject bill);

    /**
     * 生成主文件(文件类型1)的文件标识(eafc_sign)
     */
    String generateFileSignName(DynamicObject bizRecord);
}
