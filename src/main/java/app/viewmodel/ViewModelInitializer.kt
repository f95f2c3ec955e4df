package app.viewmodel

/**
 * Builds a ViewModel of clazz from the extras a factory receives.
 */
class ViewModelInitializer<T>(
    @JvmField val clazz: Class<T>,
    @JvmField val initializer: (Extras) -> T,
)
