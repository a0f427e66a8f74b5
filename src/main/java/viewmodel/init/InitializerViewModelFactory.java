/*
 * Creates a ViewModel by looking up the initializer registered for exactly the requested class and
 * calling it with the creation extras. The loop does not stop at the first match, so when several
 * initializers share a class the last one decides the result. A missing match, or an initializer
 * whose result is not a ViewModel, ends in an IllegalArgumentException.
 */
package viewmodel.init;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.internal.Intrinsics;

public final class InitializerViewModelFactory implements ViewModelProvider.Factory 
{
    private final ViewModelInitializer[] initializers;

    public InitializerViewModelFactory(ViewModelInitializer... initializers) 
    {
        Intrinsics.checkNotNullParameter(initializers, "initializers");
        this.initializers = initializers;
    }

    @Override
    public ViewModel create(Class clazz) 
    {
        // The one-argument form defers to the interface's default implementation instead of the
        // initializer list.
        return (ViewModel) ViewModelProvider.Factory.super.create(clazz);
    }

    @Override
    public ViewModel create(Class modelClass, CreationExtras extras) 
    {
        ViewModel vm = null;
        Intrinsics.checkNotNullParameter(modelClass, "modelClass");
        Intrinsics.checkNotNullParameter(extras, "extras");

        for(ViewModelInitializer initializer : initializers)
        {
            // Only exact class equality matches; a subclass or superclass of modelClass is not
            // found.
            if(Intrinsics.areEqual(initializer.getClazz(), modelClass))
            {
                Object obj = initializer.getInitializer().invoke(extras);
                // A result that is not a ViewModel becomes null and also replaces any earlier
                // match's result.
                vm = (ViewModel) (obj instanceof ViewModel ? (ViewModel) obj : null);   
            }
        }

        if(vm != null)
        {
            return vm;
        }

        throw new IllegalArgumentException("No initializer set for given class " + modelClass.getName());
    }
}
