/*
 * Lists the two temperature units the app can store.
 */
package app.sytelio.settings

/**
 * The names are the values Flutter sends and reads on the channel.
 */
enum class TemperatureUnit {
    CELSIUS,
    FAHRENHEIT
}
