/*
 * Immutable value pairing an optional error message with an integer error code.
 */
package com.garsavex.account

data class SendEmailChangeEmailFailedEvent(
    val errorMessage: String?,
    val errorCode: Int
)
