// Stand-in (stubs/): the RNAi database as tab-separated files, served through JDBC proxies.
package rnaidb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.*;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import javax.sql.rowset.serial.SerialBlob;

import oracle.jdbc.OracleCallableStatement;

import pelbetor.ri.util.ExtObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The data folder: table t is the file t.tsv (lower case), its first line the column names, each
 * further line a row, all tab-separated. Understands SELECT cols|* FROM t [WHERE c = ? [AND ...]],
 * INSERT INTO t (cols) VALUES (?, ...) and the RNAIQUERY functions runQuery and getExperimentResults.
 */
final class RNAiDatabase {
  private static final Pattern SELECT = Pattern.compile(
      "(?is)\\s*select\\s+(.+?)\\s+from\\s+(\\w+)(?:\\s+where\\s+(.+?))?\\s*;?\\s*");
  private static final Pattern CONDITION = Pattern.compile("(?is)\\s*(\\w+)\\s*=\\s*\\?\\s*");
  private static final Pattern INSERT = Pattern.compile(
      "(?is)\\s*insert\\s+into\\s+(\\w+)\\s*\\((.+?)\\)\\s*values\\s*\\((.+?)\\)\\s*;?\\s*");
  private static final Pattern CALL = Pattern.compile(
      "(?is)\\s*begin\\s+\\?\\s*:=\\s*rnaiquery\\.(\\w+)\\s*\\(.*\\)\\s*;\\s*end\\s*;?\\s*");
  private static final Object FILE_LOCK = new Object();

  private final Path folder;

  RNAiDatabase(Path folder) { this.folder = folder; }

  Connection connect() { return (Connection) proxy(new ConnectionHandler(), Connection.class); }

  private static Object proxy(InvocationHandler handler, Class<?>... types) {
    return Proxy.newProxyInstance(RNAiDatabase.class.getClassLoader(), types, handler);
  }

  // ---- tables ----

  private record Table(List<String> columns, List<List<String>> rows) {
    int index(String column) throws SQLException {
      for (int i = 0; i < columns.size(); i++) {
        if (columns.get(i).equalsIgnoreCase(column.trim())) return i;
      }
      throw new SQLException("ORA-00904: \"" + column.trim().toUpperCase(Locale.ROOT) + "\": invalid identifier");
    }
  }

  private record Insert(String table, List<String> columns, List<String> values) { }

  private Path file(String table) { return folder.resolve(table.toLowerCase(Locale.ROOT) + ".tsv"); }

  private Table read(String table) throws SQLException {
    Path file = file(table);
    if (!Files.isRegularFile(file)) throw new SQLException("ORA-00942: table or view does not exist");
    List<String> columns = new ArrayList<>();
    List<List<String>> rows = new ArrayList<>();
    try {
      synchronized (FILE_LOCK) {
        for (String line : Files.readAllLines(file, UTF_8)) {
          if (line.replace("\r", "").isEmpty()) continue;
          List<String> fields = new ArrayList<>(Arrays.asList(line.replace("\r", "").split("\t", -1)));
          if (columns.isEmpty()) {
            fields.forEach(c -> columns.add(c.trim().toLowerCase(Locale.ROOT)));
          } else {
            while (fields.size() < columns.size()) fields.add("");
            rows.add(fields);
          }
        }
      }
    } catch (IOException e) {
      throw new SQLException("Unable to read " + file, e);
    }
    return new Table(columns, rows);
  }

