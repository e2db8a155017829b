/*
 * Stand-in for the agent's framework: thrown when a module does not support this OS.
 */
package com.tektools.utils;

public class UnsupportedPlatformException extends Exception {
}
