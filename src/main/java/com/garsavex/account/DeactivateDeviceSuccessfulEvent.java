package com.garsavex.account;

/**
 * Posted when a device of the user was deactivated.
 */
public class DeactivateDeviceSuccessfulEvent {
}
