/*
 * A Runnable that, when run, passes fixed demonstration text and a true flag to OfferWindow.show.
 */
package expo.modules.diriveoverlay

internal class TestOverlayRunnable(private val ctx: android.content.Context) : Runnable {
  override fun run() {
    // Each run gets a new random UUID and a time 11,000 ms after now.
    OfferWindow.show(
      ctx.applicationContext,
      java.util.UUID.randomUUID().toString(),
      System.currentTimeMillis() + 11_000,
      "DEMONSTRAÇÃO — NÃO HÁ PASSAGEIRO",
      "Janela de teste do Dirivê",
      "Pode aparecer sobre outros aplicativos",
      "SEM COBRANÇA",
      "TESTE",
      true
    )
  }
}
