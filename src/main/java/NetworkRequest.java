/*
 * Wraps a RequestQueue that handles one request at a time. sendRequest cancels any earlier
 * request, clears the last result and submits a ResponseListener. onComplete stores the body and,
 * for kind 0, its text.
 */
import javax.microedition.lcdui.Image;

public class NetworkRequest {
    GameCanvas host;

    public int responseCode;

    public boolean done = false;

    private boolean flagged = false;

    byte[] body = null;

    private String text = "";

    /**
     * Time from host.getTime when the last response arrived.
     */
    private int completedAt;

    private Image image = null;

    private int kind = 0;

    public RequestQueue task = new RequestQueue();

    public NetworkRequest(GameCanvas host) {
        this.host = host;
    }

    public String getResponse() {
        return text;
    }

    public void cancel() {
        task.cancel();
    }

    public void sendRequest(String url, byte[] data, int type) {
        kind = type;
        task.cancel();
        task.setUrl(url);
        task.setData(data);
        reset();
        task.submit(new ResponseListener(this));
    }

    private void reset() {
        done = false;
        flagged = false;
        body = null;
        text = "";
    }

    public void onComplete(int status, byte[] data) {
        System.out.println("NETWORK-TRANSFER-COMPLETE()");
        body = data;
        done = true;
        completedAt = host.getTime();

        if (data != null) {
            // Text covers at most the first 1024 bytes, decoded with the platform default charset.
            int max = Math.min(1024, data.length);
            switch (kind) {
            case 0:
                text = new String(data, 0, max);
                break;
            default:
                break;
            }
        }

        // Cancels the queue once the result is stored.
        cancel();
    }
}
