/*
 * Declares an operation plugin that overrides nothing, so it keeps the base plugin's default
 * behaviour.
 */
package kd.eafc.base.operateplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class RepairDataOpPlugin extends AbstractOperationServicePlugIn {
}
