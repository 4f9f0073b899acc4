package afw.external.unityandroid.utils;

import java.io.File;

public class AFW_File {
    /**
     * The usable bytes of the file system that holds the path.
     */
    public static long getFreeBytes(String path) {
        return new File(path).getUsableSpace();
    }
}
