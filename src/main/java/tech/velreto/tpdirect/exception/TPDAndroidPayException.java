/*
 * Checked exception carrying only a message, for Android Pay failures.
 */
package tech.velreto.tpdirect.exception;

public class TPDAndroidPayException extends Exception {
    public TPDAndroidPayException(String message) {
        super(message);
    }
}
