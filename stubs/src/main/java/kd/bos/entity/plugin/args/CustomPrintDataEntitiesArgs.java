// Stands in for the platform: the arguments of the print event that hands the loaded records to a print plug-in.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class CustomPrintDataEntitiesArgs {
    private final List<DynamicObject> dataEntities;

    public CustomPrintDataEntitiesArgs(List<DynamicObject> dataEntities) {
        this.dataEntities = dataEntities;
    }

    public List<DynamicObject> getDataEntities() {
        return dataEntities;
    }
}
