/*
 * Holds two pure checks for page capture: one picks the base URL prefix from a page URL, the other
 * decides whether capture is allowed.
 */
package ca.dalvonor.widget;

/** Pure capture eligibility and host policy; kept free of Android UI. */
final class CapturePolicy {
    static String baseForPage(String pageUrl) {
        // Only page URLs that start with the app prefix keep that prefix. A null or any other URL
        // gets the main prefix.
        return pageUrl != null && pageUrl.startsWith("https://widget-host.example/app/")
                ? "https://widget-host.example/app/" : "https://widget-host.example/main/";
    }

    /**
     * Capture is allowed only when configured, neither revoked nor locked, for
     * the owner role with admin access, and for a non-empty page id that
     * matches the current one.
     */
    static boolean mayCapture(boolean configured, String role, String access,
                              boolean revoked, String pageId, String currentPageId,
                              boolean locked) {
        return configured && !revoked && !locked && "owner".equals(role) && "admin".equals(access)
                && pageId != null && !pageId.isEmpty() && pageId.equals(currentPageId);
    }
}
