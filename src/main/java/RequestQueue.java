/*
 * Runs HTTP transactions for the game canvas one after another on worker threads. setUrl and
 * setData choose what the next submit sends. submit queues an HttpTransaction and starts a worker
 * if fewer than maxThreads are running. Each worker takes queued transactions in order until none
 * remain, then ends; cancel stops queued work and interrupts the workers.
 */
import java.util.Vector;

public class RequestQueue implements Runnable {
	private final GameCanvas owner;
	private final int id; // sequential ID
	private int requestCounter; // transaction sequential ID
	private boolean active; // state of the RequestQueue object
	private int maxThreads;
	private volatile Vector pending;
	private Vector finished;
	private volatile Vector threads;
	
	private volatile String url;
	private volatile Vector headers;
	private volatile byte[] data;
	
	private volatile int maxRedirects;

	private static int instanceCount;
	
	public RequestQueue() {
		this.owner = GameCanvas.instance;
		this.maxRedirects = 10;
		this.maxThreads = 1;
		this.active = true;
		this.pending = new Vector();
		this.finished = new Vector();
		this.threads = new Vector();
		this.headers = new Vector();	
		// Cookies are loaded before any request can be built.
		CookieJar.loadCookies();		
		this.id = ++instanceCount;
	}

	public boolean isActive() {
		return active;
	}
	
	public int getId() {
		return id;
	}
	
	public String toString() {
		return Integer.toString(id);
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public void setData(byte[] data) {
		this.data = data;
	}
	
	public synchronized void cancel() {
		for (int i=0; i<pending.size(); i++) 
			((HttpTransaction)pending.elementAt(i)).cancel();
		pending.removeAllElements();
		
		for (int i=0; i<threads.size(); i++)
			((Thread)threads.elementAt(i)).interrupt();		
		threads.removeAllElements();
	}
	
	public synchronized HttpTransaction submit(TransactionListener listener) {
		requestCounter++;
		HttpTransaction t = new HttpTransaction(this, url, headers, data,
				listener, requestCounter, maxRedirects);
		pending.addElement(t);
		if (threads.size() < maxThreads) {
			Thread thread = new Thread(this);
			threads.addElement(thread);
			thread.start();
		}
		// The body goes with one request only; later submits send none unless setData is called
		// again.
		data = null;
		return t;
	}
	
	private synchronized HttpTransaction takeNext() {
		if (!pending.isEmpty()) {
			HttpTransaction first = (HttpTransaction)pending.firstElement();
			pending.removeElementAt(0);
			// Held in finished while it runs and removed once its run returns.
			finished.addElement(first);
			return first;
		}
		return null;
	}
	
	public final void run() {
		HttpTransaction t = null;
		while((t = takeNext()) != null) {
			t.run();
			finished.removeElement(t);
		}
		// The thread removes itself so a later submit can start a new worker.
		threads.removeElement(Thread.currentThread());
	}
}
