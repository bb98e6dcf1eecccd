/*
 * Calls the overlay module's functions by name through the application's React host, with
 * arguments as JavaScript sends them, so times are Double epoch milliseconds. Tests cover status,
 * wake records, the permission settings screen, enabling, showing an offer with its countdown and
 * ringing, alert modes, refusals, the open and stay buttons, the pending ride, the delayed test
 * overlay, dismiss, cancellation tracking, and the fallbacks once the React context is torn down.
 * Time moves only through idle(ms) on the main looper, and expiries come from
 * ShadowSystem.currentTimeMillis, so countdowns and expiries line up with that clock. setUp clears
 * the screen and grants the permission before each test.
 */
package expo.modules.diriveoverlay

import android.content.Intent
import android.net.Uri
import android.provider.Settings

import com.jaldezo.motorista.MainActivity
import com.jaldezo.motorista.MainApplication

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystem

import expo.modules.diriveoverlay.Screen.find
import expo.modules.diriveoverlay.Screen.idle
import expo.modules.diriveoverlay.Screen.texts
import expo.modules.diriveoverlay.Screen.windows

/** Calls the module as the JavaScript side does, through the React host that MainApplication builds. */
@RunWith(RobolectricTestRunner::class)
class JaldezoOfferOverlayModuleTest {
  private val app get() = RuntimeEnvironment.getApplication() as MainApplication
  private val ride = "3f2a1c4e-5b6d-4e7f-8a9b-0c1d2e3f4a5b"
  private val next = "9b8a7c6d-5e4f-4a3b-8c2d-1e0f9a8b7c6d"

  /**
   * The module is found by the name its definition gives; an unknown module or function name
   * throws from getValue.
   */
  private fun call(function: String, vararg args: Any?) = app.reactHost.callAsync("JaldezoOfferOverlay", function, *args)
  private fun status() = call("status") as Map<*, *>
  /**
   * A Double, as JavaScript numbers arrive; unlike the push path, expiry here is epoch
   * milliseconds, not an ISO string.
   */
  private fun inSeconds(seconds: Int) = (ShadowSystem.currentTimeMillis() + seconds * 1000L).toDouble()
  /**
   * The seven arguments in the order the module's present function takes them; the offer texts
   * below come from these.
   */
  private fun present(id: String = ride, expiresAt: Double = inSeconds(20)) =
    call("present", id, expiresAt, "Maria", "Rua A, 10", "Rua B, 20", "R$ 18,50", "PIX")

  @Before
  fun setUp() {
    Screen.reset()
    ShadowSettings.setCanDrawOverlays(true)
  }

  @Test
  fun statusReportsEveryKeyAsOtherCallsChangeThem() {
    ShadowSettings.setCanDrawOverlays(false)
    // Fresh defaults: without the permission enabled reads false, and the timestamps start at 0.
    assertEquals(
      mapOf("available" to true, "granted" to false, "enabled" to false, "showing" to false, "lastShowAttemptAt" to 0L,
        "lastShowAt" to 0L, "lastResult" to "NOT_TESTED", "lastWakeKind" to "NONE", "lastWakeAt" to 0L),
      status())
    ShadowSettings.setCanDrawOverlays(true)
    val before = ShadowSystem.currentTimeMillis()
    call("recordWake", "PUSH")
    present()
    idle()
    val status = status()
    // Timestamps vary from run to run, so they are removed here and checked as a range below.
    assertEquals(
      mapOf("available" to true, "granted" to true, "enabled" to true, "showing" to true, "lastResult" to "RIDE_SHOWN", "lastWakeKind" to "PUSH"),
      status - listOf("lastShowAttemptAt", "lastShowAt", "lastWakeAt"))
    for (key in listOf("lastShowAttemptAt", "lastShowAt", "lastWakeAt")) {
      // Each must fall between the start of the calls and now, so each was written during this
      // test.
      assertTrue(key, status[key] as Long in before..ShadowSystem.currentTimeMillis())
    }
  }

  @Test
  fun recordWakeStoresOnlyTheListedKinds() {
    // The call returns whether the kind was stored: FETCH_EMPTY is, FCM_NATIVE is not, though the
    // push service writes FCM_NATIVE to the same preferences itself.
    assertEquals(true, call("recordWake", "FETCH_EMPTY"))
    val at = ShadowSystem.currentTimeMillis()
    // Moves the clock 1 s, so a wrongly stored second wake would show a later lastWakeAt.
    idle(1000)
    assertEquals(false, call("recordWake", "FCM_NATIVE"))
    assertEquals("FETCH_EMPTY", status()["lastWakeKind"])
    assertEquals(at, status()["lastWakeAt"])
  }

