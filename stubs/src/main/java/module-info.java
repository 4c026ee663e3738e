/**
 * Stand-in for the odo.core module, which is not to be had: only the members that odo.sql and its
 * Kotlin extensions call, doing the real work over JDBC.
 */
module odo.core {
  requires transitive java.sql;
  requires kotlin.stdlib;

  exports org.selvarel.beans;
  exports org.selvarel.kt.extensions;
  exports org.selvarel.sql;
  exports org.selvarel.util;
}
