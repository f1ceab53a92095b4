/*
 * Base for writers of numbered fields in varint, fixed-width and length-prefixed form. Subclasses
 * implement each write, and any of them may throw OutOfSpaceException. The static helpers compute
 * encoded sizes without writing anything.
 */
package unnamed;

import java.util.logging.Logger;

public abstract class CodedOutputStream {
   public static final Logger logger = Logger.getLogger(CodedOutputStream.class.getName());
   public static final boolean unsafeEnabled = PlatformFlags.enabled;
   public ConsumerHolder holder;

   public abstract void writeBytes(int fieldNumber, ByteString value) throws OutOfSpaceException;

   public abstract void writeRawByte(byte value) throws OutOfSpaceException;

   public abstract void writeString(int fieldNumber, String value) throws OutOfSpaceException;

   public abstract void writeUInt64(int fieldNumber, long value) throws OutOfSpaceException;

   public abstract void writeUInt64NoTag(long value) throws OutOfSpaceException;

   public abstract void writeFixed32(int fieldNumber, int value) throws OutOfSpaceException;

   public abstract void writeFixed32NoTag(int value) throws OutOfSpaceException;

   public abstract void writeFixed64(int fieldNumber, long value) throws OutOfSpaceException;

   public abstract void writeFixed64NoTag(long value) throws OutOfSpaceException;

   public abstract void writeUInt32(int fieldNumber, int value) throws OutOfSpaceException;

   public abstract void writeUInt32NoTag(int value) throws OutOfSpaceException;

   /**
    * The size is a varint length prefix plus the UTF-8 bytes: "héllo" encodes to 6 bytes,
    * int32Size(6) is 1, so the result is 7. If Utf8 throws on an unpaired surrogate, the length
    * comes from getBytes instead.
    */
   public static int stringSize(String value) {
      int length;
      try {
         length = Utf8.encodedLength(value);
      } catch (UnpairedSurrogateException e) {
         length = value.getBytes(Charsets.UTF_8).length;
      }

      return int32Size(length) + length;
   }

   // Number of bytes of the value written as an unsigned varint.
   public static int int32Size(int size) {
      // Subtraction binds before >>>. 0 gives (352 - 288) >>> 6 = 1, 127 gives (352 - 225) >>> 6 =
      // 1, 128 gives (352 - 216) >>> 6 = 2, and any negative int gives 352 >>> 6 = 5.
      return 352 - Integer.numberOfLeadingZeros(size) * 9 >>> 6;
   }

   // Number of bytes of the value written as an unsigned varint.
   public static int int64Size(long size) {
      // The same scheme over 64 bits: 0 gives 64 >>> 6 = 1, 128 gives (640 - 504) >>> 6 = 2, and
      // any negative long gives 640 >>> 6 = 10.
      return 640 - Long.numberOfLeadingZeros(size) * 9 >>> 6;
   }
}
