/*
 * Unchecked exception that only carries a message; callers need not declare it.
 */
package com.elnevia;

public class InvalidCoordinatesException extends RuntimeException {
    public InvalidCoordinatesException(String message) {
        super(message);
    }
}
