// Stand-in (stubs/): replacement of the company library's HashCodeGenerator, written from its callers.
package pelbetor.ri.util;

/** Steps for building hash codes: seed * 37 + the value's hash. */
public final class HashCodeGenerator {
  private HashCodeGenerator() { }

  public static int hash(int seed, Object o) { return seed * 37 + (o == null ? 0 : o.hashCode()); }

  public static int hash(int seed, int value) { return seed * 37 + value; }
}
