/*
 * Static helpers with no shared state. Most append fixed sequences of Compose path commands to a
 * PathBuilder, mixing absolute commands (lineTo, horizontalLineTo, verticalLineTo, moveTo) with
 * relative ones measured from the current point. Others fold a value into a running hash, join
 * ints, chars and strings, or apply a Function1 to one element. A builder passed in is changed in
 * place, and a path is closed only where the helper calls close.
 */
package unnamed;

import android.util.Log;

import androidx.compose.ui.graphics.vector.PathBuilder;
import androidx.compose.ui.text.TextStyle;

import java.util.List;

import kotlin.ULong;
import kotlin.ULongArray;
import kotlin.jvm.functions.Function1;

public abstract class ComposePathUtils {
   /**
    * From (10, 10) with 5, 0, 30, 40, this draws to (15, 10), then across to x 30, then down to y
    * 40, ending at (30, 40).
    */
   public static void buildLineRelHV(PathBuilder pathBuilder, float f2, float f3, float f4, float f5) {
      pathBuilder.lineToRelative(f2, f3);
      pathBuilder.horizontalLineTo(f4);
      pathBuilder.verticalLineTo(f5);
   }

   public static void buildClosedPathLines(PathBuilder pathBuilder, float f2, float f3, float f4, float f5) {
      pathBuilder.lineTo(f2, f3);
      pathBuilder.verticalLineToRelative(f4);
      pathBuilder.horizontalLineToRelative(f5);
      pathBuilder.close();
   }

   /**
    * Closes the current subpath after a relative vertical segment, then opens a new subpath at
    * (f3, f4) and leaves it open.
    */
   public static void buildVerticalClosePath(PathBuilder pathBuilder, float f2, float f3, float f4, float f5) {
      pathBuilder.verticalLineToRelative(f2);
      pathBuilder.close();
      pathBuilder.moveTo(f3, f4);
      pathBuilder.verticalLineToRelative(f5);
   }

   public static void buildHorizontalClosePath(PathBuilder pathBuilder, float f2, float f3, float f4, float f5) {
      pathBuilder.horizontalLineToRelative(f2);
      pathBuilder.close();
      pathBuilder.moveTo(f3, f4);
      pathBuilder.horizontalLineToRelative(f5);
   }

   public static final void applyVisibilityToNullView(int state) {
      int index = m20.F(state);
      if (index == 0) {
         throw null;
      }
      if (index != 1) {
         if (index != 2) {
            if (index != 3) {
               return;
            }
            if (ni0.B(2)) {
               Log.v("FragmentManager", "SpecialEffectsController: Setting view null to INVISIBLE");
            }
            throw null;
         }
         if (ni0.B(2)) {
            Log.v("FragmentManager", "SpecialEffectsController: Setting view null to GONE");
         }
         throw null;
      }
      if (ni0.B(2)) {
         Log.v("FragmentManager", "SpecialEffectsController: Setting view null to VISIBLE");
      }
      throw null;
   }

   /**
    * Maps the runtime type to a code: Boolean 1, String 2, Long 3, Double 4. Anything else,
    * including Integer or Float, ends in an AssertionError that names the class. A null fails
    * every instanceof test, so getClass throws NullPointerException before the message is built.
    */
   public static int getTagType(Object value) {
      if (value instanceof String) {
         return 2;
      } else if (value instanceof Boolean) {
         return 1;
      } else if (value instanceof Long) {
         return 3;
      } else if (value instanceof Double) {
         return 4;
      } else {
         StringBuilder message = new StringBuilder("invalid tag type: ");
         message.append(value.getClass());
         throw new AssertionError((Object) message.toString());
      }
   }

   /**
    * For 2, 3, 1, 0.5 this gives (2 * 3 + 1) * 0.5 = 3.5.
    */
   public static float scaleAndOffset(float f1, float f2, float f3, float f4) {
      return (f1 * f2 + f3) * f4;
   }

   /**
    * Folds one field into a running hash by adding its hash to i1 and multiplying by i2; overflow
    * wraps in int arithmetic.
    */
   public static int hashDouble(double d, int i1, int i2) {
      return i2 * (i1 + Double.hashCode(d));
   }

   /**
    * hashString(0, 31, "a") is 31 * (0 + 97) = 3007.
    */
   public static int hashString(int i1, int i2, String s) {
      return i2 * (i1 + s.hashCode());
   }

   /**
    * Boolean.hashCode is 1231 for true and 1237 for false, so hashBoolean(0, 31, true) is 38161.
    */
   public static int hashBoolean(int i, int i2, boolean b) {
      return i2 * (i + Boolean.hashCode(b));
   }

   public static int hashTextStyle(TextStyle textStyle, int i, int i2) {
      return i2 * (i + textStyle.hashCode());
   }

   public static void appendFourStrings(StringBuilder stringBuilder, String s, String s2, String s3, String s4) {
      stringBuilder.append(s);
      stringBuilder.append(s2);
      stringBuilder.append(s3);
      stringBuilder.append(s4);
   }

   public static int countChars(CharSequence charSequence, Function1 function1) {
      return charSequence.length();
   }

