package app.importintent;

/**
 * String resource IDs for WebView guard UI strings.
 */
public abstract class StringIds {

    /**
     * These values are fixed resource IDs, so they must match the app's generated R values or the
     * lookups fail.
     */
    public static int appScheme = 2131886171;

    // ── OTA guard ──
    public static int otaFailedMessage = 2131886320;
    public static int otaProgressMessage = 2131886321;
    public static int otaRetryLabel = 2131886322;
    public static int otaSkipLabel = 2131886323;
    public static int otaDialogTitle = 2131886324;

    // ── External link guard ──
    public static int blockedMessage = 2131886331;
    public static int blockedTitle = 2131886332;
}
