package com.elbeno.vcard;

/**
 * Provides the highest level abstraction for decoding data.  We want this to be a general purpose interface that is talored to decode
 * anything (String, byte[], byte[][], etc).  In the constructor it should be determined the type of objeect it will be decoding and how
 * it should go about decoding it.
 */
public interface Decoder
{

    /**
     * Decodes an "encoded" Object and returns a "decoded" Object.
     * Note that the implementation of this interface will try to cast the
     * Object parameter to the specific type expected by a particular Decoder
     * implementation.  If a cast exception occurs this decode method will
     * throw a DecoderException.
     *
     * @param pObj the object to be decoded.
     * @return the decoded object
     * @throws DecoderException A decoder exception is thrown if a Decoder encounters a failure condition during a decode.
     */
    public abstract Object decode(Object pObj)
        throws DecoderException;
}
