/*
 * Watches the driver's active and next ride ids in its own preferences and alerts once when either
 * is cancelled. receive marks the cancellation pending, posts a high-priority notification and, if
 * the app is in the background, shows a tap-to-open banner over other apps. acknowledge clears the
 * pending mark and removes the banner.
 */
package expo.modules.diriveoverlay

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import java.util.UUID

object CancellationAlert {
  private const val PREFS = "jaldezo_cancellation_v1"
  private const val CHANNEL = "jaldezo-cancellation-v1"
  private val main = Handler(Looper.getMainLooper())
  /**
   * The banner on screen and the manager that added it; both are set and cleared only in runnables
   * posted to main.
   */
  private var window: TextView? = null
  private var manager: WindowManager? = null

  @Synchronized
  fun track(ctx: Context, id: String?, nextId: String?) {
    // commit writes synchronously, so a receive on another thread sees the new ids at once; a null
    // id removes that key.
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("active", id).putString("next", nextId).commit()
  }

  fun tracked(ctx: Context): String? = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("active", null)
  fun trackedNext(ctx: Context): String? = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("next", null)
  fun pending(ctx: Context): String? = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("pending", null)

  @Synchronized
  fun acknowledge(ctx: Context) {
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("pending").commit()
    dismiss()
  }

  fun dismiss() {
    main.post {
      try { window?.let { manager?.removeViewImmediate(it) } } catch (e: Exception) {}
      window = null
    }
  }

  fun ready(ctx: Context): Boolean {
    ensureChannel(ctx)
    if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return false
    // Before O there are no channels, so enabled notifications are enough. From O the user can
    // lower the channel, and anything below high importance counts as not ready.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
    val channel = ctx.getSystemService(NotificationManager::class.java).getNotificationChannel(CHANNEL)
    return channel != null && channel.importance >= NotificationManager.IMPORTANCE_HIGH
  }

  private fun ensureChannel(ctx: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = ctx.getSystemService(NotificationManager::class.java)
    val channel = NotificationChannel(
      CHANNEL,
      "Cancelamentos de viagens aceitas",
      NotificationManager.IMPORTANCE_HIGH,
    ).apply {
      description = "Avisos de cancelamento, inclusive durante navegação externa"
      enableVibration(true)
      vibrationPattern = longArrayOf(0, 250, 180, 250)
      setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
    }
    manager.createNotificationChannel(channel)
  }

  @JvmOverloads
  @Synchronized
  fun receive(ctx: Context, id: String, foreground: Boolean, demonstration: Boolean = false): Boolean {
    // The canonical UUID text must equal the lowercased input, so upper-case ids pass here but
    // must still match the stored active or next value exactly.
    val normalized = try { UUID.fromString(id).toString() == id.lowercase() } catch (e: Exception) { false }
    if (!normalized) return false
    val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val nextCancelled = prefs.getString("next", null) == id
    if (prefs.getString("active", null) != id && !nextCancelled) return false
    val seen = "seen:$id"
    // Each ride alerts only once: a second receive for the same id returns false.
    if (prefs.contains(seen)) return false
    val edit = prefs.edit()
    // Earlier seen markers are dropped in the same edit, so only the latest ride's marker
    // survives, and an older ride that is still tracked can alert again.
    prefs.all.keys.filter { it.startsWith("seen:") }.forEach(edit::remove)
    edit.putBoolean(seen, true).putString("pending", id).commit()
    ensureChannel(ctx)
    // Without a launch intent the cancellation is still pending and accepted, but no notification
    // or banner appears.
    val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: return true
    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    // The request code comes from the id, so each ride gets its own pending intent.
    val pendingIntent = PendingIntent.getActivity(ctx, id.hashCode(), launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    val message = if (nextCancelled) "A próxima corrida foi cancelada. Sua viagem atual continua; abra o Dirivê em local seguro para conferir." else "Possível cancelamento da viagem. Pare em local seguro, abra o Dirivê para confirmar e encerre a rota no Waze."
    try {
      // The tag is per ride, so alerts for different rides stand side by side. A SecurityException
      // here is ignored and the banner may still appear.
      NotificationManagerCompat.from(ctx).notify("cancel:$id", 6102,
        NotificationCompat.Builder(ctx, CHANNEL)
          .setSmallIcon(ctx.applicationInfo.icon)
          .setContentTitle(if (demonstration) "TESTE DIRIVÊ · SEM CORRIDA REAL" else if (nextCancelled) "Próxima corrida cancelada" else "Cancelamento informado pelo passageiro")
          .setContentText(message)
          .setStyle(NotificationCompat.BigTextStyle().bigText(message))
          .setContentIntent(pendingIntent)
          .setPriority(NotificationCompat.PRIORITY_HIGH)
          .setCategory(NotificationCompat.CATEGORY_EVENT)
          .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
          .setAutoCancel(true)
          .setOnlyAlertOnce(true)
          .setDefaults(NotificationCompat.DEFAULT_ALL)
          .build())
    } catch (e: SecurityException) {}
    if (!foreground) showWindow(ctx, launch, demonstration, nextCancelled)
    return true
  }

  private fun showWindow(ctx: Context, launch: Intent, demonstration: Boolean, nextRide: Boolean) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !Settings.canDrawOverlays(ctx)) return
    // Uses the same enabled switch as the offer overlay, defaulting to whether overlay permission
    // is granted, so one toggle governs both.
    val enabled = ctx.getSharedPreferences("jaldezo_driver_offer_overlay_v1", Context.MODE_PRIVATE)
      .getBoolean("enabled", Settings.canDrawOverlays(ctx))
    if (!enabled) return
    main.post {
      try {
        // Checked again on the main thread because acknowledge may have cleared the pending id
        // after this was posted.
        if (pending(ctx) == null) return@post
        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val view = TextView(ctx).apply {
          text = if (demonstration) {
            "TESTE DIRIVÊ · SEM CORRIDA REAL\nTeste de aviso sobre navegação externa."
          } else if (nextRide) {
            "DIRIVÊ · PRÓXIMA CORRIDA CANCELADA\nSua viagem atual continua. Confira a próxima solicitação no Dirivê quando estiver em local seguro."
          } else {
            "DIRIVÊ · CANCELAMENTO INFORMADO\nPare em local seguro. Toque para confirmar a viagem no Dirivê e encerre a rota no Waze."
          }
          textSize = 18f
          setTextColor(Color.WHITE)
          setBackgroundColor(Color.rgb(100, 22, 22))
          setPadding(24, 24, 24, 24)
          gravity = Gravity.CENTER
          // A tap opens the app and hides the banner, but the pending id stays until acknowledge
          // clears it.
          setOnClickListener { ctx.startActivity(launch); dismiss() }
        }
        val params = WindowManager.LayoutParams(
          WindowManager.LayoutParams.MATCH_PARENT,
          WindowManager.LayoutParams.WRAP_CONTENT,
          WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
          PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP }
        window?.let { manager?.removeViewImmediate(it) }
        wm.addView(view, params)
        manager = wm
        window = view
        // The identity check stops this timer from closing a newer banner that replaced this one
        // within the 30 seconds.
        main.postDelayed({ if (window === view) dismiss() }, 30_000)
      } catch (e: Exception) {
      }
    }
  }
}
