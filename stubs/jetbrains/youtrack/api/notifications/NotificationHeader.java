// Stand-in for YouTrack's notification header: the short label of a notification case (a Java getter, read as `header.value`).
package jetbrains.youtrack.api.notifications;

public interface NotificationHeader {
    String getValue();
}
