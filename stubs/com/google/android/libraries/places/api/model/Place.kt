// Stand-in for the Google Places SDK's Place model (Place, Place.Field, AddressComponents,
// AddressComponent): the details of a place; a field not asked for is null.
package com.google.android.libraries.places.api.model

import com.google.android.gms.maps.model.LatLng

class Place(
    val id: String?,
    val name: String?,
    val addressComponents: AddressComponents?,
    val latLng: LatLng?,
) {
    /**
     * Only four fields exist in this stub, while the SDK's Place.Field has many more.
     */
    enum class Field { ID, NAME, ADDRESS_COMPONENTS, LAT_LNG }

    override fun toString(): String =
        "Place{id=$id, name=$name, addressComponents=$addressComponents, latLng=$latLng}"
}

class AddressComponents(private val components: List<AddressComponent>) {
    fun asList(): List<AddressComponent> = components

    override fun toString(): String = components.toString()
}

/** One part of an address; [types] are Places types such as "locality" or "country". */
class AddressComponent(val name: String, val shortName: String?, val types: List<String>) {
    override fun toString(): String = "AddressComponent{name=$name, shortName=$shortName, types=$types}"
}
