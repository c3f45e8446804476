// Stands in for the platform: the languages (the stand-in keeps one).
package kd.bos.lang;

public enum Lang {
    zh_CN
}
