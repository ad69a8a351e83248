package com.elnevia;

/**
 * Created once when ObjectUtil is loaded; holds nothing.
 */
final class Defaults {
}
