import javax.microedition.lcdui.Image;

public class NetworkRequest {
    GameCanvas host;

    public int responseCode;

    public boolean done = false;

    private boolean flagged = false;

    private int httpStatus = 0;

    byte[] body = null;

    private String text = "";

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
        ResponseListener listener = new ResponseListener(this);
        task.submit(listener);
    }

    private void reset() {
        done = false;
        flagged = false;
        httpStatus = 0;
        body = null;
        text = "";
    }

    public void onComplete(int status, byte[] data) {
        String os = "NETWORK-TRANSFER-COMPLETE()";
        System.out.println(os);
        httpStatus = status;
        body = data;
        done = true;
        completedAt = host.getTime();

        if (data != null) {
            int max = Math.min(1024, data.length);
            switch (kind) {
            case 0:
                text = new String(data, 0, max);
                break;
            default:
                break;
            }
        }

        cancel();
    }
}
