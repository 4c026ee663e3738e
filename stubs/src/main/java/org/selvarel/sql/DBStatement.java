// Stand-in for odo.core's DBStatement: an SQL text and the values bound to its placeholders.
package org.selvarel.sql;

import java.util.List;

public interface DBStatement {
  String getSql();

  List<Object> getBindings();
}
