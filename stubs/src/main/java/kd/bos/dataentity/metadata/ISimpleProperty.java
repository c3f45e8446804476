// Stands in for the platform: a plain value property, such as the primary key.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
    void setValue(Object dataEntity, Object value);
}
