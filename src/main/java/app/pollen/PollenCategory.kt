/*
 * Pairs each of up to three notification slots with the name and level placeholders that the
 * formatter replaces in the pattern text.
 */
package app.pollen

internal enum class PollenCategory(val namePlaceholder: String, val levelPlaceholder: String) {
        FIRST_CATEGORY("{first_pollen_name}",
            "{first_pollen_level}"),
        SECOND_CATEGORY("{second_pollen_name}",
            "{second_pollen_level}"),
        THIRD_CATEGORY("{third_pollen_name}",
            "{third_pollen_level}");

    }
