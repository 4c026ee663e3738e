// Stand-in for odo.core's Strings.
package org.selvarel.util;

/**
 * Rejects null, empty or whitespace-only strings.
 */
public class Strings {

  public static String requireNotBlank(String value, String message) {
    if (!isNotBlank(value)) {
      throw new IllegalArgumentException(message);
    }
    return value;
  }

  public static boolean isNotBlank(String value) {
    return value != null && !value.isBlank();
  }
}
