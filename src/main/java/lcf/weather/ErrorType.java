/*
 * Holds an error flag and message; Set copies both from another instance, and Clear resets them to
 * false and "".
 */
package lcf.weather;

public class ErrorType
{
   public boolean error = false;
   public String message = "";

   public ErrorType (boolean error_, String message_)
   {
      this.error = error_;
      this.message = message_;
   }

   public void Set(ErrorType error)
   {
      this.error = error.error;
      this.message = error.message;
   }
   public void Clear()
   {
      this.error = false;
      this.message = "";
   }
}
