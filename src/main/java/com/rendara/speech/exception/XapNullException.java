/*
 * Checked Exception subclass whose single constructor stores only a message.
 */
package com.rendara.speech.exception;

public class XapNullException extends Exception {


    public XapNullException(String message) {
        super(message);
    }

}
