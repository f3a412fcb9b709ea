/*
 * Static no-op bodies for the four defaulted lifecycle hooks of HCNotificationsActivity; each
 * takes the instance as a parameter, ignores it and returns nothing.
 */
package marketing.common.notifications;

public final /* synthetic */ class HCNotificationsActivity$_CC {
    public static /* synthetic */ void $default$onCreate(HCNotificationsActivity _this) {
    }

    public static /* synthetic */ void $default$onStart(HCNotificationsActivity _this) {
    }

    public static /* synthetic */ void $default$onStop(HCNotificationsActivity _this) {
    }

    public static /* synthetic */ void $default$onDestroy(HCNotificationsActivity _this) {
    }
}
