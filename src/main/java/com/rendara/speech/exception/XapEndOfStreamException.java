/*
 * Checked exception that carries only a message string, with no cause.
 */
package com.rendara.speech.exception;

public class XapEndOfStreamException extends Exception {


    public XapEndOfStreamException(String message) {
        super(message);
    }

}
