// Stands in for the platform: one place (entity, table, column) that references a base-data entity.
package kd.bos.basedataref;

import kd.bos.entity.BasedataEntityType;

public class BaseDataRefenceKey {
    private String refEntityKey;
    private String refTable;
    private String refCol;

    public static BaseDataRefenceKey create(BasedataEntityType baseEntityType, String refEntityKey) {
        BaseDataRefenceKey key = new BaseDataRefenceKey();
        key.setRefEntityKey(refEntityKey);
        return key;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }

    public void setRefEntityKey(String refEntityKey) {
        this.refEntityKey = refEntityKey;
    }

    public String getRefTable() {
        return refTable;
    }

    public void setRefTable(String refTable) {
        this.refTable = refTable;
    }

    public String getRefCol() {
        return refCol;
    }

    public void setRefCol(String refCol) {
        this.refCol = refCol;
    }

    public boolean isRefFlexProperty() {
        return false;
    }
}
