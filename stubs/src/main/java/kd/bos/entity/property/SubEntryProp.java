// Stands in for the platform: a sub-entry: the rows of a child table of an entry.
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
}
