/*
 * Screens incoming push messages before the Expo messaging service handles them. Cancellation
 * messages go to CancellationAlert and skip the base handling. Any other message may be an
 * offer-overlay wake: it fills missing fields from the JSON in body, logs the wake and its outcome
 * to the overlay preferences, and opens OfferWindow only if every check passes.
 */
package com.jaldezo.motorista

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.provider.Settings

import com.google.firebase.messaging.RemoteMessage

import expo.modules.diriveoverlay.CancellationAlert
import expo.modules.diriveoverlay.OfferWindow
import expo.modules.notifications.service.ExpoFirebaseMessagingService

import java.time.Instant
import java.util.UUID

import org.json.JSONObject

class JaldezoOfferFirebaseService : ExpoFirebaseMessagingService() {
  /**
   * Lower importance values mean more visible processes, so this is true only when the app's
   * process is at foreground importance or above.
   */
  private fun uiForeground(): Boolean {
    val process = ActivityManager.RunningAppProcessInfo()
    ActivityManager.getMyMemoryState(process)
    return process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
  }

  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    val data = remoteMessage.data
    val cancelRideId = nativeCancellationRide(data)
    // Returning here means the base service never sees cancellation messages, even ones that
    // receive then rejects.
    if (cancelRideId != null) {
      CancellationAlert.receive(applicationContext, cancelRideId, uiForeground())
      return
    }
    try {
      val nested = try {
        JSONObject(data["body"] ?: "{}")
      } catch (e: Exception) {
        JSONObject()
      }
      val source = HashMap(data)
      // Top-level data keys win, and a field is copied from the body JSON only when the top level
      // lacks it.
      listOf("kind", "rideId", "offerExpiresAt").forEach { field ->
        if (!source.containsKey(field) && nested.has(field)) {
          source[field] = nested.optString(field)
        }
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && source["kind"] == "driver_offer_overlay") {
        val prefs = applicationContext.getSharedPreferences("jaldezo_driver_offer_overlay_v1", Context.MODE_PRIVATE)
        prefs.edit().putString("lastWakeKind", "FCM_NATIVE").putLong("lastWakeAt", System.currentTimeMillis()).apply()
        val rideId = source["rideId"]
        val rideValid = try {
          // The round trip must give back the same text, so leniently parsed ids that are not in
          // canonical form fail; only letter case may differ.
          rideId != null && UUID.fromString(rideId).toString().equals(rideId, ignoreCase = true)
        } catch (e: Exception) {
          false
        }
        val expiresAt = try {
          Instant.parse(source["offerExpiresAt"]).toEpochMilli()
        } catch (e: Exception) {
          0L
        }
        val ttl = expiresAt - System.currentTimeMillis()
        // The offer must expire between 1 ms and 35 s from now. An expiry 20 s ahead gives a ttl
        // of 20000 and passes, while one already past, 40 s ahead or unparsable (expiresAt 0)
        // fails. lastResult records only the first check that fails, in this order.
        if (!rideValid || ttl !in 1..35_000) {
          prefs.edit().putString("lastResult", "FCM_EXPIRED_OR_INVALID").apply()
        } else if (uiForeground()) {
          prefs.edit().putString("lastResult", "FCM_FOREGROUND_APP").apply()
        } else if (!Settings.canDrawOverlays(applicationContext)) {
          prefs.edit().putString("lastResult", "FCM_OVERLAY_PERMISSION_MISSING").apply()
        } else if (!prefs.getBoolean("enabled", Settings.canDrawOverlays(applicationContext))) {
          prefs.edit().putString("lastResult", "FCM_OVERLAY_DISABLED").apply()
        } else {
          OfferWindow.show(
            applicationContext,
            rideId!!,
            expiresAt,
            "",
            "",
            "",
            "",
            "",
            false,
            true,
          )
        }
      }
    } catch (e: Exception) {
    } finally {
      // Runs even when parsing or the overlay throws, so every non-cancellation message reaches
      // the base service.
      super.onMessageReceived(remoteMessage)
    }
  }

  companion object {
    @JvmStatic
    fun nativeCancellationRide(raw: Map<String, String>): String? {
      val nested = try {
        JSONObject(raw["body"] ?: "{}")
      } catch (e: Exception) {
        JSONObject()
      }
      val kind = raw["kind"] ?: nested.optString("kind")
      if (kind != "driver_cancellation_native") return null
      return raw["rideId"] ?: nested.optString("rideId")
    }
  }
}
