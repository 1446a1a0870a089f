// Stand-in (stubs/): replacement of the company library's ExtString, written from its callers.
package pelbetor.ri.util;

import java.util.List;
import java.util.stream.Collectors;

/** String helpers. */
public final class ExtString {
  private ExtString() { }

  public static boolean hasLength(String s) { return s != null && !s.isEmpty(); }

  public static boolean hasTrimmedLength(String s) { return s != null && !s.trim().isEmpty(); }

  public static boolean anyIsEqualIgnoreCase(String[] values, String s) {
    if (values == null) return false;
    for (String value : values) {
      if (equalsIgnoreCase(value, s)) return true;
    }
    return false;
  }

  /** Null-safe; two nulls are equal. */
  public static boolean equalsIgnoreCase(String a, String b) {
    return a == null ? b == null : a.equalsIgnoreCase(b);
  }

  public static boolean isAInteger(String s) {
    try {
      toInteger(s);
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  public static boolean isANumber(String s) {
    if (s == null) return false;
    try {
      Double.parseDouble(s.trim());
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  public static int toInteger(String s) { return Integer.parseInt(s == null ? null : s.trim()); }

  /** Double.NaN when null or unparsable. */
  public static double toDouble(String s) { return isANumber(s) ? Double.parseDouble(s.trim()) : Double.NaN; }

  public static String join(List<?> list, char separator) {
    return list.stream().map(String::valueOf).collect(Collectors.joining(String.valueOf(separator)));
  }
}
