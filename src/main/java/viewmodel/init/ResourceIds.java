/*
 * Holds a single static integer id in a public, non-final field.
 */
package viewmodel.init;

public abstract class ResourceIds 
{
    public static int viewModelTagId = 2131362324;
}
