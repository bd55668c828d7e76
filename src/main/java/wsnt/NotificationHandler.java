package wsnt;

/** Receives each notification message that a consumer service gets. */
public interface NotificationHandler {
    /**
     * A RuntimeException thrown here makes the consumer service reply 500 with its message.
     */
    void handleNotification(String message);
}
