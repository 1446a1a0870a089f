// Stand-in (stubs/): replacement of the company library's ExtArray, written from its callers.
package pelbetor.ri.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** List helpers. */
public final class ExtArray {
  private ExtArray() { }

  /** Returns a new list holding the elements stably sorted; the given list is left as it is. */
  @SuppressWarnings({"rawtypes", "unchecked"})
  public static <T> List<T> sort(List<T> list, Comparator comparator) {
    List<T> sorted = new ArrayList<>(list);
    sorted.sort(comparator);
    return sorted;
  }
}