  /** Appends each insert's row in the file's column order; a new file gets the insert's columns as header. */
  private void append(List<Insert> inserts) throws SQLException {
    synchronized (FILE_LOCK) {
      for (Insert insert : inserts) {
        Path file = file(insert.table());
        try {
          String old = Files.isRegularFile(file) ? Files.readString(file, UTF_8) : "";
          String text = old.isEmpty() ? String.join("\t", insert.columns()).toLowerCase(Locale.ROOT) + "\n" : old.endsWith("\n") ? "" : "\n";
          List<String> row = insert.values();
          if (!old.isEmpty()) {
            Table table = read(insert.table());
            row = new ArrayList<>(Collections.nCopies(table.columns().size(), ""));
            for (int i = 0; i < insert.columns().size(); i++) row.set(table.index(insert.columns().get(i)), insert.values().get(i));
          }
          Files.writeString(file, text + String.join("\t", row) + "\n", UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
          throw new SQLException("Unable to write " + file, e);
        }
      }
    }
  }

  // ---- statements ----

  private static String text(Map<Integer, Object> params, int index) throws SQLException {
    if (!params.containsKey(index)) throw new SQLException("ORA-01008: not all variables bound");
    return String.valueOf(params.get(index)).trim();
  }

  private ResultSet select(Matcher m, Map<Integer, Object> params) throws SQLException {
    Table table = read(m.group(2));
    List<String> columns = new ArrayList<>();
    List<Integer> shown = new ArrayList<>();
    // Only plain column names or * can be selected; expressions, functions and aliases that Oracle
    // accepts throw here as invalid identifiers.
    for (String column : m.group(1).trim().equals("*") ? table.columns() : Arrays.asList(m.group(1).split(","))) {
      shown.add(table.index(column));
      columns.add(column.trim().toLowerCase(Locale.ROOT));
    }
    List<Integer> where = new ArrayList<>();
    for (String condition : m.group(3) == null ? new String[0] : m.group(3).split("(?i)\\s+and\\s+")) {
      Matcher c = CONDITION.matcher(condition);
      // Unlike Oracle, a WHERE clause may only join col = ? tests with AND; any other condition
      // throws.
      if (!c.matches()) throw new SQLException("Unsupported condition: " + condition);
      where.add(table.index(c.group(1)));
    }
    List<List<String>> rows = new ArrayList<>();
    next:
    for (List<String> row : table.rows()) {
      for (int i = 0; i < where.size(); i++) {
        // Matching is by trimmed text, not by column type as in Oracle, where a NUMBER column
        // compares numerically.
        if (!row.get(where.get(i)).trim().equals(text(params, i + 1))) continue next;
      }
      rows.add(shown.stream().map(row::get).collect(Collectors.toList()));
    }
    return (ResultSet) proxy(new ResultSetHandler(columns, rows), ResultSet.class);
  }

  private Insert insert(Matcher m, Map<Integer, Object> params) throws SQLException {
    List<String> columns = Arrays.stream(m.group(2).split(",")).map(String::trim).collect(Collectors.toList());
    String[] marks = m.group(3).split(",");
    // More marks than columns also gives ORA-00947 here, where Oracle reports ORA-00913 (too many
    // values).
    if (marks.length != columns.size()) throw new SQLException("ORA-00947: not enough values");
    List<String> values = new ArrayList<>();
    for (int i = 0; i < marks.length; i++) {
      // Unlike Oracle, literal values in VALUES are refused; only ? placeholders work.
      if (!marks[i].trim().equals("?")) throw new SQLException("Only ? placeholders are supported: " + marks[i].trim());
      values.add(text(params, i + 1));
      // Oracle would store tabs and line breaks; here they are refused because the file uses them
      // as separators.
      if (values.get(i).matches("(?s).*[\t\r\n].*")) throw new SQLException("Tab or line break in value " + (i + 1));
    }
    return new Insert(m.group(1), columns, values);
  }

  private Blob call(String sql, Map<Integer, Object> params) throws SQLException {
    Matcher m = CALL.matcher(sql);
    String function = m.matches() ? m.group(1) : "";
    if (function.equalsIgnoreCase("runQuery")) return runQuery(params);
    if (function.equalsIgnoreCase("getExperimentResults")) return getExperimentResults(params);
    throw new SQLException("PLS-00302: component must be declared");
  }

  /** The rnai rows matching the {root_number, lot_number} pairs of param 4, as gzipped JSON. */
  private Blob runQuery(Map<Integer, Object> params) throws SQLException {
    if (!text(params, 2).equalsIgnoreCase("COMPOUND_IDS") || !text(params, 3).equalsIgnoreCase("RNAI")
        || !(params.get(4) instanceof Blob)) {
      throw new SQLException("RNAIQUERY.runQuery: unsupported query " + text(params, 2) + "/" + text(params, 3));
    }
    Blob query = (Blob) params.get(4);
    Set<List<String>> wanted = new HashSet<>();
    try {
      org.json.JSONArray pairs = new org.json.JSONArray(new String(query.getBytes(1, (int) query.length()), UTF_8));
      for (int i = 0; i < pairs.length(); i++) {
        org.json.JSONObject pair = pairs.getJSONObject(i);
        wanted.add(List.of(pair.optString("root_number").trim(), pair.optString("lot_number").trim()));
      }
    } catch (org.json.JSONException e) {
      throw new SQLException("RNAIQUERY.runQuery: bad query JSON", e);
    }
    Table table = read("rnai");
    int root = table.index("root_number");
    int lot = table.index("lot_number");
    org.json.JSONArray results = new org.json.JSONArray();
    for (List<String> row : table.rows()) {
      if (!wanted.contains(List.of(row.get(root).trim(), row.get(lot).trim()))) continue;
      org.json.JSONObject result = new org.json.JSONObject();
      for (int i = 0; i < table.columns().size(); i++) {
        result.put(table.columns().get(i), org.json.JSONObject.stringToValue(row.get(i)));
      }
      results.put(result);
    }
    return gzip(new org.json.JSONObject().put("results", results).toString().getBytes(UTF_8));
  }

  /** The experiment's experiment_results rows, tab-joined, as a gzipped serialized String. */
  private Blob getExperimentResults(Map<Integer, Object> params) throws SQLException {
    String id = text(params, 2);
    Table table = read("experiment_results");
    int experiment = table.index("rnai_experiment_id");
    String results = table.rows().stream().filter(row -> row.get(experiment).trim().equals(id))
        .map(row -> String.join("\t", row)).collect(Collectors.joining("\n"));
    try {
      return gzip(ExtObject.serializeObject(results));
    } catch (IOException e) {
      throw new SQLException(e);
    }
  }

  private static Blob gzip(byte[] data) throws SQLException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
      out.write(data);
    } catch (IOException e) {
      throw new SQLException(e);
    }
    return new SerialBlob(bytes.toByteArray());
  }

  // ---- proxies ----

  /** Handles the Object methods, close() and isClosed(); what a subclass does not know is unsupported. */
  private abstract static class Handler implements InvocationHandler {
    boolean closed;

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      String signature = method.getName() + Arrays.stream(method.getParameterTypes())
          .map(Class::getSimpleName).collect(Collectors.joining(",", "(", ")"));
      String kind = getClass().getSimpleName().replace("Handler", "");
      switch (signature) {
        case "toString()": return kind + "@" + Integer.toHexString(System.identityHashCode(proxy));
        case "hashCode()": return System.identityHashCode(proxy);
        case "equals(Object)": return proxy == args[0];
        case "isClosed()": return closed;
        case "close()":
          if (!closed) onClose();
          closed = true;
          return null;
        default:
          if (closed) throw new SQLException(kind + " is closed");
          return handle(signature, args == null ? new Object[0] : args);
      }
    }

    void onClose() { }

    abstract Object handle(String signature, Object[] args) throws SQLException;

    static SQLFeatureNotSupportedException unsupported(String signature) {
      return new SQLFeatureNotSupportedException(signature + " is not supported by the RNAi database stand-in");
    }
  }

  /** Inserts made while autocommit is off wait here until commit(); rollback() and close() drop them. */
  private final class ConnectionHandler extends Handler {
    private boolean autoCommit = true;
    private final List<Insert> pending = new ArrayList<>();

    @Override
    Object handle(String signature, Object[] args) throws SQLException {
      switch (signature) {
        case "prepareStatement(String)": return proxy(new StatementHandler(this, (String) args[0], false), PreparedStatement.class);
        case "prepareCall(String)":
          return proxy(new StatementHandler(this, (String) args[0], true), OracleCallableStatement.class, CallableStatement.class);
        case "setAutoCommit(boolean)":
          if ((Boolean) args[0] && !autoCommit) commit();
          autoCommit = (Boolean) args[0];
          return null;
        case "commit()":
          commit();
          return null;
        case "rollback()":
          pending.clear();
          return null;
        // Other Connection methods, createStatement or getMetaData for example, throw
        // SQLFeatureNotSupportedException here.
        default: throw unsupported(signature);
      }
    }

    @Override
    void onClose() { pending.clear(); }

    private void commit() throws SQLException {
      List<Insert> inserts = new ArrayList<>(pending);
      pending.clear();
      append(inserts);
    }

    void write(Insert insert) throws SQLException {
      if (autoCommit) append(List.of(insert));
      else pending.add(insert);
    }
  }

  private final class StatementHandler extends Handler {
    private final ConnectionHandler connection;
    private final String sql;
    private final boolean callable;
    private final Map<Integer, Object> params = new HashMap<>();

    StatementHandler(ConnectionHandler connection, String sql, boolean callable) {
      this.connection = connection;
      this.sql = sql;
      this.callable = callable;
    }

    @Override
    Object handle(String signature, Object[] args) throws SQLException {
      switch (signature) {
        case "setInt(int,int)":
        case "setDouble(int,double)":
        case "setString(int,String)":
          // Numbers are bound as Java text, so setDouble(1, 5) binds "5.0", which matches no field
          // holding 5. A null binds empty text and so matches empty fields, whereas in Oracle a
          // comparison with NULL is never true.
          params.put((Integer) args[0], args[1] == null ? "" : String.valueOf(args[1]));
          return null;
        case "setBlob(int,Blob)":
          params.put((Integer) args[0], args[1]);
          return null;
        // The registered type is ignored: execute() always puts the function's BLOB result into
        // parameter 1.
        case "registerOutParameter(int,int)": return null;
        case "executeQuery()":
          Matcher select = SELECT.matcher(sql);
          // Anything beyond one table and an optional WHERE, such as ORDER BY or a join, fails to
          // match and throws; rows come back in file order.
          if (!select.matches()) throw new SQLException("Unsupported query: " + sql);
          return select(select, params);
        case "executeUpdate()":
          Matcher insert = INSERT.matcher(sql);
          if (!insert.matches()) throw new SQLException("Unsupported update: " + sql);
          connection.write(insert(insert, params));
          return 1;
        case "execute()":
          if (!callable) throw unsupported(signature);
          params.put(1, call(sql, params));
          return false;
        case "getBlob(int)": return params.get((Integer) args[0]);
        default: throw unsupported(signature);
      }
    }
  }

  private static final class ResultSetHandler extends Handler {
    private final List<String> columns;
    private final List<List<String>> rows;
    private int row = -1;

    ResultSetHandler(List<String> columns, List<List<String>> rows) {
      this.columns = columns;
      this.rows = rows;
    }

    @Override
    Object handle(String signature, Object[] args) throws SQLException {
      switch (signature) {
        case "next()":
          row = Math.min(row + 1, rows.size());
          return row < rows.size();
        case "getString(String)":
          // The text is trimmed, so trailing spaces that an Oracle VARCHAR2 keeps are lost here.
          return value((String) args[0]).isEmpty() ? null : value((String) args[0]);
        case "getInt(String)":
          return (int) number(value((String) args[0]));
        default: throw unsupported(signature);
      }
    }

    /** The trimmed text of the named column in the current row. */
    private String value(String column) throws SQLException {
      if (row < 0 || row >= rows.size()) throw new SQLException("No current row");
      int index = columns.indexOf(column.trim().toLowerCase(Locale.ROOT));
      if (index < 0) throw new SQLException("Invalid column: " + column);
      return rows.get(row).get(index).trim();
    }

    /** 0 for empty text. */
    private static double number(String text) throws SQLException {
      try {
        return text.isEmpty() ? 0 : Double.parseDouble(text);
      } catch (NumberFormatException e) {
        throw new SQLException("ORA-01722: invalid number: " + text);
      }
    }
  }
}
