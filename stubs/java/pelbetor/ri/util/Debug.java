// Stand-in (stubs/): replacement of the company library's Debug, written from its callers.
package pelbetor.ri.util;

/** Debug output to System.err. */
public final class Debug {
  private Debug() { }

  /** Prints the caller's stack frame. */
  public static void print() {
    StackTraceElement[] frames = new Throwable().getStackTrace();
    System.err.println(frames.length > 1 ? frames[1] : "(unknown caller)");
  }

  public static void print(String message) { System.err.println(message); }
}
