/*
 * Builds a feedback URI from the camera's target and zoom at the moment of the tap, and starts a
 * VIEW activity for it.
 */
package fires

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import com.mapbox.mapboxsdk.maps.MapboxMap

/**
 * What a tap on the map's attribution does: opens the map feedback page at the camera's place.
 */
class FireCameraListener(private val context: Context, private val mapboxMap: MapboxMap) : View.OnClickListener {
    override fun onClick(view: View?) {
        val camera = mapboxMap.cameraPosition
        val uri = Uri.parse("https://apps.mapbox.com/feedback/#/${camera.target.longitude}/${camera.target.latitude}/${camera.zoom}")
        // NEW_TASK lets the start succeed when context is not an Activity.
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
