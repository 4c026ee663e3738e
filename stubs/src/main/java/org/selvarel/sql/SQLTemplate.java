// Stand-in for odo.core's SQLTemplate: runs statements with their bindings on a DataSource.
package org.selvarel.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;
import javax.sql.DataSource;

public class SQLTemplate {
  private final DataSource dataSource;

  public SQLTemplate(DataSource dataSource) {
    this.dataSource = dataSource;
  }

  public int execute(DBStatement statement) {
    return SQLWrappedException.get(() -> {
      try (Connection connection = dataSource.getConnection();
           PreparedStatement prepared = prepare(connection, statement)) {
        return prepared.executeUpdate();
      }
    });
  }

  /**
   * Maps every row before it returns, so the connection is already closed when the stream is read.
   */
  public <T> Stream<T> stream(DBStatement statement, Function<ResultSet, T> mapper) {
    return SQLWrappedException.get(() -> {
      try (Connection connection = dataSource.getConnection();
           PreparedStatement prepared = prepare(connection, statement);
           ResultSet rs = prepared.executeQuery()) {
        List<T> rows = new ArrayList<>();
        while (rs.next()) {
          rows.add(mapper.apply(rs));
        }
        return rows.stream();
      }
    });
  }

  private PreparedStatement prepare(Connection connection, DBStatement statement) throws SQLException {
    PreparedStatement prepared = connection.prepareStatement(statement.getSql());
    List<Object> bindings = statement.getBindings();
    for (int i = 0; i < bindings.size(); i++) {
      prepared.setObject(i + 1, bindings.get(i));
    }
    return prepared;
  }
}
