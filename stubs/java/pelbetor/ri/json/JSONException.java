// Stand-in (stubs/): replacement of the company library's JSONException, written from its callers.
package pelbetor.ri.json;

/** Checked exception for JSON text that cannot be parsed. */
public class JSONException extends Exception {
  private static final long serialVersionUID = 1L;

  public JSONException(String message) { super(message); }

  public JSONException(Throwable cause) { super(cause); }
}
