// Stand-in (stubs/): replacement of the company library's JSONArray, written from its callers.
package pelbetor.ri.json;

import java.util.ArrayList;
import java.util.List;

/** A JSON array of objects; delegates to org.json. */
public class JSONArray {
  private final org.json.JSONArray json;

  JSONArray(org.json.JSONArray json) { this.json = json; }

  /** Each element as a JSONObject (org.json throws if an element is not an object). */
  public List<JSONObject> asList() {
    List<JSONObject> list = new ArrayList<>();
    for (int i = 0; i < json.length(); i++) {
      list.add(new JSONObject(json.getJSONObject(i)));
    }
    return list;
  }
}
