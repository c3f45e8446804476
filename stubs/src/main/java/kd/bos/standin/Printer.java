// Stands in for the platform: prints a stored record: its print plug-ins get customPrintDataEntities with the
// loaded records (the bill header first), then afterOutputElement.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.plugin.args.OutputElementArgs;

public final class Printer {
    private Printer() {
    }

    /** Prints the record and returns the print data as the plug-ins leave it. */
    public static List<DynamicObject> print(String entity, Object pk) {
        MainEntityType type = MetadataLoader.get(entity);
        List<DynamicObject> data = new ArrayList<>();
        data.add(Orm.loadOne(entity, pk));
        CustomPrintDataEntitiesArgs args = new CustomPrintDataEntitiesArgs(data);
        for (AbstractPrintServicePlugin p : Plugins.create(type.getPrintPlugins(), AbstractPrintServicePlugin.class)) {
            p.customPrintDataEntities(args);
            p.afterOutputElement(new OutputElementArgs());
        }
        return args.getDataEntities();
    }
}
