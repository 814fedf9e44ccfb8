package in.lanbevel.app;

/**
 * Automatic per-build values. Do not edit.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "in.lanbevel.app";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.1";
    public static final int VERSION_CODE = 2;
    public static final boolean DEBUG = false;
    // Milliseconds since epoch, stamped at build.
    public static final long BUILD_TIME = 1794275856887L;
}
