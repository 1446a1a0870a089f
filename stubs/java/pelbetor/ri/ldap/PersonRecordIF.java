// Stand-in (stubs/): replacement of the company library's PersonRecordIF, written from its callers.
package pelbetor.ri.ldap;

/** A person from the directory. */
public interface PersonRecordIF {
  String getLogin();

  String getName();

  String getEmail();
}
