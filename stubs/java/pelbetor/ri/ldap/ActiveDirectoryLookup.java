// Stand-in (stubs/): replacement of the company library's ActiveDirectoryLookup, written from its callers.
package pelbetor.ri.ldap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Plain stand-in for the directory server. People come from the classpath resource
 * ad_directory.tsv (login, full name, email; tab-separated; '#' starts a comment line). Group
 * members come from the system property ad.group.&lt;group&gt; (comma-separated logins).
 */
public class ActiveDirectoryLookup {
  private static final String DIRECTORY = "/ad_directory.tsv";
  private static final String GROUP_PROPERTY = "ad.group.";

  /** The person with this login (case-insensitive), or null when nobody. */
  public PersonRecordIF lookup(String login) {
    if (login == null) return null;
    try (InputStream in = ActiveDirectoryLookup.class.getResourceAsStream(DIRECTORY)) {
      if (in == null) return null;
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
      for (String line; (line = reader.readLine()) != null; ) {
        if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
        String[] fields = line.split("\t", -1);
        if (fields.length >= 3 && fields[0].trim().equalsIgnoreCase(login.trim())) {
          return new PersonRecord(fields[0].trim(), fields[1].trim(), fields[2].trim());
        }
      }
      return null;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public boolean isGroupMember(String group, PersonRecordIF person) {
    String members = System.getProperty(GROUP_PROPERTY + group);
    if (members == null || person == null || person.getLogin() == null) return false;
    for (String member : members.split(",")) {
      if (member.trim().equalsIgnoreCase(person.getLogin().trim())) return true;
    }
    return false;
  }

  private static final class PersonRecord implements PersonRecordIF {
    private final String login;
    private final String name;
    private final String email;

    PersonRecord(String login, String name, String email) {
      this.login = login;
      this.name = name;
      this.email = email;
    }

    public String getLogin() { return login; }
    public String getName() { return name; }
    public String getEmail() { return email; }
  }
}
