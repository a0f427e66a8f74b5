/*
 * Converts image data into PNG or JPEG bytes, or into Base64 text of PNG bytes. The input can be
 * encoded image bytes, a Bitmap or a Drawable, and every compression is done at quality 100. The
 * Drawable entry points accept only BitmapDrawable and pass it to helpers that take its Bitmap and
 * compress it into an in-memory stream. Each method returns null when there is no input, when the
 * bytes cannot be decoded, or when the drawable has no bitmap. The class keeps no state apart from
 * the logging tag.
 */
package app.transfer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import app.logging.Logger;

import java.io.ByteArrayOutputStream;

public class ImageEncoder
{
    /**
     * Tag passed to Logger by the logging helpers at the end of the class.
     */
    private static final String TAG = "CMDUtilsImage";

    /**
     * Decodes the bytes in any format BitmapFactory can read, then re-encodes them as PNG. For
     * example, JPEG bytes come back as Base64 of a PNG holding the same pixels. Returns null for
     * null or undecodable data.
     */
    public static String encode(
                    byte[]  aData)
    {
        String                  base64String = null;
        Bitmap                  bitmap;
        int                     length;

        if ( aData != null)
        {
            length = aData.length;
            // decodeByteArray returns null for bytes it cannot decode, so base64String stays null
            // in that case.
            bitmap = BitmapFactory.decodeByteArray(aData, 0, length);

            if (bitmap != null)
            {
                ByteArrayOutputStream   byteArrayOutStream;
                byte[]                  byteArray;

                byteArrayOutStream = new ByteArrayOutputStream();

                // PNG is lossless, so Android ignores the quality value of 100 for this format.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutStream);
                byteArray = byteArrayOutStream.toByteArray();

                // NO_WRAP leaves out line breaks, so the result is a single line of Base64 text.
                base64String = Base64.encodeToString(byteArray, Base64.NO_WRAP);
            }
        }

        return(base64String);
    }

    /**
     * Gives the same output as encode, but takes the bitmap straight from the drawable instead of
     * decoding bytes.
     */
    public static String convertDrawableToPngBase64String(
                    BitmapDrawable  aDrawable)
    {
        String                  base64String = null;
        Bitmap                  bitmap;

        if ( aDrawable != null)
        {
            bitmap = aDrawable.getBitmap();

            if (bitmap != null)
            {
                ByteArrayOutputStream   byteArrayOutStream;
                byte[]                  byteArray;

                byteArrayOutStream = new ByteArrayOutputStream();

                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutStream);
                byteArray = byteArrayOutStream.toByteArray();

                base64String = Base64.encodeToString(byteArray, Base64.NO_WRAP);
            }
        }

        return(base64String);
    }

    /**
     * Gives the PNG bytes themselves, without Base64 encoding; returns null for a null drawable or
     * a drawable with no bitmap.
     */
    public static byte[] convertBitmapDrawableToPng(
                    BitmapDrawable  aDrawable)
    {
        byte[]        pngData = null;
        Bitmap        bitmap;

        if ( aDrawable != null)
        {
            bitmap = aDrawable.getBitmap();

            if (bitmap != null)
            {
                ByteArrayOutputStream   byteArrayOutStream;

                byteArrayOutStream = new ByteArrayOutputStream();

                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutStream);
                pngData = byteArrayOutStream.toByteArray();
            }
        }

        return(pngData);
    }

    /**
     * Compresses the bitmap as given; a null bitmap gives null.
     */
    public static byte[] convertBitmapToPng(
                    Bitmap  aBitmap)
    {
        ByteArrayOutputStream byteArrayOutStream;
        byte[]                pngData;

        if (aBitmap == null)
        {
            pngData = null;
        }
        else
        {
            byteArrayOutStream = new ByteArrayOutputStream();

            aBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutStream);
            pngData = byteArrayOutStream.toByteArray();
        }

        return(pngData);
    }

    /**
     * Works as a type gate in front of convertBitmapDrawableToPng and logs each stage of the
     * conversion.
     */
    public static byte[] convertDrawableToPng(
                    Drawable  aDrawable )
    {
        BitmapDrawable  bitmapDrawable;
        byte[]          pngData = null;

        // Only BitmapDrawable is converted; other drawables give null
        if ( aDrawable instanceof BitmapDrawable )
        {
            logit("convertDrawableToPng, Getting Bitmap");
            bitmapDrawable = (BitmapDrawable)aDrawable;

            logit("convertDrawableToPng, Converting Bitmap");
            pngData = convertBitmapDrawableToPng(bitmapDrawable);
            logit("convertDrawableToPng, Done");
        }

        return(pngData);
    }

    /**
     * JPEG is lossy even at quality 100, so the output differs from the source pixels;
     * transparency is not kept. This is reached only through convertDrawableToJpeg.
     */
    private static byte[] convertBitmapDrawableToJpeg(
                    BitmapDrawable  aDrawable )
    {
        byte[]        jpegData = null;
        Bitmap        bitmap;

        if ( aDrawable != null)
        {
            bitmap = aDrawable.getBitmap();

            if (bitmap != null)
            {
                ByteArrayOutputStream   byteArrayOutStream;

                byteArrayOutStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutStream);
                jpegData = byteArrayOutStream.toByteArray();
            }
        }

        return(jpegData);
    }

    /**
     * A public JPEG counterpart of convertDrawableToPng, without the stage logging.
     */
    public static byte[] convertDrawableToJpeg(
                    Drawable  aDrawable )
    {
        BitmapDrawable  bitmapDrawable;
        byte[]          jpegData = null;

        // Only BitmapDrawable is converted; other drawables give null
        if ( aDrawable instanceof BitmapDrawable )
        {
            bitmapDrawable = (BitmapDrawable)aDrawable;
            jpegData = convertBitmapDrawableToJpeg(bitmapDrawable);
        }

        return(jpegData);
    }

    /**
     * Forward text to Logger at the matching level, always under TAG.
     */
    private static void traceit(String aText) {Logger.trace(TAG, aText);}
    private static void logit(String aText) {Logger.log(TAG, aText);}
    private static void warnit(String aText) {Logger.warn(TAG, aText);}
    private static void errorit(String aText) {Logger.error(TAG, aText);}
}
