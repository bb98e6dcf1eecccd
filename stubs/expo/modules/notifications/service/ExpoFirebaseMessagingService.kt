/*
 * Stand-in for expo-notifications' ExpoFirebaseMessagingService, the base messaging service. Expo
 * hands each message on to the JavaScript side's listeners; here none run, so the messages wait in
 * a list.
 */
package expo.modules.notifications.service

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

open class ExpoFirebaseMessagingService : FirebaseMessagingService() {
  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    messages.add(remoteMessage)
  }

  companion object {
    val messages = mutableListOf<RemoteMessage>()
  }
}
