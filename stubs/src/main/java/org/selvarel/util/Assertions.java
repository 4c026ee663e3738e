// Stand-in for odo.core's Assertions.
package org.selvarel.util;

import java.util.Objects;

public class Assertions {

  public static <T> T notNull(T value, String name) {
    return Objects.requireNonNull(value, name + " cannot be null");
  }
}
