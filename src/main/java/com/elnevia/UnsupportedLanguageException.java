/*
 * Unchecked exception that carries only the message given by its caller.
 */
package com.elnevia;

public class UnsupportedLanguageException extends RuntimeException {
    public UnsupportedLanguageException(String message) {
        super(message);
    }
}
