package app.sytelio.common

import app.sytelio.bl.LaunchType

interface AppActions {
    fun start()
    fun refresh()
    fun dismiss()
    /**
     * The count is nullable, so callers must handle a missing value.
     */
    val retryCount: Int?
    fun clearCache()
    val token: String?
    fun saveValue(key: String, value: String)
    fun setToken(token: String)
    fun getLaunchType(): LaunchType

}
