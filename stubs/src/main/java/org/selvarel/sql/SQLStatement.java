// Stand-in for odo.core's SQLStatement: a caller's own SQL with its bound values.
package org.selvarel.sql;

public class SQLStatement extends BaseDBStatement {
  private final String sql;

  private SQLStatement(String sql) {
    this.sql = sql;
  }

  public static SQLStatement sql(String sql) {
    return new SQLStatement(sql);
  }

  public SQLStatement bind(Object value) {
    addBinding(value);
    return this;
  }

  @Override
  public String getSql() {
    return sql;
  }
}
