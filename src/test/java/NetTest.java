/*
 * Exercises the game's HTTP layer against a local HttpServer started once for the class on a free
 * port, together with a Handset whose game thread delivers request completions. send submits
 * through a RequestQueue and polls until the completion callback fires. serve answers by path with
 * redirects, a chunked body, or a plain reply that records the request and sets a cookie. Cookie
 * tests feed CookieJar proxied HttpConnection responses and use host names unique to each run,
 * because the jar's cookies are kept in a record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** UrlInfo; CookieJar's domain and path rules; HttpTransaction's redirects and headers, with a server of this test. */
public class NetTest {
    /**
     * Shared by all tests: created in the BeforeClass method and stopped in AfterClass.
     */
    static Handset phone;
    static HttpServer server;
    static String base;
    /**
     * Written on the server's thread and read on the test thread, so volatile makes the latest
     * request visible.
     */
    static volatile String lastRequest;
    /**
     * Counts hits on /loop on the server's thread; the test resets it before use and reads it
     * after the completion arrives.
     */
    static int loops;

    @BeforeClass
    public static void start() throws Exception {
        phone = new Handset().start(); // completions are handed to the game thread
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // One context takes every path; serve branches on the path itself.
        server.createContext("/", NetTest::serve);
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop(0);
        phone.stop();
    }

    static void serve(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The request body is drained fully before the reply; only its size is used, in
        // lastRequest.
        for (int b; (b = in.read()) != -1;) {
            body.write(b);
        }
        // /hop, /see and /moved map to 302, 303 and 301; any other path gives null and no
        // redirect.
        String redirect = path.equals("/hop") ? "302" : path.equals("/see") ? "303" : path.equals("/moved") ? "301" : null;
        // /loop always redirects to itself and counts each hit, to exercise the client's redirect
        // limit.
        if (path.equals("/loop")) {
            loops++;
            redirect = "302";
        }
        if (redirect != null) {
            ex.getResponseHeaders().add("Location", base + (path.equals("/loop") ? "/loop" : "/target"));
            // The declared length 4 matches the "hop!" body written next, so a redirect still has
            // a readable body when the client stops following.
            ex.sendResponseHeaders(Integer.parseInt(redirect), 4);
            ex.getResponseBody().write("hop!".getBytes());
        } else if (path.equals("/chunked")) {
            ex.sendResponseHeaders(200, 0); // no length: chunked
            OutputStream out = ex.getResponseBody();
            // 3000 bytes of repeating digits, so the last byte, index 2999, is '9' (2999 % 10 =
            // 9).
            for (int i = 0; i < 3000; i++) {
                out.write('0' + i % 10);
            }
        } else {
            // Method, body size, Content-Type and Cookie, with absent headers printed as null: a
            // bodyless GET without cookies gives "GET 0 null cookie=null".
            lastRequest = ex.getRequestMethod() + " " + body.size() + " " + ex.getRequestHeaders().getFirst("Content-Type")
                    + " cookie=" + ex.getRequestHeaders().getFirst("Cookie");
            // Every plain reply sets ht=7 for the whole site, which the next request must send
            // back.
            ex.getResponseHeaders().add("Set-Cookie", "ht=7; Path=/");
            ex.getResponseHeaders().add("X-Test", "yes");
            // The body names the method, so "reached GET" shows the request ended as a GET.
            byte[] reply = ("reached " + ex.getRequestMethod()).getBytes();
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
        }
        ex.close();
    }

    /** a request through the game's queue; waits for its completion on the game thread */
    static HttpTransaction send(String path, String post) throws Exception {
        RequestQueue queue = new RequestQueue();
        // Each call uses its own queue; a path starting with http is a full URL, and any other
        // path is appended to base.
        queue.setUrl(path.startsWith("http") ? path : base + path);
        // A null post sends no body.
        queue.setData(post == null ? null : post.getBytes());
        // A one-element array lets the lambda store the finished transaction.
        final HttpTransaction[] done = new HttpTransaction[1];
        HttpTransaction t = queue.submit(tr -> done[0] = tr);
        // The completion runs on the game thread, so the test polls for up to 10 s.
        phone.waitFor(path, () -> done[0] != null, 10000);
        // The callback must receive the very object that submit returned.
        assertTrue(done[0] == t);
        return t;
    }

