/*
 * Joins the items of an Iterable or an array into one String, with optional start, separator and
 * end text. Null items print as "null", and a null start, sep or end is simply left out.
 */
package de.tototec.cmdoption;

public abstract class Util {

  /**
   * Example: items a, null, b with "[", ", " and "]" give "[a, null, b]"; a null Iterable gives
   * "[]".
   */
  public static String mkString(final Iterable<?> it, final String start, final String sep, final String end) {
    final StringBuilder b = new StringBuilder();
    if (start != null) {
      b.append(start);
    }

    if (it != null) {
      boolean first = true;
      for (final Object item : it) {
        // The first flag places the separator only between items, never before the first one.
        if (!first && sep != null) {
          b.append(sep);
        }
        first = false;
        b.append(item == null ? "null" : item.toString());
      }
    }

    if (end != null) {
      b.append(end);
    }
    return b.toString();
  }

  /**
   * Same result as the Iterable form; a null or empty array yields just start followed by end.
   */
  public static String mkString(final Object[] array, final String start, final String sep, final String end) {
    final StringBuilder b = new StringBuilder();
    if (start != null) {
      b.append(start);
    }

    if (array != null && array.length > 0) {
      boolean first = true;
      for (final Object item : array) {
        if (!first && sep != null) {
          b.append(sep);
        }
        first = false;
        b.append(item == null ? "null" : item.toString());
      }
    }

    if (end != null) {
      b.append(end);
    }
    return b.toString();
  }

}
