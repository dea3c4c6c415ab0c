/*
 * Models the three outcomes of an update check: the running build is current, a newer build
 * exists, or the check failed.
 */
package com.fenvovel.castin.update

sealed class AppUpdateCheckResult {
    data class UpToDate(
        val versionName: String,
        val versionCode: Int,
    ) : AppUpdateCheckResult()

    data class UpdateAvailable(
        val update: AppUpdateInfo,
    ) : AppUpdateCheckResult()

    data class Failed(
        val message: String,
    ) : AppUpdateCheckResult()
}
