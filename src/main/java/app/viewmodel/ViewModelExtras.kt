/*
 * Holds a mutable copy of extras. Either constructor fills map once, then get and set read and
 * write entries by typed ExtrasKey.
 */
package app.viewmodel

public class ViewModelExtras :
        Extras {
        public constructor(

			) {
            map.putAll(ExtrasDefaults.Empty.map)
}

        public constructor(
            initialExtras: Extras,

			) {
            map.putAll(initialExtras.map)
}

        public operator fun <T : Any> get(key: ExtrasKey<T>): T? {
            return map[key] as T?
        }

        public operator fun <T : Any> set(key: ExtrasKey<T>, value: T?) {
            map.set(key, value)
        }
}
