/**
 * Odo Framework SQL module: repositories and schema definitions
 */
module odo.sql {
  requires java.sql;
  requires odo.core;

  requires static lombok;

  exports org.selvarel.sql.util;
  exports org.selvarel.sql.util.schema;

  // Opening both packages lets reflective frameworks reach non-public members at runtime.
  opens org.selvarel.sql.util;
  opens org.selvarel.sql.util.schema;
}
