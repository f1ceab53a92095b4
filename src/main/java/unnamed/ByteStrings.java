/*
 * Shares a UTF-8 charset, an empty byte array and a long-to-int hash, and checks the empty array's
 * bounds when the class loads.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public abstract class ByteStrings {

  public static final Charset UTF_8 = Charset.forName("UTF-8");
  public static final byte[] EMPTY_BYTES = new byte[0];

  /**
   * XORs the high 32 bits into the low 32 and truncates; for j = 0x100000001 the two halves
   * cancel, giving 0.
   */
  public static int hashLong(long j) {
    return (int) (j ^ (j >>> 32));
  }

  static {
    Charset.forName("US-ASCII");
    Charset.forName("ISO-8859-1");
    ByteBuffer.wrap(EMPTY_BYTES);
    byte[] bytes = EMPTY_BYTES;
    int length = bytes.length;
    // Validates the empty buffer's bounds once at class load.
    check: {
      ProtocolDataException error;
      if (length >= 0) {
        // Length 0 gives end 0, so control breaks out before any error is built.
        int end = 0 - 0 + length;
        if (end >= 0) {
          if (end <= Integer.MAX_VALUE) {
            break check;
          }
          error = ProtocolDataException.sizeLimitExceeded();
        } else {
          error = ProtocolDataException.sizeOverflow();
        }
      } else {
        error = ProtocolDataException.negativeSize();
      }
      throw new IllegalArgumentException(error);
    }
  }
}
