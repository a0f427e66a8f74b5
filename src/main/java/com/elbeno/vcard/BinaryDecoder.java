package com.elbeno.vcard;

/**
 * Defines a common decoding methods for byte array decoders.
 */
public interface BinaryDecoder
    extends Decoder
{

    /**
     * Decodes a byte array and returns the results as a byte array.
     * @param pArray A bye array that will be decoded
     * @return A byte array containing the decoded data
     * @throws DecoderException A decoder exception is thrown if a Decoder encounters a failure condition during a decode.
     */
    public byte[] decode(byte[] pArray)
        throws DecoderException;
}
