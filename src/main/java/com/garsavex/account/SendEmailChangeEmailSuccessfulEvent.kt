package com.garsavex.account

/**
 * Posted when the server sent the e-mail confirming the new address.
 */
class SendEmailChangeEmailSuccessfulEvent