    static String header(HttpTransaction t, String key) {
        // responseHeaders is a flat Vector of alternating keys and values; keys are matched
        // without case, and the first match wins.
        for (int i = 0; i < t.responseHeaders.size(); i += 2) {
            if (key.equalsIgnoreCase((String) t.responseHeaders.elementAt(i))) {
                return (String) t.responseHeaders.elementAt(i + 1);
            }
        }
        return null;
    }

    @Test
    public void redirectsAreFollowedHeadersReadAndCookiesSentBack() throws Exception {
        HttpTransaction t = send("/hop", null);
        assertEquals(200, t.getResponseCode());
        assertEquals("reached GET", new String(t.getBody()));
        assertEquals("yes", header(t, "X-Test"));
        // 11 is the length of "reached GET", so the headers come from the final response after the
        // redirect.
        assertEquals("11", header(t, "Content-Length"));

        t = send("/target", null);
        // The ht=7 cookie set by the previous reply goes out on this request.
        assertTrue(lastRequest, lastRequest.endsWith("cookie=ht=7")); // the cookie the last reply set

        send("/see", "abc"); // 303: the post becomes a get, without the body's headers
        assertTrue(lastRequest, lastRequest.startsWith("GET 0 null "));
        send("/moved", "abc"); // 301: the post is sent again
        assertTrue(lastRequest, lastRequest.startsWith("POST 3 application/octet-stream "));

        loops = 0;
        t = send("/loop", null);
        assertEquals("after ten redirects the last answer stands", 302, t.getResponseCode());
        assertEquals("hop!", new String(t.getBody()));
        // 11 hits are the first request plus ten followed redirects; after those, the 302 and its
        // body are returned as they are.
        assertEquals(11, loops);

        t = send("/chunked", null);
        // With no Content-Length, the client reads the chunked stream to its end.
        assertEquals(3000, t.getBody().length);
        assertEquals('9', t.getBody()[2999]);

        // A port that is bound and then released, so connecting to it is expected to fail.
        ServerSocket free = new ServerSocket(0);
        String closed = "http://127.0.0.1:" + free.getLocalPort() + "/";
        free.close();
        t = send(closed, null);
        // A failed connection shows as a negative response code, not as an exception.
        assertTrue("a failed request is no 200: " + t.getResponseCode(), t.getResponseCode() < 0);

        NetworkRequest request = new NetworkRequest(phone.game); // as the game asks
        // NetworkRequest is used as the game uses it; of the 3000 bytes only 1024 characters come
        // back, with code 200.
        request.sendRequest(base + "/chunked", null, 0);
        phone.waitFor("the request", () -> request.done, 10000);
        assertEquals(1024, request.getResponse().length());
        assertEquals(200, request.responseCode);

        Vector headers = new Vector();
        // setHeader matches names trimmed and without case. With replace false, an existing name
        // and its value are left alone. With true, the stored spelling stays and the value is
        // replaced, trimmed. New names are appended.
        HttpTransaction.setHeader(headers, "Cookie", "a", true);
        HttpTransaction.setHeader(headers, " cookie ", "b", false); // kept: not to replace
        assertEquals(Arrays.asList("Cookie", "a"), headers);
        HttpTransaction.setHeader(headers, "COOKIE", " c ", true);
        HttpTransaction.setHeader(headers, "Accept", "*/*", false);
        assertEquals(Arrays.asList("Cookie", "c", "Accept", "*/*"), headers);

    }

    @Test
    public void urlsSplitIntoSchemeSubdomainDomainAndPath() {
        // A www label gives no subdomain; otherwise the leftmost label is the subdomain and the
        // rest, with a leading dot, is the domain. A host without dots keeps its port. The path is
        // cut after its last slash, or is "/" when the URL has none.
        String[][] cases = { // url, secure, subdomain, domain, path
                { "http://www.example.com/a/b/c.html", "false", null, ".example.com", "/a/b/" },
                { "https://api.example.com", "true", "api", ".example.com", "/" },
                { "http://a.b.example.com/dir/", "false", "a", ".b.example.com", "/dir/" },
                { "http://localhost:8080/x", "false", null, "localhost:8080", "/" },
        };
        for (String[] c : cases) {
            UrlInfo u = new UrlInfo(c[0]);
            assertEquals(c[0], Boolean.valueOf(c[1]), u.isSecure());
            assertEquals(c[0], c[2], u.getSubdomain());
            assertEquals(c[0], c[3], u.getDomain());
            assertEquals(c[0], c[4], u.getPath());
        }
    }

