/*
 * Checked exception that wraps a message string and nothing else.
 */
package com.rendara.speech.exception;

public class XapSocketException extends Exception {


    public XapSocketException(String message) {
        super(message);
    }

}
