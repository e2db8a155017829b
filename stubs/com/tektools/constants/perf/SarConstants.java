/*
 * Stand-in for the agent's framework: the Sar module uses none of its constants.
 */
package com.tektools.constants.perf;

public interface SarConstants {
}
