/*
 * Lists the pollution statuses a reading or a watched location can carry.
 */
package app.sytelio.bl

enum class PollutionStatus {
    EXCELLENT,
    FAIR,
    MODERATE,
    LOW,
    POOR,
    BLANK
}
