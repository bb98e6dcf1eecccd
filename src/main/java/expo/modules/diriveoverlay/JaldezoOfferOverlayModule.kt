/*
 * Names the preference file shared with the offer service and cancellation banner.
 */
package expo.modules.diriveoverlay

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

private const val PREFS = "jaldezo_driver_offer_overlay_v1"

class JaldezoOfferOverlayModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("JaldezoOfferOverlay")

    AsyncFunction("status") {
      val ctx = appContext.reactContext ?: return@AsyncFunction mapOf(
        "available" to false,
        "granted" to false,
        "enabled" to false
      )
      // Every function reads and writes this same preferences file, so renaming it in one place
      // alone would split the stored state.
      val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      // When "enabled" was never written, it follows the current overlay permission.
      mapOf(
        "available" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O),
        "granted" to Settings.canDrawOverlays(ctx),
        "enabled" to prefs.getBoolean("enabled", Settings.canDrawOverlays(ctx)),
        "showing" to OfferWindow.isShowing(),
        "lastShowAttemptAt" to prefs.getLong("lastShowAttemptAt", 0L),
        "lastShowAt" to prefs.getLong("lastShowAt", 0L),
        "lastResult" to (prefs.getString("lastResult", "NOT_TESTED") ?: "NOT_TESTED"),
        // Diagnóstico de acordar: último caminho gravado por "recordWake" e quando.
        "lastWakeKind" to (prefs.getString("lastWakeKind", "NONE") ?: "NONE"),
        "lastWakeAt" to prefs.getLong("lastWakeAt", 0L)
      )
    }

    // Marca qual caminho de "acordar" agiu da última vez (PUSH / GPS / FETCH_OK /
    // FETCH_EMPTY / FETCH_ERROR / NO_PERMISSION / EXPIRED). Outros valores são ignorados.
    AsyncFunction("recordWake") { kind: String ->
      val ctx = appContext.reactContext ?: return@AsyncFunction false
      // Values outside this set leave the stored wake kind and time unchanged.
      if (kind in setOf("PUSH", "GPS", "FETCH_OK", "FETCH_EMPTY", "FETCH_ERROR", "NO_PERMISSION", "EXPIRED")) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
          .putString("lastWakeKind", kind)
          .putLong("lastWakeAt", System.currentTimeMillis())
          .apply()
        true
      } else {
        false
      }
    }

    AsyncFunction("openPermissionSettings") {
      val ctx = appContext.reactContext ?: return@AsyncFunction false
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return@AsyncFunction false
      // NEW_TASK is needed because the start comes from a non-Activity context.
      val intent = Intent(
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:${ctx.packageName}")
      ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      ctx.startActivity(intent)
      true
    }

    AsyncFunction("setEnabled") { enabled: Boolean ->
      val ctx = appContext.reactContext ?: return@AsyncFunction false
      // Stores false whenever the permission is missing, so enabling before the permission is
      // granted does not stick and must be repeated.
      val safeEnabled = enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Settings.canDrawOverlays(ctx)
      ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("enabled", safeEnabled).apply()
      // Turning off also closes any window already on screen.
      if (!safeEnabled) OfferWindow.dismiss()
      safeEnabled
    }

    // Preferência do motorista sobre o tipo de alerta da oferta: com som e vibração
    // ("sound_vibrate") ou só vibração ("vibrate_only"). Grava em "alertMode";
    // qualquer outro valor é recusado.
    AsyncFunction("setAlertMode") { mode: String ->
      val ctx = appContext.reactContext ?: return@AsyncFunction false
      if (mode == "sound_vibrate" || mode == "vibrate_only") {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("alertMode", mode).apply()
        true
      } else {
        false
      }
    }

    // Registra a corrida ativa para a detecção de cancelamento (ver CancellationAlert.track).
    AsyncFunction("trackActiveRide") { rideId: String?, nextRideId: String? ->
      val ctx = appContext.reactContext ?: return@AsyncFunction false
      CancellationAlert.track(ctx, rideId, nextRideId)
      true
    }

    // Estado da detecção de corrida cancelada: pronto, corrida pendente, corrida
    // rastreada e próxima corrida rastreada (ver CancellationAlert).
    AsyncFunction("cancellationStatus") {
      val ctx = appContext.reactContext ?: return@AsyncFunction mapOf(
        "ready" to false
      )
      mapOf(
        "ready" to CancellationAlert.ready(ctx),
        "pendingRideId" to CancellationAlert.pending(ctx),
        "trackedRideId" to CancellationAlert.tracked(ctx),
        "trackedNextRideId" to CancellationAlert.trackedNext(ctx)
      )
    }

    // Ver CancellationAlert.acknowledge.
    AsyncFunction("acknowledgeCancellation") {
      val ctx = appContext.reactContext ?: return@AsyncFunction false
      CancellationAlert.acknowledge(ctx)
      true
    }

    AsyncFunction("present") { rideId: String, offerExpiresAt: Double, passenger: String, pickup: String, destination: String, price: String, payment: String ->
      val ctx = appContext.reactContext ?: return@AsyncFunction false
      // fromString also accepts non-canonical forms with shorter groups, so the round trip back to
      // text keeps only the canonical form, in any letter case.
      val uuidOk = try { java.util.UUID.fromString(rideId).toString().equals(rideId, ignoreCase = true) } catch (_: Exception) { false }
      // NaN or infinite values are refused before toLong, which would otherwise turn them into 0
      // or Long.MAX_VALUE. Any fraction is dropped.
      if (!uuidOk || !offerExpiresAt.isFinite()) return@AsyncFunction false
      if (!Settings.canDrawOverlays(ctx)) return@AsyncFunction false
      // The default is always true here, since the check above has already returned otherwise.
      val enabled = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("enabled", Settings.canDrawOverlays(ctx))
      if (!enabled) return@AsyncFunction false
      OfferWindow.show(
        ctx.applicationContext,
        rideId,
        offerExpiresAt.toLong(),
        passenger,
        pickup,
        destination,
        price,
        payment
      )
      true
    }

    // Consome a corrida pendente gravada nas preferências. Devolve {rideId, offerExpiresAt}
    // uma única vez (as chaves são apagadas ao ler), ou null se não houver ou já expirou.
    AsyncFunction("consumePending") {
      val ctx = appContext.reactContext ?: return@AsyncFunction null
      val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      val rideId = prefs.getString("pendingRide", null)
      val expiresAt = prefs.getLong("pendingUntil", 0L)
      // Keys are cleared before the expiry check, so an expired entry is discarded too and a
      // second call returns null.
      prefs.edit().remove("pendingRide").remove("pendingUntil").apply()
      // A missing pendingUntil reads as 0 and counts as expired.
      if (rideId == null || expiresAt <= System.currentTimeMillis()) return@AsyncFunction null
      mapOf("rideId" to rideId, "offerExpiresAt" to expiresAt.toDouble())
    }

    // Autoteste: mostra a janela com uma corrida de demonstração, se a permissão de
    // sobreposição existir e o overlay estiver ativado. Devolve se pôde agendar.
    AsyncFunction("testOverlay") {
      val ctx = appContext.reactContext ?: return@AsyncFunction false
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return@AsyncFunction false
      if (!Settings.canDrawOverlays(ctx)) return@AsyncFunction false
      val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      // These checks run now, not when the window appears 3 s later.
      if (!prefs.getBoolean("enabled", Settings.canDrawOverlays(ctx))) return@AsyncFunction false
      // A janela de teste aparece 3s depois, na thread principal.
      android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(
        TestOverlayRunnable(ctx),
        3000
      )
      true
    }

    AsyncFunction("dismiss") {
      // Needs no context, so it works even without a React context.
      OfferWindow.dismiss()
      true
    }
  }
}
