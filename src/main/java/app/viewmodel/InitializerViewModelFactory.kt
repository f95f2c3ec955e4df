package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class InitializerViewModelFactory(
    vararg val initializers: ViewModelInitializer<*>
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = h(modelClass, ViewModelExtras()) as T

    fun h(modelClass: Class<*>, extras: ViewModelExtras): ViewModel {
        var viewModel: ViewModel? = null

        // No early exit, so the last initializer for the class wins. A result that is not ViewModel sets
        // null.
        initializers.forEach { initializer ->
            if (initializer.clazz == modelClass) {
                viewModel = (initializer.initializer(extras) as? ViewModel)
            }
        }

        return viewModel ?: throw IllegalArgumentException(
            "No initializer set for given class ${modelClass.name}"
        )
    }
}
