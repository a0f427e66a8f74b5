package app.transfer;

/**
 * Any item held in ItemCache must supply an id, which is used as the key in the by-id
 * lookup map.
 */
public interface HasItemId 
{
    public String getItemId();
}
