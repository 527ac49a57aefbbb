/*
 * Checked exception that carries an integer code alongside its message.
 */
package deit;

public final class CodedException extends Exception {
   public int code = 0;

   public CodedException(int exceptionCode, String message) {
      super(message);
      this.code = exceptionCode;
   }
}
