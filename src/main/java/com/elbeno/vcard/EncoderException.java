package com.elbeno.vcard;

/**
 * Thrown when a Encoder has encountered a failure condition during a encode.
 */
public class EncoderException
    extends Exception
{

    /**
     * Creates a new instance of EncoderException.
     *
     * @param pMessage a useful message relating to the encoder failure.
     */
    public EncoderException(String pMessage)
    {
        // Keeps only the message; no cause is attached.
        super(pMessage);
    }
}
