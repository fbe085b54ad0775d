/*
 * Parses decimal strings to int or long, returning the given default whenever parsing throws,
 * including for null or out-of-range input.
 */
package org.galvovo.android.easybrowser.util;

public class NumberUtil
{

  public static int toInt(String in, int def)
  {
    int out = def;

    try {
      out = Integer.parseInt(in);
    } catch(Exception e) {}

    return out;
  }

  public static long toLong(String in, int def)
  {
    long out = def;
    try {
      out = Long.parseLong(in);
    } catch(Exception e) {}
    return out;
  }
}
