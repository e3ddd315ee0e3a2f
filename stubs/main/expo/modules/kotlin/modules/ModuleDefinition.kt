/* Stand-in for Expo's module definition DSL: the module's name and its async functions. */
package expo.modules.kotlin.modules

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
    var name = ""
    val asyncFunctions = HashMap<String, (List<Any?>) -> Any?>()

    init {
        block()
    }

    fun Name(name: String) {
        this.name = name
    }

    @Suppress("UNCHECKED_CAST")
    fun <P0, P1, R> AsyncFunction(name: String, body: (P0, P1) -> R) {
        asyncFunctions[name] = { args -> body(args[0] as P0, args[1] as P1) }
    }
}
