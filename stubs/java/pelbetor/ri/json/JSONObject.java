// Stand-in (stubs/): replacement of the company library's JSONObject, written from its callers.
package pelbetor.ri.json;

/** A JSON object; delegates to org.json (whose runtime exceptions pass through the getters). */
public class JSONObject {
  private final org.json.JSONObject json;

  JSONObject(org.json.JSONObject json) { this.json = json; }

  public static JSONObject parse(String text) throws JSONException {
    try {
      return new JSONObject(new org.json.JSONObject(text));
    } catch (org.json.JSONException e) {
      throw new JSONException(e);
    }
  }

  public int getInt(String key) { return json.getInt(key); }

  public int optInt(String key, int defaultValue) { return json.optInt(key, defaultValue); }

  public String getString(String key) { return json.getString(key); }

  public String optString(String key, String defaultValue) { return json.optString(key, defaultValue); }

  public JSONArray getJSONArray(String key) { return new JSONArray(json.getJSONArray(key)); }
}
