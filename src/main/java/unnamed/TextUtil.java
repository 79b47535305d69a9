/*
 * Case-insensitive suffix test that upper-cases both strings before comparing them.
 */
package unnamed;

public final class TextUtil {

   private TextUtil() {
   }

   public static boolean endsWithIgnoreCase(String s, String ending) {
      return s.toUpperCase().endsWith(ending.toUpperCase());
   }

}
