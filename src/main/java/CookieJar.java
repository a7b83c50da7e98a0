/*
 * Keeps HTTP cookies in a static three-level table keyed by host, then path, then cookie name, and
 * persists it through GameCanvas records. readSetCookies loads the saved table, parses each
 * Set-Cookie response header into it and saves it again; addCookieHeader picks one stored cookie
 * map for a request URL and writes it as a cookie header. The host key starts with "S" for secure
 * cookies or "H" otherwise, so secure and plain cookies for one host sit in separate entries.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public class CookieJar {
   // host key ("S"/"H" prefix + host) -> path -> cookie name -> value
   private static final Hashtable cookieStore = new Hashtable(0);
   private static boolean loaded = false;

   /**
    * Tries up to four host keys in order: secure with subdomain, secure without it, plain with
    * subdomain, plain without it. Secure keys are tried only for secure URLs, and the first map
    * found is used alone, with nothing merged from the others.
    */
   public static void addCookieHeader(UrlInfo url, Vector headers) {
      StringBuffer keyBuffer = new StringBuffer();
      Hashtable cookies = null;
      if(url.isSecure()) {
         cookies = findCookies(keyBuffer, true, url.getSubdomain(), url.getDomain(), url.getPath());
         if(cookies == null) {
            cookies = findCookies(keyBuffer, true, null, url.getDomain(), url.getPath());
         }
      }

      if(cookies == null) {
         cookies = findCookies(keyBuffer, false, url.getSubdomain(), url.getDomain(), url.getPath());
      }

      if(cookies == null) {
         cookies = findCookies(keyBuffer, false, null, url.getDomain(), url.getPath());
      }

      if(cookies != null) {
         StringBuffer header = new StringBuffer();
         Enumeration names = cookies.keys();

         while(names.hasMoreElements()) {
            // Cookies are joined with ";" and no space; a cookie stored with an empty value is
            // sent as its bare name.
            if(header.length() > 0) {
               header.append(";");
            }

            String name = (String)names.nextElement();
            String value = (String)cookies.get(name);
            if("".equals(value)) {
               header.append(name);
            } else {
               header.append(name).append("=").append(value);
            }
         }

         HttpTransaction.setHeader(headers, "cookie", header.toString(), true);
      }

   }

   // Returns the cookies of the longest stored path that prefixes the given path.
   private static Hashtable findCookies(StringBuffer keyBuffer, boolean secure, String subdomain, String domain, String path) {
      Hashtable result = null;
      keyBuffer.setLength(0);
      if(secure) {
         keyBuffer.append("S");
      } else {
         keyBuffer.append("H");
      }

      if(subdomain != null) {
         keyBuffer.append(subdomain);
      }

      keyBuffer.append(domain);
      Hashtable paths = (Hashtable)cookieStore.get(keyBuffer.toString());
      if(paths != null) {
         Enumeration pathKeys = paths.keys();
         String bestPath = null;

         while(pathKeys.hasMoreElements()) {
            String candidate = (String)pathKeys.nextElement();
            if(path.startsWith(candidate) && (bestPath == null || bestPath.length() < candidate.length())) {
               bestPath = candidate;
            }
         }

         if(bestPath != null) {
            result = (Hashtable)paths.get(bestPath);
         }

         return result;
      } else {
         return result;
      }
   }

   public static void readSetCookies(UrlInfo url, HttpConnection connection) throws IOException {
      // the saved cookies come in first, so that this response's cookies replace them, not the other way round
      loadCookies();
      int missingKeys = 0;
      int index = 0;

      // stop after three consecutive missing header keys
      while(missingKeys < 3) {
         String key = connection.getHeaderFieldKey(index);
         if(key == null) {
            ++missingKeys;
         } else {
            missingKeys = 0;
            if(StringUtil.equalsIgnoreCase(key, "set-cookie")) {
               parseSetCookie(url, connection.getHeaderField(index));
            }
         }

         ++index;
      }

      // Each call rewrites the whole saved table, even when the response had no Set-Cookie header.
      saveCookies();
   }

   private static void parseSetCookie(UrlInfo url, String headerValue) {
      // The first part is the name=value pair and the later parts are attributes. For "id=a=b;
      // Path=/x", the cookie becomes "id" with value "a=b" and the attribute becomes "path" with
      // value "/x".
      String[] parts = StringUtil.split(headerValue, ";");
      Hashtable attributes = new Hashtable(1);

      for(int i = 0; i < parts.length; ++i) {
         String[] pair = StringUtil.split(parts[i], "=");
         // the cookie's name keeps its case, the attributes' names are folded; a value may hold '='
         String name = i == 0 ? pair[0].trim() : pair[0].trim().toLowerCase();
         if(pair.length == 1) {
            attributes.put(name, "");
         } else {
            attributes.put(name, parts[i].substring(parts[i].indexOf('=') + 1).trim());
         }
      }

      // The cookie and its attributes share one table; storeCookie strips the attributes it knows
      // and treats what is left as cookies.
      storeCookie(url, attributes);
   }

   private static void storeCookie(UrlInfo url, Hashtable attributes) {
      // A domain attribute that does not match the responding host is dropped, and the cookie is
      // then keyed by the URL's own host.
      String domain = (String)attributes.remove("domain");
      if(domain != null && !domainMatches(url, domain)) {
         domain = null;
      }

      String path = (String)attributes.remove("path");
      boolean secure = attributes.remove("secure") != null;
      // Expires and HttpOnly are discarded, so they are neither stored nor sent back.
      attributes.remove("expires");
      attributes.remove("httponly");
      // If nothing but known attributes remained, there is no cookie to store.
      if(!attributes.isEmpty()) {
         StringBuffer buffer = new StringBuffer();
         if(secure) {
            buffer.append("S");
         } else {
            buffer.append("H");
         }

         if(domain != null) {
            buffer.append(domain);
         } else {
            if(url.getSubdomain() != null) {
               buffer.append(url.getSubdomain());
            }

            buffer.append(url.getDomain());
         }

         String hostKey = buffer.toString();
         Hashtable paths = (Hashtable)cookieStore.get(hostKey);
         if(paths == null) {
            paths = new Hashtable(1);
            cookieStore.put(hostKey, paths);
         }

         buffer.setLength(0);
         // Paths are normalised to end in "/": "/docs" becomes "/docs/", and a missing path or one
         // without a leading "/" becomes "/".
         if(path != null && path.startsWith("/")) {
            buffer.append(path);
            if(!path.endsWith("/")) {
               buffer.append("/");
            }
         } else {
            buffer.append("/");
         }

         String pathKey = buffer.toString();
         Hashtable existing = (Hashtable)paths.get(pathKey);
         // An existing map for this host and path is merged into, so a new value replaces an old
         // one of the same name and other names are kept.
         if(existing != null) {
            Enumeration names = attributes.keys();

            while(names.hasMoreElements()) {
               Object name = names.nextElement();
               existing.put(name, attributes.get(name));
            }
         } else {
            paths.put(pathKey, attributes);
         }

      }
   }

   // A cookie domain must be the responding host itself or a domain that contains it.
   private static boolean domainMatches(UrlInfo url, String domain) {
      String host = url.getSubdomain() != null ? url.getSubdomain() + url.getDomain() : url.getDomain();
      if(host == null) {
         return false;
      }

      host = host.toLowerCase();
      String candidate = domain.toLowerCase();
      if(host.equals(candidate)) {
         return true;
      }

      return candidate.length() > 0 && host.endsWith(candidate)
         && (candidate.charAt(0) == '.' || host.charAt(host.length() - candidate.length() - 1) == '.');
   }

   static void loadCookies() {
      if(!loaded) {
         // The flag is set before reading, so the load runs once per program run, even when no
         // canvas or record was present at the time.
         loaded = true;
         GameCanvas canvas = GameCanvas.instance;
         if(canvas != null) {
            byte[] data = canvas.loadRecord(-6);
            if(data != null) {
               GameCanvas.readBuffer = data;
               GameCanvas.readOffset = 0;

               // Reads the layout saveCookies writes: host count, then for each host its key and
               // path count, then for each path its key and cookie count, then name and value
               // pairs.
               int hostCount = GameCanvas.readInt();
               while(hostCount-- > 0) {
                  String hostKey = GameCanvas.readUTF();
                  int pathCount = GameCanvas.readInt();
                  Hashtable paths = new Hashtable(pathCount);
                  cookieStore.put(hostKey, paths);

                  while(pathCount-- > 0) {
                     String pathKey = GameCanvas.readUTF();
                     int cookieCount = GameCanvas.readInt();
                     Hashtable cookies = new Hashtable(cookieCount);
                     paths.put(pathKey, cookies);

                     while(cookieCount-- > 0) {
                        cookies.put(GameCanvas.readUTF(), GameCanvas.readUTF());
                     }
                  }
               }
            }
         }
      }

   }

   static void saveCookies() {
      loadCookies();
      GameCanvas canvas = GameCanvas.instance;
      if(canvas != null) {
         // An empty table deletes the record, so no empty structure is left saved.
         if(cookieStore.isEmpty()) {
            canvas.deleteRecord(-6);
         } else {
            try {
               ByteArrayOutputStream bytes = new ByteArrayOutputStream();
               DataOutputStream out = new DataOutputStream(bytes);
               out.writeInt(cookieStore.size());
               Enumeration hostKeys = cookieStore.keys();

               while(hostKeys.hasMoreElements()) {
                  String hostKey = (String)hostKeys.nextElement();
                  out.writeUTF(hostKey);
                  Hashtable paths = (Hashtable)cookieStore.get(hostKey);
                  out.writeInt(paths.size());
                  Enumeration pathKeys = paths.keys();

                  while(pathKeys.hasMoreElements()) {
                     String pathKey = (String)pathKeys.nextElement();
                     out.writeUTF(pathKey);
                     Hashtable cookies = (Hashtable)paths.get(pathKey);
                     out.writeInt(cookies.size());
                     Enumeration names = cookies.keys();

                     while(names.hasMoreElements()) {
                        String name = (String)names.nextElement();
                        out.writeUTF(name);
                        out.writeUTF((String)cookies.get(name));
                     }
                  }
               }

               canvas.saveRecord(-6, bytes.toByteArray());
            } catch (IOException e) {
               ;
            }

         }
      }
   }
}
