/*
 * Reads what the app put on the emulated device through Robolectric's shadows: windows added
 * through the WindowManager, the texts inside one window, vibration and every media player
 * created. idle advances the main looper's clock and runs what falls due, which is how tests move
 * time. reset must run first in each test, since the player list, the create listener, open
 * windows and alerts are static and outlast a test.
 */
package expo.modules.diriveoverlay

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

import com.jaldezo.motorista.R

import java.time.Duration

/** What the tests read off the device: windows over other apps, their texts, vibration and sound. */
object Screen {
  private val app get() = RuntimeEnvironment.getApplication()
  /**
   * Filled by the create listener set in reset; only reset clears it.
   */
  val sounds = mutableListOf<ShadowMediaPlayer>()

  /**
   * Every view added through the WindowManager, that is, the windows drawn over other apps.
   */
  fun windows(): List<View> = Shadow.extract<org.robolectric.shadows.ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

  /**
   * Walks children depth-first in child order; the default view fails if there is no window or
   * more than one.
   */
  fun texts(view: View = windows().single()): List<String> = when (view) {
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    is TextView -> listOf(view.text.toString())
    else -> emptyList()
  }

  /**
   * Returns the first TextView whose text matches exactly, or null.
   */
  fun find(text: String, view: View = windows().single()): TextView? = when (view) {
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(text, view.getChildAt(it)) }
    is TextView -> view.takeIf { it.text.toString() == text }
    else -> null
  }

  fun vibrated(): Boolean = shadowOf(app.getSystemService(android.os.Vibrator::class.java)).isVibrating

  /**
   * With 0 only tasks already due run; with a positive value the shadow clock moves forward that
   * far and the timed tasks due by then run.
   */
  fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

  /** Records each player the app creates, and clears what an earlier test left on screen. */
  fun reset() {
    sounds.clear()
    ShadowMediaPlayer.setCreateListener { _, player -> sounds.add(player) }
    // ShadowMediaPlayer must know a data source's media info before a player for it can prepare
    // and play; here it is given a 400 ms duration and no preparation delay.
    ShadowMediaPlayer.addMediaInfo(
      DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.jaldezo_chamada}"), ShadowMediaPlayer.MediaInfo(400, 0))
    // Closes windows and alerts left by an earlier test; the idle below runs their posted
    // removals.
    OfferWindow.dismissNow()
    CancellationAlert.dismiss()
    idle()
  }
}
