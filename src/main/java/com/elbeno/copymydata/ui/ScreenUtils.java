/*
 * Static display helpers: conversion between pixels and dp via the display density, a pixel-width
 * test for small screens, and a metrics dump written through Logger.
 */
package com.elbeno.copymydata.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import app.logging.Logger;

public class ScreenUtils 
{
    private final static String TAG = "ScreenUtils";
    private static final int SMALL_SCREEN_LIMIT = 480;
    /**
     * This method converts dp(density pixels) to calculated pixel.
     * @param dp
     * @param context
     * @return
     */
    public static float convertDpToPixel(float dp, Context context)
    {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // dp times density: 30 dp at density 2.0 gives 60 px.
        float px = dp * (metrics.density);
        return px;
    }

    /**
     * This method converts device specific pixels to density independent pixels.
     * @param px
     * @param context
     * @return
     */
    public static float convertPixelsToDp(float px,Context context)
    {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of convertDpToPixel: 120 px at density 2.0 gives 60 dp.
        float dp = px / (metrics.density);
        return dp;
    }
    
    /**
     * Logs raw size, density values and both conversion factors, ending with the small-screen
     * test.
     */
    public static void dumpScreenInfo(Context context)
    {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        logit("Width = " + metrics.widthPixels +
              ", Height = " + metrics.heightPixels);
        logit("Screen Dpi = " + metrics.densityDpi);
        logit("Screen Scaling Factor = " + metrics.density);
        logit("Real X Dpi = " + metrics.xdpi);
        logit("Real Y Dpi = " + metrics.ydpi);
        // At density 2.5 these log 1 px = 0.4 dp and 1 dp = 2.5 px.
        float p1 = convertPixelsToDp(1, context);
        float d1 = convertDpToPixel(1, context);
        logit("1 Pixel = " + p1 + "dp");
        logit("1 dp = " + d1 + "px");
        logit("Is Small Screen? " + isSmallScreen(context));
        
    }
    
    public static boolean isSmallScreen(Context context)
    {
        boolean result = false;    
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        
        // Compares raw pixel width, not dp, with the inclusive 480 limit: 480 px wide counts as
        // small, 720 px does not.
        if (metrics.widthPixels<=SMALL_SCREEN_LIMIT)
        {
            result = true;
        }
        return result;
    }
    
    private int determineMaxTextSize(String str, float maxWidth)
    {
        int size = 0;
        Paint paint = new Paint();
    
        // Grows the size one unit at a time from 1 and returns the first size whose measured width
        // is not below maxWidth.
        do
        {
            size++;
            paint.setTextSize(size);
        }
        while(paint.measureText(str)<maxWidth);
    
        return size;
    }    
    
	/*
	 * Logging
	 */
	private static void traceit(String aText)
    {
        Logger.trace(TAG,aText);
    }   
    
    private static void logit(String aText)
    {
        Logger.log(TAG,aText);
    }
    
    private static void warnit(String aText)
    {
        Logger.warn(TAG,aText);
    }
    
    private static void errorit(String aText)
    {
        Logger.error(TAG,aText);
    }

	
}
