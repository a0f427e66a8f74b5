/*
 * Collects class and initializer pairs in registration order and turns them into an
 * InitializerViewModelFactory. Because that factory lets the last match win, a class registered
 * twice ends up using its later initializer. build copies the list, so initializers added
 * afterwards do not reach a factory already built.
 */
package viewmodel.init;

import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ViewModelFactoryBuilder 
{
    private final List initializerList = new ArrayList();

    public final void addInitializer(KClass clazz, Function1 initializer) 
    {
        Intrinsics.checkNotNullParameter(clazz, "clazz");
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        // The Kotlin class is turned into a Java Class because the factory compares it against the
        // Java Class it is asked to create.
        initializerList.add(new ViewModelInitializer(JvmClassMappingKt.getJavaClass(clazz), initializer));
    }

    public final ViewModelProvider.Factory build() 
    {
        ViewModelInitializer[] array = (ViewModelInitializer[]) initializerList.toArray(new ViewModelInitializer[0]);
        // The copied array is passed as the factory's varargs array.
        return new InitializerViewModelFactory((ViewModelInitializer[]) Arrays.copyOf(array, array.length));
    }
}
