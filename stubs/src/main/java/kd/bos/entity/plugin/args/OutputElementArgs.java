// Stands in for the platform: the arguments of the print event raised after the elements are output.
package kd.bos.entity.plugin.args;

public class OutputElementArgs {
}
