// Stands in for the platform: a text in several languages.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
