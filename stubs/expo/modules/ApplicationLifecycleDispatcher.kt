/*
 * Stand-in for Expo's ApplicationLifecycleDispatcher. No Expo package here listens to the
 * application's lifecycle, so it only keeps the last application created and configuration given.
 */
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  var application: Application? = null
    private set
  var configuration: Configuration? = null
    private set

  fun onApplicationCreate(application: Application) {
    this.application = application
  }

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    configuration = newConfig
  }
}
