/*
 * A mutable holder for one pollution reading: the calculated status, the SyteLio and local AQI
 * values with their colours and descriptions, recommendation texts for each activity type, and the
 * time of the last update.
 */
package app.sytelio.bl

import java.util.Date

class PollutionData {

    var m_countryName: String? = null
    var m_eCalculatedPollutionStatus: PollutionStatus? = null
    var m_nSyteLioAQI = 0
    var m_nSyteLioAQIColor = 0
    var m_syteLioAQIDescription: String? = null
    /**
     * The local AQI may be null, whereas the SyteLio AQI defaults to 0.
     */
    var m_nLocalAQI: Int? = null
    var m_nLocalAQIColor = 0
    var m_localAQIDescription: String? = null
    var m_localAQIPrefix: String? = null
    var m_recInside: String? = null
    var m_recOutside: String? = null
    var m_recSport: String? = null
    var m_recHealth: String? = null
    var m_recChildren: String? = null
    /**
     * Defaults to the moment the object is created.
     */
    var m_dataLastUpdateTime: Date = Date()
}
