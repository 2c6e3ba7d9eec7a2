/*
 * Lists the three pollen categories a forecast entry can name.
 */
package app.forecast

/**
 * Pollen categories as the API names them in a forecast's "category" field. A name the API sends
 * that is not listed here is read as a null category.
 */
enum class ForecastCategory {
    TREE,
    WEED,
    GRASS
}
