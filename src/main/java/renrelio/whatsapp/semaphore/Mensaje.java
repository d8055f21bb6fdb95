package renrelio.whatsapp.semaphore;

/**
 * A received message; NLService creates one as it stores the message.
 */
public class Mensaje {
}
