/*
 * Lifecycle hooks for the core object returned by HCCoreApplication.getCore.
 */
package marketing.common.core;

public interface HCCoreNative {
    void onPause();
    void onResume();

    void onCreate();
    void onStart();
    void onDestroy();
}
