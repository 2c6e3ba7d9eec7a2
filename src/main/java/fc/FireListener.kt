/*
 * Receives a tapped fire feature's properties and changes in fire visibility.
 */
package fc

interface FireListener {
    fun onFireTap(map: Map<String, Any?>)
    fun onFireVisibilityChanged(visible: Boolean)
}
