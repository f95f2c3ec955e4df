package app.viewmodel

import androidx.lifecycle.T_2
import androidx.lifecycle.W_2

class InitializerViewModelFactory(
    vararg val initializers: ViewModelInitializer<*>
) : W_2 {

    override fun h(modelClass: Class<*>, extras: ViewModelExtras): T_2 {
        var viewModel: T_2? = null

        // No early exit, so the last initializer for the class wins. A result that is not T_2 sets
        // null.
        initializers.forEach { initializer ->
            if (initializer.clazz == modelClass) {
                viewModel = (initializer.initializer(extras) as? T_2)
            }
        }

        return viewModel ?: throw IllegalArgumentException(
            "No initializer set for given class ${modelClass.name}"
        )
    }
}
