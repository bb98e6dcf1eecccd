/*
 * Hands FCM data messages to whichever service the manifest registers for MESSAGING_EVENT and
 * checks the two paths it takes: ride offers, which may open the overlay window, and
 * cancellations, which post a notification and may show an alert window. setUp clears the screen
 * and the messages passed on, grants the overlay permission and puts the process in the
 * background; single tests then change one of these at a time. Offer pushes record their outcome
 * in shared preferences and are always passed on to the base Expo service. Cancellation pushes
 * never are. Each receive idles the main looper, so window work posted by the service is done
 * before any assertion.
 */
package com.jaldezo.motorista

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Process

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import expo.modules.diriveoverlay.CancellationAlert
import expo.modules.diriveoverlay.Screen
import expo.modules.diriveoverlay.Screen.texts
import expo.modules.diriveoverlay.Screen.windows
import expo.modules.notifications.service.ExpoFirebaseMessagingService

import java.time.Instant

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystem

/** Hands push messages to the messaging service that the manifest registers, as Android does. */
@RunWith(RobolectricTestRunner::class)
class JaldezoOfferFirebaseServiceTest {
  private val app get() = RuntimeEnvironment.getApplication()
  /**
   * Same preference file the overlay module reads, so a test can switch the overlay off by writing
   * "enabled" directly.
   */
  private val prefs get() = app.getSharedPreferences("jaldezo_driver_offer_overlay_v1", Context.MODE_PRIVATE)
  /**
   * A static list on the base service, hence cleared in setUp; otherwise the counts below would
   * add up across tests.
   */
  private val delivered get() = ExpoFirebaseMessagingService.messages
  private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
  private val ride = "3f2a1c4e-5b6d-4e7f-8a9b-0c1d2e3f4a5b"
  private val next = "9b8a7c6d-5e4f-4a3b-8c2d-1e0f9a8b7c6d"

  @Before
  fun setUp() {
    Screen.reset()
    delivered.clear()
    ShadowSettings.setCanDrawOverlays(true)
    inBackground(true)
  }

  /**
   * The shadow ActivityManager then lists only this process, with cached importance for background
   * and foreground importance otherwise, for any code that reads running processes.
   */
  private fun inBackground(background: Boolean) {
    val process = RunningAppProcessInfo(app.packageName, Process.myPid(), null)
    process.importance = if (background) RunningAppProcessInfo.IMPORTANCE_CACHED else RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
  }

