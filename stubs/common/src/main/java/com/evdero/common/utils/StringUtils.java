package com.evdero.common.utils;

// Stand-in for the host application's API: string helpers.

public final class StringUtils {

  private StringUtils() {
  }

  public static boolean isBlank(String s) {

    return s == null || s.isBlank();
  }

  public static boolean isNotBlank(String s) {

    return !isBlank(s);
  }

  /**
   * Whether an identifier must be quoted: it has a character other than letters, digits, '_',
   * '$' and '#', starts with a digit, or (with checkCase) mixes upper and lower case.
   */
  public static boolean hasComplicateCase(String name, boolean checkCase) {

    if (name == null || name.isEmpty()) {
      return false;
    }
    if (Character.isDigit(name.charAt(0)) || !name.matches("[\\p{L}0-9_$#]+")) {
      return true;
    }
    return checkCase && !name.equals(name.toUpperCase()) && !name.equals(name.toLowerCase());
  }
}
