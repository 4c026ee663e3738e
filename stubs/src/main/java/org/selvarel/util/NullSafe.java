// Stand-in for odo.core's NullSafe.
package org.selvarel.util;

public class NullSafe {

  public static <T> T ifNullReturn(T value, T fallback) {
    return value != null ? value : fallback;
  }
}
