/*
 * Checked exception holding just a message; it adds no fields or cause.
 */
package com.rendara.speech.exception;

public class XapIllegalStateException extends Exception {


    public XapIllegalStateException(String message) {
        super(message);
    }

}
