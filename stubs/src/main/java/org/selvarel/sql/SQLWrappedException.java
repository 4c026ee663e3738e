// Stand-in for odo.core's SQLWrappedException: an unchecked wrapper of SQLException.
package org.selvarel.sql;

import java.sql.SQLException;

public class SQLWrappedException extends RuntimeException {

  public SQLWrappedException(SQLException cause) {
    super(cause);
  }

  public static <T> T get(SQLSupplier<T> supplier) {
    try {
      return supplier.get();
    } catch (SQLException e) {
      throw new SQLWrappedException(e);
    }
  }
}
