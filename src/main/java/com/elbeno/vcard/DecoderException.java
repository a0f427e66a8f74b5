package com.elbeno.vcard;

/**
 * Thrown when a Decoder has encountered a failure condition during a decode.
 */
public class DecoderException
    extends Exception
{

    /**
     * Creates a new instance of DecoderException.
     *
     * @param pMessage a useful message relating to the decoder failure.
     */
    public DecoderException(String pMessage)
    {
        // Keeps only the message; no cause is attached.
        super(pMessage);
    }
}
