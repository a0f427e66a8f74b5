package com.elbeno.vcard;

/**
 * Provides the highest level abstraction for encoding data.
 * We want this to be a general purpose interface that is tailored to encode anything (String, byte[], byte[][], etc).
 * In the constructor it should be determined the type of object it will be encoding and how it should go about encoding it.
 */
public interface Encoder
{

    /**
     * Encodes an "Object" and returns the encoded content
     * as an Object. The Objects here may just be byte[]
     * or strings depending on the implementation used.
     *
     * @param pObj An object (byte[], String, etc.) containing the binary data to be encoded.
     * @return the encoded object
     * @throws EncoderException An encoder exception is thrown if an Encoder encounters a failure condition during an encode.
     */
    public abstract Object encode(Object pObj)
        throws EncoderException;
}
