/*
 * Unchecked exception that only carries a message; callers need not declare it.
 */
package com.elnevia;

public class InvalidThreeWordAddressException extends RuntimeException {
    public InvalidThreeWordAddressException(String message) {
        super(message);
    }
}
