/*
 * Hands callers the Android Context from EMUtility.Context(), without storing it.
 */
package com.elbeno.copymydata.httpserver;

import android.content.Context;

import com.elbeno.copymydata.core.EMUtility;

public class ApplicationSingleton 
{
    public static Context getContext()
    {
       return EMUtility.Context();
    }
}
