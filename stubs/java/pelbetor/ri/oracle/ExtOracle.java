// Stand-in (stubs/): replacement of the company library's ExtOracle, written from its callers.
package pelbetor.ri.oracle;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.zip.GZIPInputStream;

import javax.sql.rowset.serial.SerialBlob;

import pelbetor.ri.json.JSONException;
import pelbetor.ri.json.JSONObject;
import pelbetor.ri.util.ExtObject;

/** BLOB helpers for the RNAIQUERY calls. */
public final class ExtOracle {
  private ExtOracle() { }

  /** The object as uncompressed UTF-8 JSON text. */
  public static Blob createBlob(Connection conn, Object object) throws SQLException {
    return new SerialBlob(org.json.JSONObject.wrap(object).toString().getBytes(StandardCharsets.UTF_8));
  }

  public static JSONObject readJSONObjectFromBlob(Blob blob, boolean compressed) throws SQLException, JSONException {
    return JSONObject.parse(new String(readBytes(blob, compressed), StandardCharsets.UTF_8));
  }

  public static Object readObjectFromBlob(Blob blob, boolean compressed) throws SQLException {
    try {
      return ExtObject.deserializeObject(readBytes(blob, compressed));
    } catch (IOException | ClassNotFoundException e) {
      throw new SQLException("Unable to read object from BLOB", e);
    }
  }

  private static byte[] readBytes(Blob blob, boolean compressed) throws SQLException {
    byte[] bytes = blob.getBytes(1, (int) blob.length());
    if (!compressed) return bytes;
    try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
      return in.readAllBytes();
    } catch (IOException e) {
      throw new SQLException("Unable to uncompress BLOB", e);
    }
  }
}