    /** a response whose headers are the given Set-Cookie values */
    static HttpConnection setCookies(final String... values) {
        // A dynamic proxy stands in for a response; only the two header methods give answers.
        return (HttpConnection) Proxy.newProxyInstance(HttpConnection.class.getClassLoader(), new Class[] { HttpConnection.class },
                (proxy, method, args) -> {
                    // The header index, or 99 for calls without an int first argument, which falls
                    // past the values and yields null.
                    int i = args != null && args[0] instanceof Integer ? (Integer) args[0] : 99;
                    if (method.getName().equals("getHeaderFieldKey")) {
                        // Every index below the number of values is a Set-Cookie key; past the end
                        // it returns null, as a connection with no more headers does.
                        return i < values.length ? "Set-Cookie" : null;
                    }
                    return method.getName().equals("getHeaderField") && i < values.length ? values[i] : null;
                });
    }

    static String cookieFor(String url) {
        Vector headers = new Vector();
        // addCookieHeader appends a key/value pair when a cookie matches; element 1 is the Cookie
        // value, and null means nothing matched.
        CookieJar.addCookieHeader(new UrlInfo(url), headers);
        return headers.isEmpty() ? null : (String) headers.elementAt(1);
    }

    @Test
    public void cookiesKeepToTheirDomainPathAndScheme() throws Exception {
        // nanoTime makes the domain new for each run, so cookies kept from earlier runs cannot
        // match.
        String d = ".t" + System.nanoTime() + ".test"; // a domain of this run
        // Expires and HttpOnly are attributes; only sid=1 is sent back.
        CookieJar.readSetCookies(new UrlInfo("http://api" + d + "/x/y"), setCookies("sid=1; Expires=Wed, 01 Jan 2031 00:00:00 GMT; HttpOnly"));
        assertEquals("sid=1", cookieFor("http://api" + d + "/"));
        assertNull("another host", cookieFor("http://web" + d + "/"));
        CookieJar.readSetCookies(new UrlInfo("http://api" + d + "/"), setCookies("sid=2"));
        assertEquals("the same name replaces the value", "sid=2", cookieFor("http://api" + d + "/"));

        // The host's own domain is accepted for the whole domain. A foreign domain is dropped. The
        // domain i plus d does not hold host api, so that cookie stays with api alone.
        CookieJar.readSetCookies(new UrlInfo("http://api" + d + "/"), setCookies("dc=2; Domain=" + d, "no=3; Domain=.other.test",
                "no=4; Domain=i" + d));
        assertEquals("a domain cookie reaches the domain's other hosts", "dc=2", cookieFor("http://web" + d + "/"));
        String api = cookieFor("http://api" + d + "/");
        assertTrue("a domain that does not hold the host falls back to the host: " + api, api.indexOf("no=4") >= 0);
        assertNull(cookieFor("http://x.other.test/"));

        CookieJar.readSetCookies(new UrlInfo("http://p" + d + "/"), setCookies("a=1; Path=/shop", "b=2; Path=/shop/deep/", "flag"));
        assertEquals("a=1", cookieFor("http://p" + d + "/shop/cart"));
        assertEquals("the longest path that holds the request's path", "b=2", cookieFor("http://p" + d + "/shop/deep/x"));
        assertEquals("flag", cookieFor("http://p" + d + "/other/x"));
        CookieJar.readSetCookies(new UrlInfo("http://c" + d + "/"), setCookies("Tok=a=b"));
        assertEquals("the name as sent, the value with its '='", "Tok=a=b", cookieFor("http://c" + d + "/"));
        // Host q gets only dc=2, because the cookies set through p and c stay with their own
        // hosts.
        assertEquals("only the domain's cookie reaches another host", "dc=2", cookieFor("http://q" + d + "/shop/cart"));

        String s = "s.u" + System.nanoTime() + ".test";
        // A Secure cookie is sent over https only.
        CookieJar.readSetCookies(new UrlInfo("https://" + s + "/"), setCookies("tok=9; Secure"));
        assertEquals("tok=9", cookieFor("https://" + s + "/"));
        assertNull("not over plain http", cookieFor("http://" + s + "/"));

        // Record -6 is where the jar's cookies are stored.
        assertNotNull("the cookies are kept in the records", phone.record(-6));
        assertFalse(phone.record(-6).isEmpty());
    }
}
