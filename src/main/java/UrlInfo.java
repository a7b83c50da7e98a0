/**
 * Parses a URL address string into its constituent scheme, subdomain, domain
 * and path parts. Parsing is performed lazily and the result is exposed through
 * simple accessors. The path always ends with a trailing slash.
 */
public class UrlInfo
{
    private String url;
    private boolean parsed;
    private boolean secure;
    private String domain;
    private String subdomain;
    private String path;

    /** Creates parser for supplied url string */
    public UrlInfo(String url)
    {
        super();
        this.url = url;
        parsed = false;
    }
    
    /**
     * Helper method to strip any prefix from the url string if present. 
     */
    private static String stripPrefix(String url, String prefix)
    {
        if (url.startsWith(prefix)) 
        {
            return url.substring(prefix.length());
        }
        return url;
    }

    /**
     * Helper method to return the url string without any http:// or https://
     * prefix.
     */
    private static String stripScheme(String url)
    {
        url = stripPrefix(url, "http://");
        return stripPrefix(url, "https://");
    }
    
    /**
     * Parse the url string into constituent parts. 
     */
    private void parse()
    {
        if (parsed)
        {
            return;
        }
        String url = this.url;
        
        // check for https prefix
        secure = url.startsWith("https://");
        
        // strip scheme and any leading www
        url = stripScheme(url);
        url = stripPrefix(url, "www");
        
        // first dot is the start of domain
        int pos = url.indexOf(".");
        // subdomain is only set if there is an actual subdomain name
        subdomain = (pos <= 0 ? null : url.substring(0, pos));
        
        if (pos > 0)
        {
            url = url.substring(pos);
        }
        
        pos = url.indexOf("/");
        domain = (pos == -1 ? url : url.substring(0, pos));
        if (pos > 0)
        {
            url = url.substring(pos);
        }
        
        if (pos == -1)
        {
            path = "/";
        }
        else
        {
            pos = StringUtil.lastIndexOfChar(url, '/', 0, url.length() - 1);
            path = (pos > 0 ? url.substring(0, pos + 1) : "/");
        }
        parsed = true;
    }

    /** Indicates if scheme in url was https */
    public boolean isSecure()
    {
        parse();
        return secure;
    }

    /** Returns the domain name string */
    public String getDomain()
    {
        parse();
        return domain;
    }

    /** Returns the subdomain string */
    public String getSubdomain()
    {
        parse();
        return subdomain;
    }

    /**
     * Returns the path of the url. The path returned will always be terminated
     * by a slash character.
     */
    public String getPath()
    {
        parse();
        return path;
    }
}
