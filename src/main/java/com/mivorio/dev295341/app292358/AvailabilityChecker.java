/*
 * Answers a single yes-or-no question through check().
 */
package com.mivorio.dev295341.app292358;

public interface AvailabilityChecker {

    boolean check();

}
