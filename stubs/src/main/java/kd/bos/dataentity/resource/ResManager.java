// Stands in for the platform: the resource manager; the stand-in keeps one language, so the text is returned as given.
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String id, String project, Object... args) {
        return text;
    }
}
