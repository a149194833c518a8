// Stand-in for KubeJS's `Notification` script binding (NotificationToastData); callers only reach the class by name.
package dev.latvian.mods.kubejs.util;

public final class NotificationToastData {
    private NotificationToastData() {
    }
}