  @Test
  fun openPermissionSettingsOpensTheOverlayScreenForThisPackage() {
    assertEquals(true, call("openPermissionSettings"))
    val started = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.action)
    // The settings screen opens for this package only, through a package: URI.
    assertEquals(Uri.parse("package:com.jaldezo.motorista"), started.data)
  }

  @Test
  fun setEnabledNeedsThePermissionAndTurningOffClosesTheWindow() {
    present()
    idle()
    // The result is the enabled state afterwards: false after turning off, true after turning on,
    // and false again when the permission is missing.
    assertEquals(false, call("setEnabled", false))
    idle()
    assertTrue(windows().isEmpty())
    assertEquals(false, status()["enabled"])
    assertEquals(true, call("setEnabled", true))
    assertEquals(true, status()["enabled"])
    ShadowSettings.setCanDrawOverlays(false)
    assertEquals(false, call("setEnabled", true))
    ShadowSettings.setCanDrawOverlays(true)
    // The failed attempt left the stored state off.
    assertEquals(false, status()["enabled"])
  }

  @Test
  fun presentShowsTheOfferWithCountdownRingsOnceAndClosesAtExpiry() {
    val expiresAt = inSeconds(20)
    assertEquals(true, present(expiresAt = expiresAt))
    idle()
    // Texts in depth-first view order; the countdown starts at the full 20 s.
    assertEquals(
      listOf("DIRIVÊ  MOTORISTA", "NOVA SOLICITAÇÃO DE CORRIDA", "NOVA CORRIDA · 20 s restantes", "VALOR FIXO DA CORRIDA", "R$ 18,50",
        "PAGAMENTO: PIX", "Maria", "A  EMBARQUE", "Rua A, 10", "B  DESTINO", "Rua B, 20", "ABRIR CORRIDA NO DIRIVÊ",
        "Continuar neste aplicativo"),
      texts())
    assertTrue(Screen.vibrated())
    // Playing needs the media info that Screen.reset registers for the ringtone.
    assertTrue(Screen.sounds.single().isReallyPlaying)
    // After 5.5 s, 14.5 s remain and the label reads 15, so partial seconds round up.
    idle(5_500)
    assertEquals("NOVA CORRIDA · 15 s restantes", texts()[2])
    // Presenting the same offer again returns true but adds neither a second player nor a second
    // window.
    assertEquals(true, present(expiresAt = expiresAt))
    idle()
    assertEquals(1, Screen.sounds.size)
    assertEquals(1, windows().size)
    // 5.5 s plus 15 s is past the 20 s expiry, so the window has closed by itself.
    idle(15_000)
    assertTrue(windows().isEmpty())
    assertEquals(false, status()["showing"])
  }

  @Test
  fun vibrateOnlyModeRingsWithoutSound() {
    // "silent" is not an accepted mode, so the call returns false and the mode stays as it was.
    assertEquals(false, call("setAlertMode", "silent"))
    assertEquals(true, call("setAlertMode", "vibrate_only"))
    present()
    idle()
    assertTrue(Screen.vibrated())
    assertTrue(Screen.sounds.isEmpty())
    assertEquals(true, call("setAlertMode", "sound_vibrate"))
    // A second ride id after switching back: exactly one player is created, so sound is on again.
    present(next)
    idle()
    assertEquals(1, Screen.sounds.size)
  }

  @Test
  fun presentRefusesBadOffersAndAClosedOverlay() {
    // One character short of a full id, then a malformed one; both are refused.
    assertEquals(false, present(id = "3f2a1c4e-5b6d-4e7f-8a9b-0c1d2e3f4a5"))
    assertEquals(false, present(id = "1-2-3-4-5"))
    assertEquals(false, present(expiresAt = Double.NaN))
    // Too far ahead and already expired; their return values are not checked, only that no window
    // appears below.
    present(expiresAt = inSeconds(36))
    present(expiresAt = inSeconds(-1))
    ShadowSettings.setCanDrawOverlays(false)
    assertEquals(false, present())
    ShadowSettings.setCanDrawOverlays(true)
    call("setEnabled", false)
    assertEquals(false, present())
    idle()
    assertTrue(windows().isEmpty())
    // Refused offers leave lastResult untouched.
    assertEquals("NOT_TESTED", status()["lastResult"])
  }

  @Test
  fun openButtonStoresThePendingRideOnceAndOpensTheApp() {
    val expiresAt = inSeconds(20)
    present(expiresAt = expiresAt)
    idle()
    // The open button closes the window and starts MainActivity.
    find("ABRIR CORRIDA NO DIRIVÊ")!!.performClick()
    assertTrue(windows().isEmpty())
    val started = shadowOf(app).nextStartedActivity
    assertEquals(MainActivity::class.java.name, started.component!!.className)
    // NEW_TASK is required when an activity is started from a context that is not an activity.
    assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    // The pending ride holds the id and the same Double expiry, and can be consumed once: the
    // second call returns null.
    assertEquals(mapOf("rideId" to ride, "offerExpiresAt" to expiresAt), call("consumePending"))
    assertNull(call("consumePending"))
    // Presenting the same offer after it was opened shows nothing again.
    present(expiresAt = expiresAt)
    idle()
    assertTrue(windows().isEmpty())
  }

  @Test
  fun stayButtonOnlyClosesAndTheAttemptStaysDismissed() {
    val expiresAt = inSeconds(20)
    present(expiresAt = expiresAt)
    idle()
    find("Continuar neste aplicativo")!!.performClick()
    assertTrue(windows().isEmpty())
    // The stay button starts no activity and leaves no pending ride.
    assertNull(shadowOf(app).nextStartedActivity)
    assertNull(call("consumePending"))
    present(expiresAt = expiresAt)
    idle()
    assertTrue(windows().isEmpty())
  }

  @Test
  fun consumePendingDropsAnExpiredRide() {
    present(expiresAt = inSeconds(10))
    idle()
    find("ABRIR CORRIDA NO DIRIVÊ")!!.performClick()
    // 11 s exceeds the 10 s expiry, so the stored ride is dropped instead of returned.
    idle(11_000)
    assertNull(call("consumePending"))
  }

  @Test
  fun testOverlayShowsADemonstrationThreeSecondsLaterWithoutAlert() {
    assertEquals(true, call("testOverlay"))
    // Nothing at 2.9 s; the demonstration appears once 3.0 s have passed.
    idle(2_900)
    assertTrue(windows().isEmpty())
    idle(100)
    assertTrue("TESTE DE SOBREPOSIÇÃO — SEM CORRIDA REAL" in texts())
    // The test window neither vibrates nor plays sound.
    assertFalse(Screen.vibrated())
    assertTrue(Screen.sounds.isEmpty())
    assertEquals("TEST_SHOWN", status()["lastResult"])
    find("FECHAR TESTE")!!.performClick()
    assertTrue(windows().isEmpty())
    assertNull(shadowOf(app).nextStartedActivity)
    // Disabled, or without the permission, testOverlay returns false.
    call("setEnabled", false)
    assertEquals(false, call("testOverlay"))
    ShadowSettings.setCanDrawOverlays(false)
    assertEquals(false, call("testOverlay"))
  }

  @Test
  fun dismissClosesTheWindow() {
    present()
    idle()
    assertEquals(true, call("dismiss"))
    idle()
    assertTrue(windows().isEmpty())
  }

  @Test
  fun cancellationTrackingReportsAndAcknowledges() {
    assertEquals(true, call("trackActiveRide", ride, next))
    assertEquals(mapOf("ready" to true, "pendingRideId" to null, "trackedRideId" to ride, "trackedNextRideId" to next), call("cancellationStatus"))
    // receive is called directly, as the push service would; it returns true for the tracked
    // active ride.
    assertTrue(CancellationAlert.receive(app, ride, false))
    idle()
    assertEquals(ride, (call("cancellationStatus") as Map<*, *>)["pendingRideId"])
    assertEquals(1, windows().size)
    assertEquals(true, call("acknowledgeCancellation"))
    idle()
    // Acknowledging clears the pending id and closes the alert window.
    assertNull((call("cancellationStatus") as Map<*, *>)["pendingRideId"])
    assertTrue(windows().isEmpty())
  }

  @Test
  fun withoutAReactContextEveryFunctionFallsBack() {
    // From here the modules' reactContext is null.
    app.reactHost.destroy()
    // Without a context, status reduces to three keys, all false.
    assertEquals(mapOf("available" to false, "granted" to false, "enabled" to false), status())
    assertEquals(mapOf("ready" to false), call("cancellationStatus"))
    assertNull(call("consumePending"))
    for ((function, args) in listOf<Pair<String, List<Any?>>>("recordWake" to listOf("PUSH"), "openPermissionSettings" to listOf(), "setEnabled" to listOf(true),
        "setAlertMode" to listOf("vibrate_only"), "trackActiveRide" to listOf(ride, next), "acknowledgeCancellation" to listOf(),
        "testOverlay" to listOf())) {
      // The assertion message names the function that did not return false.
      assertEquals(function, false, call(function, *args.toTypedArray()))
    }
    assertEquals(false, present())
    // dismiss alone still returns true without a context.
    assertEquals(true, call("dismiss"))
  }
}
