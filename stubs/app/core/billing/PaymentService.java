// Stand-in for the SMS billing service (not rebuilt): the members the purchase page calls.
package app.core.billing;

/**
 * start(context) binds the service to the MIDlet, send(fee) sends one paid message and answers
 * through the listener, read(section, key) reads a value of the service's configuration.
 */
public interface PaymentService {
   void start(Object context);

   void send(int fee);

   String read(int section, int key);
}
