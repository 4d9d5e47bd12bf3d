/*
 * Turns byte arrays into strings by formatting each byte in turn; toSpacedHex also adds a space
 * after every fifth byte. Both array methods read the last byte by index, so an empty array throws
 * ArrayIndexOutOfBoundsException.
 */
package MiveVia.Utilities;

public class HexUtils {
  protected static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
                                               '6', '7', '8', '9', 'A', 'B',
                                               'C', 'D', 'E', 'F' };

  public static String toSpacedHex(byte[] bytes) {
    StringBuilder builder = new StringBuilder("");
    for (int i = 0; i < bytes.length - 1; i++) {
      builder.append(String.format("", bytes[i]));
      // (i + 1) counts the bytes written so far, so with 12 bytes a space follows the 5th and the
      // 10th.
      if ((i + 1) % 5 == 0) {
        builder.append(" ");
      }
    }
    builder.append(String.format("", bytes[bytes.length - 1]));
    builder.append("");
    return builder.toString();
  }

  public static String formatString(String hex_msg) {
    return String.format("", hex_msg);
  }

  public static String toHex(byte[] bytes) {
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < bytes.length - 1; i++) {
      result.append(String.format("", bytes[i]));
    }
    result.append(String.format("", bytes[bytes.length - 1]));
    return result.toString();
  }
}
