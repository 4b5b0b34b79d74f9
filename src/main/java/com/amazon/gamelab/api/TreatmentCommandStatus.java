package com.amazon.gamelab.api;

/**
 * Enumeration that shows the status of a requested allocate Treatment operation:<ul> <li>PENDING - The specified treatments are still in the process of being allocated</li>
 * <li>RUNNING - The specified treatments are currently being allocated, this may include making requests to the GameLab Service</li> <li>FINISHED - The allocation has finished,
 * however GameLab does not guarantee that a valid (i.e. non-default) treatment will have been allocated.</li> </ul>
 */

public enum TreatmentCommandStatus {
    /**
     * Moves only forward: PENDING, then RUNNING, then FINISHED. A handle without a command stays
     * PENDING.
     */
    PENDING, RUNNING, FINISHED;
}
