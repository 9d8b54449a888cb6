package solnotra.zpe.core;

/**
 * The build of this ZPE package. The date is written as dd-MM-yyyy.
 */
public class ZPEBuildInformation {
    /**
     * These are compile-time constants: classes that read them keep the values they were compiled
     * with.
     */
    public static final String build = "2612";
    public static final String date = "12-12-2026";
    public static final String time = "12:00";
}
