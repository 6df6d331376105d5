/*
 * Holds three integer resource ids as compile-time constants for lookup elsewhere.
 */
package res.ids;

public final class ResIds {
    public static final int firstResId = 2131296552;
    public static final int secondResId = 2131296848;
    public static final int thirdResId = 2131296981;
}
