/*
 * Stand-in for org.apache.commons.altcodec.DecoderException, which no registry serves: the checked
 * exception thrown where encoded text can't be decoded.
 */
package org.apache.commons.altcodec;

public class DecoderException extends Exception {

    public DecoderException(String message, Throwable cause) {
        super(message, cause);
    }
}
