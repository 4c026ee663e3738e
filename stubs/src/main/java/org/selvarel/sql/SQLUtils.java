// Stand-in for odo.core's SQLUtils: reads result set metadata and values by position.
package org.selvarel.sql;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.LinkedHashMap;
import java.util.Map;

public class SQLUtils {

  /**
   * One index per table name of the result set's metadata; the first position of a column name wins.
   */
  public static Map<String, ColumnIndex> getIndex(String sql, ResultSet rs) {
    return SQLWrappedException.get(() -> {
      ResultSetMetaData metaData = rs.getMetaData();
      Map<String, ColumnIndex> index = new LinkedHashMap<>();
      for (int i = 1; i <= metaData.getColumnCount(); i++) {
        index.computeIfAbsent(metaData.getTableName(i), table -> new ColumnIndex())
             .putIfAbsent(metaData.getColumnName(i), i);
      }
      return index;
    });
  }

  public static Object getColumn(ResultSet rs, Integer position) {
    return position == null ? null : SQLWrappedException.get(() -> rs.getObject(position));
  }
}