   /**
    * With 0, 0, 10, 5, 5, the path runs from (0, 0) to (0, 10) to (5, 15) and is returned
    * unclosed.
    */
   public static PathBuilder createMovePath(float f, float f2, float f3, float f4, float f5) {
      PathBuilder pathBuilderForPath = new PathBuilder();
      pathBuilderForPath.moveTo(f, f2);
      pathBuilderForPath.verticalLineToRelative(f3);
      pathBuilderForPath.lineToRelative(f4, f5);
      return pathBuilderForPath;
   }

   /**
    * The char at i is boxed to a Character before invoke. An index outside the sequence throws
    * IndexOutOfBoundsException.
    */
   public static Object mapChar(CharSequence charSequence, int i, Function1 function1) {
      return (function1.invoke(charSequence.charAt(i)));
   }

   /**
    * Reads slot i of the ULongArray's backing long array and boxes it as a ULong, so a stored -1L
    * reaches function1 as 18446744073709551615.
    */
   public static Object mapULongElement(long[] jArray, int i, Function1 function1) {
      return function1.invoke(ULong.box_impl(ULongArray.get_s_VKNKU(jArray, i)));
   }

   /**
    * concatIntsAndStrings(3, 4, "w=", ", h=") gives "w=3, h=4": each string comes before its int.
    */
   public static String concatIntsAndStrings(int val1, int val2, String str1, String str2) {
      return new StringBuilder(str1).append(val1)
          .append(str2)
          .append(val2)
          .toString();
   }

   public static String concatIntAndString(int i, String str1) {
      return new StringBuilder(str1).append(i).toString();
   }

   /**
    * The char is appended as a character, not as its code, so ("x", 2, ';') gives "x2;".
    */
   public static String concatStringIntChar(String str, int val, char ch) {
      return new StringBuilder(str).append(val)
          .append(ch)
          .toString();
   }

   public static String appendIntChar(StringBuilder stringBuilder, int i, char ch) {
      stringBuilder.append(i);
      stringBuilder.append(ch);
      return stringBuilder.toString();
   }

   public static String appendBooleanChar(StringBuilder stringBuilder, boolean b, char c) {
      stringBuilder.append(b);
      stringBuilder.append(c);
      return stringBuilder.toString();
   }

   public static StringBuilder buildIntStrings(int i, String s, String s2) {
      return new StringBuilder(s).append(i).append(s2);
   }

   /**
    * getNodes returns every node this builder has recorded so far, including those added before
    * this call.
    */
   public static List closeRelativePathNodes(PathBuilder pathBuilder, float f, float f2, float f3) {
      pathBuilder.horizontalLineToRelative(f);
      pathBuilder.lineToRelative(f2, f3);
      pathBuilder.close();
      return pathBuilder.getNodes();
   }

   /**
    * From (0, 0) with 10, 20, 5, 0, it visits (10, 0), (10, 20), (15, 20), (15, 0), then closes.
    */
   public static List buildAbsolutePathNodes(PathBuilder pathBuilder, float f, float f2, float f3, float f4) {
      pathBuilder.horizontalLineTo(f);
      pathBuilder.verticalLineTo(f2);
      pathBuilder.horizontalLineToRelative(f3);
      pathBuilder.verticalLineTo(f4);
      pathBuilder.close();
      return pathBuilder.getNodes();
   }

   /**
    * Builds two entries with wa4.f using the same kt1.e option and hands them to gtVar.a in order:
    * first the jtVar/htVar pair, then jtVar2/htVar2.
    */
   public static void addPairFromTwoSources(jt1 jtVar, ht1 htVar, gt1 gtVar, jt1 jtVar2, ht1 htVar2) {
      tr1 option = kt1.e;
      gtVar.a(wa4.f(jtVar, htVar, option));
      gtVar.a(wa4.f(jtVar2, htVar2, option));
   }

   public static void buildClosedMixedPath(PathBuilder pathBuilder, float f, float f2, float f3, float f4) {
      pathBuilder.lineToRelative(f, f2);
      pathBuilder.verticalLineTo(f3);
      pathBuilder.horizontalLineTo(f4);
      pathBuilder.close();
   }

   public static PathBuilder buildMoveHVH(float f, float f2, float f3, float f4, float f5) {
      PathBuilder pathBuilder = new PathBuilder();
      pathBuilder.moveTo(f, f2);
      pathBuilder.verticalLineToRelative(f3);
      pathBuilder.horizontalLineToRelative(f4);
      pathBuilder.verticalLineToRelative(f5);
      return pathBuilder;
   }

   public static void buildRelativeMixedPath(PathBuilder pathBuilder, float f, float f2, float f3, float f4) {
      pathBuilder.horizontalLineToRelative(f);
      pathBuilder.lineToRelative(f2, f3);
      pathBuilder.verticalLineTo(f4);
   }

   public static PathBuilder buildLinePathVertical(float f, float f2, float f3, float f4, float f5) {
      PathBuilder pathBuilder = new PathBuilder();
      pathBuilder.moveTo(f, f2);
      pathBuilder.lineTo(f3, f4);
      pathBuilder.verticalLineTo(f5);
      return pathBuilder;
   }

   public static void buildMoveVerticalHorizontal(PathBuilder pathBuilder, float f, float f2, float f3, float f4) {
      pathBuilder.moveTo(f, f2);
      pathBuilder.verticalLineTo(f3);
      pathBuilder.horizontalLineToRelative(f4);
   }
}
