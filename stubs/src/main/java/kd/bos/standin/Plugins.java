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
                if (!inBuild(name)) {
                    continue;
                }
                plugins.add(base.cast(Class.forName(name).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new KDException("plug-in not created: " + name + ": " + e, e);
            }
        }
        return plugins;
    }

    /** False for a plug-in whose file the build still excludes (pom.xml): it is left out, with a note. */
    private static boolean inBuild(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            System.err.println("plug-in not in the build, left out: " + name);
            return false;
        }
    }
}