  @Suppress("UNCHECKED_CAST")
  private fun receive(vararg data: Pair<String, String>) {
    // Resolved through the intent filter as Android does; single() fails if the manifest registers
    // no such service or more than one.
    val registered = app.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
    val service = Robolectric.buildService(Class.forName(registered.single().serviceInfo.name) as Class<Service>).create().get()
    (service as FirebaseMessagingService).onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (key, value) -> putString(key, value) } }))
    // Runs work the service posted to the main thread, such as adding a window.
    Screen.idle()
  }

  /**
   * ISO-8601 instant on Robolectric's clock, not the wall clock; inSeconds(20) is 20000 ms after
   * the current shadow time.
   */
  private fun inSeconds(seconds: Int) = Instant.ofEpochMilli(ShadowSystem.currentTimeMillis() + seconds * 1000L).toString()
  private fun offer(expiresAt: String = inSeconds(20), id: String = ride) =
    arrayOf("kind" to "driver_offer_overlay", "rideId" to id, "offerExpiresAt" to expiresAt)

  @Test
  fun offerPushShowsTheGenericOfferWindow() {
    // A well-formed offer expiring in 20 s, in the background with permission: the generic window
    // appears and the message is still passed on once.
    receive(*offer())
    assertEquals("FCM_NATIVE", prefs.getString("lastWakeKind", null))
    assertTrue(prefs.getLong("lastWakeAt", 0) > 0)
    assertTrue("NOVA CORRIDA — TOQUE PARA VER OS DETALHES" in texts())
    assertEquals(1, delivered.size)
  }

  @Test
  fun offerFieldsComeFromTheBodyJsonWhenTheTopLevelLacksThem() {
    // The whole payload is nested as a JSON string under "body", with nothing at the top level.
    receive("body" to JSONObject(mapOf(*offer())).toString())
    assertEquals("RIDE_SHOWN", prefs.getString("lastResult", null))
    // Closes the window from the first offer before the next push.
    Screen.reset()
    // The top-level rideId is malformed while the body's is valid; the expected failure shows a
    // top-level field is used in preference to the body's.
    receive("rideId" to "1-2-3-4-5", "body" to JSONObject(mapOf(*offer(id = next))).toString())
    assertEquals("FCM_EXPIRED_OR_INVALID", prefs.getString("lastResult", null))
    // A body that is not JSON: nothing is asserted but that the message is still passed on, giving
    // 3.
    receive("kind" to "driver_offer_overlay", "body" to "not json")
    assertEquals(3, delivered.size)
  }

  @Test
  fun offerRecordsTheFirstCheckThatFails() {
    // Five offers that each break one rule: a malformed id, a valid id uppercased and one
    // character short, expiry 1 s ago, expiry 36 s ahead while 20 s passes, and an expiry that
    // does not parse.
    for (data in listOf(offer(id = "1-2-3-4-5"), offer(id = ride.uppercase().drop(1)), offer(inSeconds(-1)), offer(inSeconds(36)), offer("soon"))) {
      receive(*data)
      // The assertion message names the id and expiry of the failing case.
      assertEquals(data[1].second + " " + data[2].second, "FCM_EXPIRED_OR_INVALID", prefs.getString("lastResult", null))
    }
    // A valid offer with the app in the foreground is refused for that reason alone.
    inBackground(false)
    receive(*offer())
    assertEquals("FCM_FOREGROUND_APP", prefs.getString("lastResult", null))
    inBackground(true)
    ShadowSettings.setCanDrawOverlays(false)
    receive(*offer())
    assertEquals("FCM_OVERLAY_PERMISSION_MISSING", prefs.getString("lastResult", null))
    ShadowSettings.setCanDrawOverlays(true)
    // Writing "enabled" false into the module's preferences is enough to switch the overlay off
    // for pushes.
    prefs.edit().putBoolean("enabled", false).commit()
    receive(*offer())
    assertEquals("FCM_OVERLAY_DISABLED", prefs.getString("lastResult", null))
    assertTrue(windows().isEmpty())
    // Five invalid offers plus three refused valid ones: all eight are still passed on.
    assertEquals(8, delivered.size)
  }

  @Test
  fun cancellationOfTheActiveRideAlertsOnceWithABanner() {
    // Tracks the active ride and the next one, as the module's trackActiveRide does.
    CancellationAlert.track(app, ride, next)
    receive("kind" to "driver_cancellation_native", "rideId" to ride)
    assertEquals(ride, CancellationAlert.pending(app))
    val notification = notifications.single()
    assertEquals("jaldezo-cancellation-v1", notification.channelId)
    assertEquals(Notification.PRIORITY_HIGH, notification.priority)
    assertEquals("Cancelamento informado pelo passageiro", notification.extras.getCharSequence(Notification.EXTRA_TITLE))
    // In the background the alert window also shows, beside the notification.
    assertTrue(texts().single().startsWith("DIRIVÊ · CANCELAMENTO INFORMADO"))
    // Tapping the alert window starts MainActivity; after idling, the window is gone.
    windows().single().performClick()
    assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    Screen.idle()
    assertTrue(windows().isEmpty())
    // A second push for the same ride adds no notification and no window: the alert happens once.
    receive("kind" to "driver_cancellation_native", "rideId" to ride)
    assertEquals(1, notifications.size)
    assertTrue(windows().isEmpty())
    // Cancellation pushes, unlike offers, are never passed on to the base service.
    assertTrue(delivered.isEmpty())
  }

  @Test
  fun cancellationOfTheNextRideInTheForegroundOnlyNotifies() {
    CancellationAlert.track(app, ride, next)
    inBackground(false)
    // Same nesting under "body" as for offers; in the foreground a next-ride cancellation posts
    // only a notification with its own title.
    receive("body" to JSONObject(mapOf("kind" to "driver_cancellation_native", "rideId" to next)).toString())
    assertEquals("Próxima corrida cancelada", notifications.single().extras.getCharSequence(Notification.EXTRA_TITLE))
    assertTrue(windows().isEmpty())
  }

  @Test
  fun cancellationOfAnUntrackedOrMalformedRideChangesNothing() {
    // With no next ride tracked, only ride counts, so a push for next is ignored like a malformed
    // id.
    CancellationAlert.track(app, ride, null)
    receive("kind" to "driver_cancellation_native", "rideId" to next)
    receive("kind" to "driver_cancellation_native", "rideId" to "1-2-3-4-5")
    assertNull(CancellationAlert.pending(app))
    assertTrue(notifications.isEmpty())
    assertTrue(windows().isEmpty())
    assertTrue(delivered.isEmpty())
  }
}
