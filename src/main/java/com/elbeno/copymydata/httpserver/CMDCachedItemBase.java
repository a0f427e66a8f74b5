package com.elbeno.copymydata.httpserver;

/**
 * Any item held in CMDDataCacheSingleton must supply an id, which is used as the key in the by-id
 * lookup map.
 */
public interface CMDCachedItemBase 
{
    public String getItemId();
}
