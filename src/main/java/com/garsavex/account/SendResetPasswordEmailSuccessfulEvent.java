package com.garsavex.account;

/**
 * Posted when the server sent the e-mail with the link to reset the password.
 */
public class SendResetPasswordEmailSuccessfulEvent {
}
