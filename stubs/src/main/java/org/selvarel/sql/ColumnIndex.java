// Stand-in for odo.core's ColumnIndex: column name to its position in a result set.
package org.selvarel.sql;

import java.util.LinkedHashMap;

public class ColumnIndex extends LinkedHashMap<String, Integer> {

  /**
   * The named columns that this index holds, in the order named.
   */
  public ColumnIndex extract(String... columns) {
    ColumnIndex index = new ColumnIndex();
    for (String column : columns) {
      if (containsKey(column)) {
        index.put(column, get(column));
      }
    }
    return index;
  }
}
