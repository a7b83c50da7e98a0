/*
 * Runs one HTTP request on its own thread: run calls execute, posts a CompletionNotifier to the
 * canvas, then closes the streams and the connection. execute opens a connection for each hop,
 * sends any POST body, records cookies when the queue is active and follows redirects. It then
 * reads the body up to Content-Length or to the end of the stream. Cancellation is a volatile flag
 * checked between steps and inside the read and write loops. A cancelled or failed request ends
 * with a negative response code instead of an exception.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpTransaction implements Runnable {
	private int redirectsLeft;
	/**
	 * Alternating header names and values, refilled by readHeaders.
	 */
	Vector responseHeaders;
	int responseCode;
	byte[] body;
	boolean notified;
	/**
	 * Also stored as name/value pairs; setHeader and configure add entries to the vector the
	 * caller passed in.
	 */
	private final Vector requestHeaders;
	private String url;
	private byte[] postData;
	private final TransactionListener listener;
	final RequestQueue queue;
	private volatile HttpConnection connection;
	private volatile int bytesRead;
	private volatile int bytesWritten;
	private volatile int contentLength;
	private volatile InputStream input;
	private volatile OutputStream output;
	private volatile boolean cancelled;
	private int errorCode;
	private final int transactionId;
	private final GameCanvas canvas;

	HttpTransaction(RequestQueue queue, String url, Vector headers, byte[] postData,
			TransactionListener listener, int transactionId, int maxRedirects) {
		this.responseHeaders = new Vector();
		// -1 means the length is unknown.
		this.contentLength = -1;
		this.canvas = GameCanvas.instance;
		this.queue = queue;
		this.url = url;
		this.requestHeaders = headers == null ? new Vector(0) : headers;
		this.postData = postData;
		this.listener = listener;
		this.transactionId = transactionId;
		this.redirectsLeft = maxRedirects;
	}

	public int getTransactionId() {
		return this.transactionId;
	}

	public int getResponseCode() {
		return this.responseCode;
	}

	public byte[] getBody() {
		return this.body;
	}

	public final void run() {
		this.execute();

		// Posting errors are swallowed so that close still runs.
		try {
			this.canvas.post(this.createTask());
		} catch (Throwable e) {
		}

		this.close();
	}

	private void execute() {
		try {
			// Each pass opens a new connection for the current url, which handleRedirect may have
			// replaced.
			do {
				if (this.cancelled) {
					// Caught below like any other failure, so a cancelled request reports -1.
					throw new Exception("CANCELLED");
				}

				this.openConnection();
				UrlInfo info = new UrlInfo(this.url);
				this.configure(info);
				if (this.cancelled) {
					throw new Exception("CANCELLED");
				}

				if (this.postData != null) {
					this.sendBody();
				}

				this.readResponseCode();
				if (this.queue.isActive()) {
					CookieJar.readSetCookies(info, this.connection);
				}
			} while (this.handleRedirect());

			this.input = this.connection.openInputStream();
			this.readContentLength();
			this.readHeaders();
			if (this.cancelled) {
				throw new Exception("CANCELLED");
			}

			if (this.contentLength > 0) {
				// the buffer grows with the bytes actually received
				ByteArrayOutputStream received = new ByteArrayOutputStream(
						Math.min(this.contentLength, 1024));
				byte[] chunk = new byte[1024];

				// If the stream ends early, the bytes received so far become the body.
				while (!this.cancelled && this.bytesRead < this.contentLength) {
					int read = this.input.read(chunk, 0,
							Math.min(chunk.length, this.availableBytes()));
					if (read == -1) {
						this.body = received.toByteArray();
						return;
					}

					received.write(chunk, 0, read);
					this.bytesRead += read;
					GameCanvas.sleep(25);
				}

				this.body = received.toByteArray();
			} else {
				// length unknown: read until the stream ends
				this.bytesRead = 0;
				ChunkedReader reader = new ChunkedReader(this.input);
				ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
				int read = 0;

				while (!this.cancelled && (read = reader.readInto(buffer)) != -1) {
					this.bytesRead += read;
					GameCanvas.sleep(25);
				}

				// The buffer size replaces the running sum of the readInto results.
				this.bytesRead = buffer.size();
				this.body = buffer.toByteArray();
			}
		} catch (Throwable e) {
			// -15 marks a security refusal; every other failure, including cancellation, gives -1.
			if (e instanceof SecurityException) {
				this.errorCode = -15;
			} else {
				this.errorCode = -1;
			}
			// the listener sees the failure as the response code
			this.responseCode = this.errorCode;
		}
	}

	private boolean handleRedirect() throws IOException {
		int status = this.connection.getResponseCode();
		// Once redirectsLeft reaches zero, a 3xx is returned as the final response; maxRedirects 2
		// allows at most three requests.
		if (this.redirectsLeft > 0 && status >= 300 && status <= 399) {
			// 300, 301 and 305 keep the POST body; any other 3xx drops it, so the next hop is a
			// GET.
			if (status != HttpConnection.HTTP_MULT_CHOICE && status != HttpConnection.HTTP_MOVED_PERM
					&& status != HttpConnection.HTTP_USE_PROXY) {
				this.postData = null;
			}

			this.url = this.connection.getHeaderField("location");
			// Closed here because the loop opens a fresh connection for the new url.
			this.connection.close();
			this.connection = null;
			--this.redirectsLeft;
			return true;
		} else {
			return false;
		}
	}

	private int availableBytes() {
		int available = 0;

		try {
			available = this.input.available();
		} catch (Exception e) {
		}

		// An unknown or failing available() falls back to 1024, and the result is then capped to
		// what remains: length 3000 with 2500 read gives 500.
		if (available <= 0) {
			available = 1024;
		}

		return Math.min(available, this.contentLength - this.bytesRead);
	}

	private void readContentLength() throws IOException {
		// A non-empty transfer encoding leaves -1, so the body is read to the end of the stream.
		// Otherwise three sources are tried in turn: the parsed header, the raw header text and
		// getLength.
		this.contentLength = -1;

		// an encoded body has no usable length
		try {
			String encoding = this.connection.getEncoding();
			if (encoding != null && encoding.trim().length() != 0) {
				return;
			}
		} catch (Throwable e) {
		}

		try {
			this.contentLength = this.connection.getHeaderFieldInt("Content-Length", -1);
		} catch (Exception e) {
		}

		if (this.contentLength < 0) {
			String header = this.connection.getHeaderField("Content-Length");

			try {
				if (header != null) {
					this.contentLength = Integer.parseInt(header.trim());
				}
			} catch (Throwable e) {
			}
		}

		if (this.contentLength < 0) {
			try {
				this.contentLength = (int) this.connection.getLength();
			} catch (Exception e) {
			}
		}
	}

	private void readHeaders() {
		this.responseHeaders.removeAllElements();

		// Only the first 50 header indices are examined; indices without a key are skipped.
		for (int idx = 0; idx < 50; ++idx) {
			try {
				String key = this.connection.getHeaderFieldKey(idx);
				if (key != null) {
					this.responseHeaders.addElement(key);
					this.responseHeaders.addElement(this.connection.getHeaderField(idx));
				}
			} catch (Throwable e) {
			}
		}
	}

	private void readResponseCode() {
		try {
			this.responseCode = this.connection.getResponseCode();
		} catch (Throwable e) {
			// If the status cannot be read, it is taken as 200.
			this.responseCode = HttpConnection.HTTP_OK;
		}
	}

	private void sendBody() {
		try {
			this.output = this.connection.openOutputStream();
			int chunkSize = 1024;

			// Writes at most 1024 bytes per call with a 25 ms pause between writes; a cancel stops
			// partway through the body.
			while (!this.cancelled && this.bytesWritten < this.postData.length) {
				int count = Math.min(chunkSize, this.postData.length - this.bytesWritten);
				this.output.write(this.postData, this.bytesWritten, count);
				this.bytesWritten += count;
				GameCanvas.sleep(25);
			}

			// all sent: a redirect that keeps the body sends it again
			this.bytesWritten = 0;
		} catch (Throwable e) {
			// Rethrown unchecked so that execute's catch turns it into an error code.
			throw sneakyThrow(e);
		}
	}

	private void openConnection() throws IOException {
		// Write access is requested only when there is a body; the last argument asks for timeout
		// exceptions.
		int mode = Connector.READ | (this.postData == null ? 0 : Connector.WRITE);
		this.connection = (HttpConnection) Connector.open(this.url, mode, true);
	}

	private void configure(UrlInfo info) throws IOException {
		this.connection.setRequestMethod(this.postData == null ? "GET" : "POST");
		if (this.postData != null) {
			// Content-Type is added only if absent, while Content-Length always replaces any
			// earlier value.
			setHeader(this.requestHeaders, "Content-Type", "application/octet-stream",
					false);
			setHeader(this.requestHeaders, "Content-Length",
					Integer.toString(this.postData.length), true);
		}

		if (this.queue.isActive()) {
			CookieJar.addCookieHeader(info, this.requestHeaders);
		}

		for (int idx = 0; idx < this.requestHeaders.size(); idx += 2) {
			String key = this.requestHeaders.elementAt(idx).toString();
			String value = this.requestHeaders.elementAt(idx + 1).toString();
			// a request without a body sends no headers of one
			if (this.postData == null && (StringUtil.equalsIgnoreCase(key, "Content-Type")
					|| StringUtil.equalsIgnoreCase(key, "Content-Length"))) {
				continue;
			}
			this.connection.setRequestProperty(key, value);
		}
	}

	static void setHeader(Vector headers, String key, String value,
			boolean replace) {
		key = key.trim();
		value = value.trim();
		int size = headers.size();

		// Keys sit at even indexes and their values at the following odd index; matching ignores
		// case after trimming.
		for (int idx = 0; idx < size; idx += 2) {
			if (StringUtil.equalsIgnoreCase((String) headers.elementAt(idx),
					key)) {
				if (replace) {
					headers.setElementAt(value, idx + 1);
				}

				return;
			}
		}

		headers.addElement(key);
		headers.addElement(value);
	}

	public synchronized void close() {
		// Each resource closes in its own try, so one failure does not leave the others open.
		try {
			if (this.output != null) {
				this.output.close();
				this.output = null;
			}
		} catch (Throwable e) {
		}

		try {
			if (this.input != null) {
				this.input.close();
				this.input = null;
			}
		} catch (Throwable e) {
		}

		try {
			if (this.connection != null) {
				this.connection.close();
				this.connection = null;
			}
		} catch (Throwable e) {
		}

	}

	public synchronized void cancel() {
		// Only sets the flag, and the worker notices it at its next check; the connection is not
		// closed here.
		this.cancelled = true;
	}

	private Runnable createTask() {
		return new CompletionNotifier(this);
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer("session:");
		buffer.append(this.queue.getId()).append(", transaction:")
				.append(this.getTransactionId());
		return buffer.toString();
	}

	TransactionListener getListener() {
		return this.listener;
	}

	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
