/**
 * Marks the transaction as notified, then passes it to its listener when one is set.
 */
class CompletionNotifier implements Runnable{
    final HttpTransaction owner;
    CompletionNotifier(HttpTransaction owner) {
        this.owner = owner;
    }
    public void run() {
        this.owner.notified = true;
        if (this.owner.getListener() != null) {
            this.owner.getListener().onTransaction(this.owner);
        }

    }
}
