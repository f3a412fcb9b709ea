/*
 * Notification lifecycle contract in which only onResume and publisher registration must be
 * implemented; onCreate, onStart, onStop and onDestroy default to doing nothing.
 */
package marketing.common.notifications;

public interface HCNotificationsActivity {
    default void onCreate() {
    }
    void onResume();

    default void onStart() {
    }
    default void onStop() {
    }
    default void onDestroy() {
    }

    @SuppressWarnings("rawtypes")
    void registerNotificationPublisher(Class receiverClass, String type, String name, String description);
}
