class CompletionNotifier implements Runnable{
    final HttpTransaction owner;
    CompletionNotifier(HttpTransaction owner) {
        this.owner = owner;
    }
    public void run() {
        this.owner.notified = true;
        if (HttpTransaction.getListener(this.owner) != null) {
            HttpTransaction.getListener(this.owner).onTransaction(this.owner);
        }

    }
}
