/*
 * Extends CreationExtras with a map that can be filled: the constructor copies entries from
 * another CreationExtras, put2 adds or replaces entries, and get reads from the same map.
 */
package viewmodel.init;

import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MutableCreationExtras extends CreationExtras 
{
    /**
     * When bit 1 of mask is set, Empty.INSTANCE stands in for initialExtras; the no-argument
     * constructor relies on this to start empty.
     */
    public /* synthetic */ MutableCreationExtras(CreationExtras initialExtras, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? CreationExtras.Empty.INSTANCE : initialExtras);
    }

    public MutableCreationExtras(CreationExtras initialExtras) {
        Intrinsics.checkNotNullParameter(initialExtras, "initialExtras");
        // Entries are copied into this object's map, so later put2 calls touch only this map.
        getMap$lifecycle_viewmodel_release().putAll(initialExtras.getMap$lifecycle_viewmodel_release());
    }

    public MutableCreationExtras() {
        this(null, 1, null);
    }

    public final void put2(CreationExtras.Key key, Object obj) 
    {
        Intrinsics.checkNotNullParameter(key, "key");
        // A key that is already present gets its value replaced.
        getMap$lifecycle_viewmodel_release().put(key, obj);
    }

    // A key that was never put gives null.
    @Override
    public <T> T get(CreationExtras.Key<T> key)
    {
        Intrinsics.checkNotNullParameter(key, "key");
        return (T) getMap$lifecycle_viewmodel_release().get(key);
    }
}
