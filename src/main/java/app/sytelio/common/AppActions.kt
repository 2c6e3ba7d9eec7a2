package app.sytelio.common

import app.sytelio.bl.LaunchType

interface AppActions {
    fun onFlutterReady()
    fun initDataByConsent()
    fun resetLaunchType()
    /**
     * The id is nullable, so callers must handle a missing value.
     */
    val currentlyEditedWidgetId: Int?
    fun confirmWidgetConfiguration()
    val launchingActionPlace: String?
    fun share(subject: String, body: String)
    fun openWebView(urlString: String)
    fun getLaunchType(): LaunchType

}
