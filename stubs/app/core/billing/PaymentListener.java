// Stand-in for the SMS billing service (not rebuilt): the listener that receives a send result.
package app.core.billing;

/**
 * Receives the result of a send: 1 paid, -1 failed.
 */
public interface PaymentListener {
   void handleKey(int result);
}
