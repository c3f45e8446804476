/*
 * Validator for business type operations: on save it hands each data entity to checkSave, which
 * reads the operation option and the entity's data without adding errors.
 */
package kd.eafc.base.operateplugin;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class BusinessTypeValidator extends AbstractValidator {

    @Override
    public void validate() {
        String opKey = this.getOperateKey();
        if ("save".equals(opKey)) {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for (ExtendedDataEntity entity : dataEntities) {
                checkSave(entity);
            }
        }
    }


    private void checkSave(ExtendedDataEntity entity) {
        this.getOption();
        entity.getDataEntity();
    }
}
