/*
 * Holds the fixed RUM project identifiers; isComplete is true only when none of the three values
 * is blank.
 */
package com.calvono.pixverse.rum

/**
 * RUM project credentials.
 */
object RumCredentials {
    const val SERVICE_ID: String = "YOUR_RUM_SERVICE_ID"
    const val WORKSPACE: String = "YOUR_RUM_WORKSPACE"
    const val ENDPOINT: String = "https://rum-project.example"

    val isComplete: Boolean
        get() = SERVICE_ID.isNotBlank() && WORKSPACE.isNotBlank() && ENDPOINT.isNotBlank()
}
