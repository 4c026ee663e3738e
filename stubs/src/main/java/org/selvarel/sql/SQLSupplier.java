// Stand-in for odo.core's SQLSupplier: a supplier that may throw SQLException.
package org.selvarel.sql;

import java.sql.SQLException;

@FunctionalInterface
public interface SQLSupplier<T> {
  T get() throws SQLException;
}
