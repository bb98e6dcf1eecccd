/*
 * Names the preference file shared with the offer service and cancellation banner.
 */
package expo.modules.diriveoverlay

private const val PREFS = "jaldezo_driver_offer_overlay_v1"
