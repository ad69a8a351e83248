package com.garsavex.account;

/**
 * Posted when the server sent the sign-up e-mail.
 */
public class SendSignUpEmailSuccessfulEvent {
}
