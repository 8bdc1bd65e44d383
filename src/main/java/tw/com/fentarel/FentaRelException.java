/*
 * Wraps a failure as a checked exception, built with any mix of message and cause, to be delivered
 * through FentaRelListener.onError.
 */
package tw.com.fentarel;

/**
 * Checked exception that FentaRelListener.onError receives for reported failures.
 */
public class FentaRelException extends Exception {
    public FentaRelException() {
    }

    public FentaRelException(String message) {
        super(message);
    }

    public FentaRelException(String message, Throwable cause) {
        super(message, cause);
    }

    public FentaRelException(Throwable cause) {
        super(cause);
    }
}
