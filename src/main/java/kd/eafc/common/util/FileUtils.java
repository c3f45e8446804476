package kd.eafc.common.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * 文件工具类
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * 创建文件, 上级目录不存在时一并创建
     * <p>
     * An existing file or directory is returned as it is. A missing path that ends with a
     * separator ("/" or the platform's) is created as a directory; any other missing path is
     * created as an empty file after its missing parent folders. Returns the File of the path.
     * A failure to create throws UncheckedIOException.
     */
    public static File createNewFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            return file;
        }
        if (path.endsWith("/") || path.endsWith(File.separator)) {
            if (!file.mkdirs() && !file.isDirectory()) {
                throw new UncheckedIOException(new IOException("can't create folder " + path));
            }
            return file;
        }
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new UncheckedIOException(new IOException("can't create folder " + parent));
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file;
    }
}
