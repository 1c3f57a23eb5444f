// Stand-in for the SMS billing service (not rebuilt): no message is ever sent, every send answers
// unpaid (handleKey(-1)) and nothing here ever reports paid.
package app.core.billing;

/**
 * The billing service the purchase page creates. Each send is answered as failed a moment later,
 * from its own thread, so the "sending" page shows first.
 */
public class PaymentHandler implements PaymentService {
   private final PaymentListener listener;

   public PaymentHandler(PaymentListener listener) {
      this.listener = listener;
   }

   public void start(Object context) {
   }

   public void send(int fee) {
      new Thread() {
         public void run() {
            try {
               Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            listener.handleKey(-1);
         }
      }.start();
   }

   // The stand-in holds no configuration.
   public String read(int section, int key) {
      return "";
   }
}
