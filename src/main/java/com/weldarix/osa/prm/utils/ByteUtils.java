package com.weldarix.osa.prm.utils;

/**
 * Byte utilities
 */
public final class ByteUtils {
  /**
   * Empty object array
   */
  private static Object[] EMPTY_OBJECTS = new Object[0];

  /**
   * Empty class array
   */
  private static Class[] EMPTY_CLASSES = new Class[0];

  /**
   * Empty string array
   */
  public final static String[] EMPTY_STRINGS = new String[0];

  /**
   * Empty primitive long array
   */
  private static long[] EMPTY_LONGS = new long[0];

  /**
   * Empty Long array
   */
  private static Long[] EMPTY_LONG_OBJECTS = new Long[0];

  /**
   * Empty primitive int array
   */
  public final static int[] EMPTY_INTS = new int[0];

  /**
   * Empty Integer array
   */
  private static Integer[] EMPTY_INTEGER_OBJECTS = new Integer[0];

  /**
   * Empty primitive short array
   */
  private static short[] EMPTY_SHORTS = new short[0];

  /**
   * Empty Short array
   */
  private static Short[] EMPTY_SHORT_OBJECTS = new Short[0];

  /**
   * Empty primitive byte array
   */
  private static byte[] EMPTY_BYTES = new byte[0];

  /**
   * Empty Byte array
   */
  private static Byte[] EMPTY_BYTE_OBJECTS = new Byte[0];

  /**
   * Empty primitive double array
   */
  private static double[] EMPTY_DOUBLES = new double[0];

  /**
   * Empty Double array
   */
  private static Double[] EMPTY_DOUBLE_OBJECTS = new Double[0];

  /**
   * Empty primitive float array
   */
  private static float[] EMPTY_FLOATS = new float[0];

  /**
   * Empty Float array
   */
  private static Float[] EMPTY_FLOAT_OBJECTS = new Float[0];

  /**
   * Empty primitive boolean array
   */
  private static boolean[] EMPTY_BOOLEANS = new boolean[0];

  /**
   * Empty Boolean array
   */
  private static Boolean[] EMPTY_BOOLEAN_OBJECTS = new Boolean[0];

  /**
   * Empty primitive char array
   */
  private static char[] EMPTY_CHARS = new char[0];

  /**
   * Empty Character array
   */
  private static Character[] EMPTY_CHARACTER_OBJECTS = new Character[0];

  public static boolean isNotEmpty(byte[] array) {

    return array != null && array.length > 0;

  }

  public static boolean equalBytes(byte[] array1, byte[] array2) {
    // The same reference, or both null, counts as equal immediately.
    boolean result = array1 == array2;

    if (!result) {
      // A null array and an empty array are treated as equal to each other.
      if (!isNotEmpty(array1) || !isNotEmpty(array2)) {
        // equal only when both are null or empty
        result = !isNotEmpty(array1) && !isNotEmpty(array2);
      } else if (array1.length != array2.length) {
        result = false;
      } else {
        // Lengths already match here. The comparison runs from the last byte down and returns
        // false at the first mismatch.
        for (int i = array1.length - 1; i >= 0; --i) {
          if (array1[i] != array2[i]) {
            return false;
          }
        }

        result = true;
      }
    }

    return result;
  }

  public static String toHexString(byte[] array) {
    // Null or empty input gives "".
    String s = "";
    if (isNotEmpty(array)) {
      StringBuffer sb = new StringBuffer(array.length << 1);
      for (byte b : array) {
        // Masking with 0xFF stops negative bytes from sign-extending into "ffffff..".
        String intString = Integer.toHexString(0xFF & b);
        // Pads to two digits so each byte always takes exactly two characters. Example: {0x0A,
        // 0xFF} gives "0aff".
        if (intString.length() == 1) {
          intString = "0" + intString;
        }
        sb.append(intString);
      }

      s = sb.toString();
    }
    return s;
  }

}
