/*
 * Checked exception with a message-only constructor and no extra state.
 */
package com.rendara.speech.exception;

public class XapParameterException extends Exception {


    public XapParameterException(String message) {
        super(message);
    }

}
