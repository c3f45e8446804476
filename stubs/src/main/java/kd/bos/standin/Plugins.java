// Stands in for the platform: creates the plug-in objects the metadata names.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDException;

final class Plugins {
    private Plugins() {
    }

    static <T> List<T> create(List<String> classNames, Class<T> base) {
        List<T> plugins = new ArrayList<>();
        for (String name : classNames == null ? new ArrayList<String>() : classNames) {
            try {
                plugins.add(base.cast(Class.forName(name).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new KDException("plug-in not created: " + name + ": " + e, e);
            }
        }
        return plugins;
    }
}
