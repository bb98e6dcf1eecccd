/*
 * Stand-in for Expo's Module: a native module, given its AppContext by the React host.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  abstract fun definition(): ModuleDefinition
}
