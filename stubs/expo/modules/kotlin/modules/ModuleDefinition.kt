/*
 * Stand-in for Expo's module definition DSL: Name and AsyncFunction with the argument counts the
 * app uses. Arguments reach the body as JavaScript sends them, unconverted.
 */
package expo.modules.kotlin.modules

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
    private set
  val functions = HashMap<String, (List<Any?>) -> Any?>()

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  fun <P0> AsyncFunction(name: String, body: (P0) -> Any?) {
    functions[name] = { args -> body(args[0] as P0) }
  }

  fun <P0, P1> AsyncFunction(name: String, body: (P0, P1) -> Any?) {
    functions[name] = { args -> body(args[0] as P0, args[1] as P1) }
  }

  fun <P0, P1, P2, P3, P4, P5, P6> AsyncFunction(name: String, body: (P0, P1, P2, P3, P4, P5, P6) -> Any?) {
    functions[name] = { args -> body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3, args[4] as P4, args[5] as P5, args[6] as P6) }
  }
}
