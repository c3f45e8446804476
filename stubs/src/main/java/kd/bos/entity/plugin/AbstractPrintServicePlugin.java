// Stands in for the platform: the base of print plug-ins.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.plugin.args.OutputElementArgs;

public abstract class AbstractPrintServicePlugin {
    public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
    }

    public void afterOutputElement(OutputElementArgs e) {
    }
}
