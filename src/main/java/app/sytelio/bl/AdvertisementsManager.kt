/*
 * Builds and configures banner ad views, and picks the ad unit ID from the activity that hosts the
 * banner. generateBanner creates an AdView and passes it to configureBanner. configureBanner sets
 * the banner size and unit ID, stores the banner on the private singleton for the main or map
 * activity, and starts loading an ad.
 */
package app.sytelio.bl

import android.app.Activity

import app.sytelio.BrzApplication
import app.sytelio.R
import app.sytelio.activity.BreezoMapsActivity
import app.sytelio.activity.MainActivity
import app.sytelio.util.Utils

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

class AdvertisementsManager {

    /**
     * Hold the last banner configured for MainActivity and for BreezoMapsActivity; only
     * configureBanner writes them.
     */
    private var mainAdBanner: AdView? = null
    private var mapAdBanner: AdView? = null

    companion object {
        private val instance = AdvertisementsManager()

        fun generateBanner(activity: Activity): AdView {

            val adBannerView: AdView = AdView(activity)
            configureBanner(adBannerView, activity)
            return adBannerView
        }

        fun configureBanner(adBannerView: AdView?, activity: Activity) {

            // With a null view, no size or unit ID is set and nothing is stored; a request is
            // still built, but the null-safe load call does nothing.
            adBannerView?.setAdSize(AdSize.BANNER)

            var adMainId = BrzApplication.instance.getString(R.string.banner_ad_main_screen_unit_id)
            var adMapId = BrzApplication.instance.getString(R.string.banner_ad_map_unit_id)
            val adTestId = BrzApplication.instance.getString(R.string.banner_ad_unit_test_id)

            // Non-production builds and emulators only get test ads
            if (!Utils.isProductionVersion() || Utils.isRunningOnSimulator()) {
                adMainId = adTestId
                adMapId = adTestId
            }

            if (adBannerView != null) {
                val finalAdId: String

                if (activity is MainActivity) {
                    finalAdId = adMainId
                    instance.mainAdBanner = adBannerView
                } else if (activity is BreezoMapsActivity) {
                    finalAdId = adMapId
                    instance.mapAdBanner = adBannerView
                } else {
                    finalAdId = adTestId
                }

                adBannerView.setAdUnitId(finalAdId)
            }

            val adRequest = AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("37B8436B79E20966AFDA4C69AA43A75C")
                    .build()

            adBannerView?.loadAd(adRequest)
        }
    }

}
