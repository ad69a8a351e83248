package com.garsavex.account;

/**
 * Posted when the password was reset with the code of an e-mail link.
 */
public class ResetPasswordSuccessfulEvent {
}
