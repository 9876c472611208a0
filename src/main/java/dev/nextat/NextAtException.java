/*
 * Unchecked exception that wraps database errors; SchemaWorker treats one thrown while running a
 * task as a failed run.
 */
package dev.nextat;

public class NextAtException extends RuntimeException {

    public NextAtException(String message) {
        super(message);
    }

    public NextAtException(String message, Throwable cause) {
        super(message, cause);
    }
}
