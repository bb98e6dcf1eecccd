/*
 * Stand-in for React Native's ReactHost, with Expo's module registry folded in. No JavaScript engine
 * runs: the host gives each linked Expo module an AppContext whose reactContext is the application's
 * context, and callAsync invokes a module's AsyncFunction by name, as the JavaScript side does
 * (numbers arrive as Double).
 */
package com.facebook.react

import android.content.Context

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module

class ReactHost(context: Context, packages: List<Module>) {
  private val appContext = AppContext(context)
  private val modules = packages.associate { module ->
    module.appContext = appContext
    module.definition().let { it.name to it }
  }

  fun callAsync(module: String, function: String, vararg args: Any?): Any? =
    modules.getValue(module).functions.getValue(function)(args.toList())

  /** Tears the React context down: the modules' reactContext is null from then on. */
  fun destroy() {
    appContext.reactContext = null
  }
}
