// Stand-in (stubs/): replacement of the company library's OraConnectionManager, written from its callers.
package pelbetor.ri.oracle;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the URL of each named pool and the properties handed to every connection. When the system
 * property rnai.db.url is set, every pool really uses that URL instead (read at each connection).
 */
public final class OraConnectionManager {
  private static final String URL_OVERRIDE = "rnai.db.url";
  private static final OraConnectionManager INSTANCE = new OraConnectionManager();

  private final Map<String, String> urls = new ConcurrentHashMap<>();
  private final Properties defaultCacheProperties = new Properties();

  private OraConnectionManager() { }

  public static OraConnectionManager getInstance() { return INSTANCE; }

  public static void addConnectionPool(String name, String url) { INSTANCE.urls.put(name, url); }

  public void setDefaultCacheProperty(String key, String value) { defaultCacheProperties.setProperty(key, value); }

  /** A copy of the properties handed to every connection. */
  public Properties getDefaultCacheProperties() {
    Properties copy = new Properties();
    copy.putAll(defaultCacheProperties);
    return copy;
  }

  /** The URL the pool connects to (rnai.db.url when set), or null when the pool was never added. */
  public String getURL(String pool) {
    String url = urls.get(pool);
    String override = System.getProperty(URL_OVERRIDE);
    return url == null || override == null || override.trim().isEmpty() ? url : override.trim();
  }
}
