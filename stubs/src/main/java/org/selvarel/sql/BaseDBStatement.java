// Stand-in for odo.core's BaseDBStatement: keeps the bindings in placeholder order.
package org.selvarel.sql;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDBStatement implements DBStatement {
  private final List<Object> bindings = new ArrayList<>();

  public void addBinding(Object value) {
    bindings.add(value);
  }

  @Override
  public List<Object> getBindings() {
    return bindings;
  }
}
