/*
 * Runs OGAMain.executeOGA on experiments held in a fresh copy of the database tables. The copy is
 * made in a temporary folder before each test, and the connection setting is pointed at it. Each
 * run writes its result files, logs and debug files under out. The tests check output and logs,
 * the reuse of cached results, the admin rule for saving, ID parsing and mail notification. The
 * admin group setting is cleared after each test so no later test runs with admin rights.
 */
package pelbetor.ri.sirna.oga.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static pelbetor.ri.sirna.oga.TestSupport.properties;
import static pelbetor.ri.sirna.oga.TestSupport.read;
import static pelbetor.ri.sirna.oga.TestSupport.readRows;

import pelbetor.ri.oracle.OraSQLManager;
import pelbetor.ri.sirna.oga.Constants;
import pelbetor.ri.sirna.oga.TestSupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * OGAMain on experiments read from the RNAi database stand-in.
 */
public class DatabaseAnalysisTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private File db;
  private File out;

  @Before
  public void useDatabase() throws Exception {
    // A new copy for each test keeps rows saved by one test out of another.
    db = TestSupport.useDatabaseCopy(folder.getRoot());
    out = new File(folder.getRoot(), "out");
  }

  @After
  public void clearSettings() {
    System.clearProperty("ad.group.dl-rnai-admin-team");
  }

  private Properties databaseRun(String... more) {
    // The leading semicolon and the space in the ID list are expected to parse to exactly
    // experiments 1001 and 1002.
    Properties properties = properties("input_exp_ids", ";1001, 1002", "instance", "test", "pelbetor_login", "asmith",
        "out_file_dir", out.getPath(), "log_file", new File(out, "oga.log").getPath(),
        "debug_file_dir", new File(out, "debug").getPath());
    // putAll replaces the defaults with any key given in more, such as input_exp_ids or save.
    properties.putAll(properties(more));
    return properties;
  }

  @Test
  public void analysesEachExperimentAndCachesItsResults() throws Exception {
    new OGAMain().executeOGA(databaseRun());

    assertEquals(72, readRows(new File(out, "OGA_1001_siRNAs.txt")).size());
    assertEquals(12, readRows(new File(out, "OGA_1002_genes.txt")).size());
    assertFalse(read(new File(out, "OGA_1002_genes.txt").toPath()).contains("NaN"));
    String analyses = read(new File(out, "oga.log.analysis.log").toPath());
    assertTrue(analyses.startsWith("Experiment 1001 (Example screen 1) analysed for asmith"));
    // One analysis log line for each of the two experiments.
    assertEquals(2, analyses.split("\n").length);
    assertTrue(new File(out, "oga.log.bad").exists());
    // The serialized experiment in the debug folder is what the second run reads back.
    assertTrue(new File(out, "debug/1001.bin").exists());

    // The next run reads the cached results and no longer asks the database for them.
    String firstGenes = read(new File(out, "OGA_1001_genes.txt").toPath());
    // The results table is left with its header only, so full gene output from the next run can
    // only come from the cached object.
    Files.write(new File(db, "experiment_results.tsv").toPath(), Arrays.asList("rnai_id\trnai_experiment_id"));
    new OGAMain().executeOGA(databaseRun("input_exp_ids", "1001"));
    assertTrue(read(new File(out, "oga.log").toPath()).contains("Using serialized object"));
    assertEquals(firstGenes.split("\n").length, read(new File(out, "OGA_1001_genes.txt").toPath()).split("\n").length);
  }

  @Test
  public void savingIsForAdminsAndCommittedOutsideDebugMode() throws Exception {
    try {
      // The login is not yet in the admin group, so asking to save must fail.
      new OGAMain().executeOGA(databaseRun("save", "true"));
      fail();
    } catch (IllegalArgumentException e) {
      assertEquals("Only members of the RNAi Admin team can save analysis results", e.getMessage());
    }

    // The group setting is a comma-separated list, here including the login of the run.
    System.setProperty("ad.group.dl-rnai-admin-team", "jdoe, asmith");
    // Debug mode runs the analysis but saves nothing, so the gene results table gets no rows.
    new OGAMain().executeOGA(databaseRun("save", "yes", "debug_mode", "true"));
    assertEquals(0, countSaved("oga_gene_result", 1001));

    // "yes" is taken as true for save, like "true".
    new OGAMain().executeOGA(databaseRun("save", "yes"));
    assertEquals(72, countSaved("oga_sirna_result", 1001));
    assertEquals(12, countSaved("oga_gene_result", 1002));
  }

  private int countSaved(String table, int experimentID) throws Exception {
    // A table's file exists only once something has been saved to it, so a missing file counts as
    // zero rows.
    if (!new File(db, table + ".tsv").exists()) return 0;
    Connection conn = new OraSQLManager().getConnection(Constants.RNAI_INDEX_POOL);
    PreparedStatement ps = conn.prepareStatement("SELECT experiment_id FROM " + table + " WHERE experiment_id = ?");
    ps.setInt(1, experimentID);
    ResultSet rs = ps.executeQuery();
    int count = 0;
    while (rs.next()) count++;
    OraSQLManager.closeResources(rs, ps, conn);
    return count;
  }

  @Test
  public void noExperimentIDsStopTheRun() throws Exception {
    try {
      new OGAMain().executeOGA(databaseRun("input_exp_ids", "none"));
      fail();
    } catch (IllegalArgumentException e) {
      assertEquals("No experiment IDs provided", e.getMessage());
    }
  }

  @Test
  public void emailsTheRequestingUser() throws Exception {
    // Port 0 lets the system pick a free port, which is then passed to the mail settings.
    try (ServerSocket server = new ServerSocket(0)) {
      // The server listens on another thread before the run starts, so the run's mail client has
      // something to connect to.
      CompletableFuture<String> mail = CompletableFuture.supplyAsync(() -> receiveMail(server));
      System.setProperty("mail.smtp.host", "localhost");
      System.setProperty("mail.smtp.port", server.getLocalPort() + "");
      System.setProperty("mail.from", "oga@example.com");
      new OGAMain().executeOGA(databaseRun("input_exp_ids", "1002", "email_notifications", "t"));

      // Waits up to 60 seconds for the whole SMTP exchange and fails if no mail arrives in that
      // time.
      String message = mail.get(60, TimeUnit.SECONDS);
      // The recipient is derived from the run's login, not given in the run settings.
      assertTrue(message, message.contains("RCPT TO:<alan.smith@example.com>"));
      assertTrue(message, message.contains("Subject: OGA analysis of experiment 1002 completed"));
    }
  }

  /**
   * A minimal SMTP server: answers one message and returns what the client sent.
   */
  private static String receiveMail(ServerSocket server) {
    StringBuilder received = new StringBuilder();
    try (Socket socket = server.accept();
         BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
         PrintWriter reply = new PrintWriter(socket.getOutputStream(), true)) {
      // An SMTP server speaks first, so the client waits for this greeting before sending
      // anything.
      reply.print("220 localhost\r\n");
      reply.flush();
      boolean data = false;
      for (String line; (line = in.readLine()) != null; ) {
        received.append(line).append('\n');
        // Inside DATA, lines are message text until a line holding only a dot, which ends the
        // message and gets 250.
        if (data) {
          if (line.equals(".")) {
            data = false;
            reply.print("250 OK\r\n");
          }
        } else if (line.startsWith("DATA")) {
          data = true;
          reply.print("354 Go ahead\r\n");
        } else if (line.startsWith("QUIT")) {
          reply.print("221 Bye\r\n");
          reply.flush();
          break;
        } else {
          // Every other command, such as HELO, MAIL FROM or RCPT TO, is accepted with 250.
          reply.print("250 OK\r\n");
        }
        // Each reply is flushed at once, since the client waits for it before sending its next
        // line.
        reply.flush();
      }
    } catch (Exception e) {
      // A supplier cannot throw checked exceptions, so failures are wrapped, and mail.get then
      // fails with them.
      throw new IllegalStateException(e);
    }
    return received.toString();
  }
}
