package com.amazon.gamelab.api;

import java.util.Set;

/**
 * The Handle for a treatment command.
 */
public interface TreatmentCommandHandle {

    /**
     * Gets the handle ID. Use this ID by the SDK to associate a set of treatments to the command that was used to allocate those
     * treatments
     *
     * @return the handle ID
     */
    long getHandleId();

    /**
     * Returns the set of experiment names found in the associated command object
     *
     * @return experiment names found in the associated command object
     */
    Set<String> getExperimentNames();

    /**
     * Returns the latest status of the Treatment allocating operation:<ul> <li>PENDING - The specified treatments are still in the process of
     * being allocated</li> <li>RUNNING - The specified treatments are currently being allocated, this may include making requests to the
     * GameLab Service</li> <li>FINISHED - The allocation has finished, however GameLab does not guarantee that a valid (i.e. non-default)
     * treatment will have been allocated.</li></ul>
     *
     * @return status of the associated command operation
     */
    TreatmentCommandStatus getStatus();

    /**
     * Retrieves the {@link Treatment} object that was allocated from the associated command object.
     *
     * @param experimentName the experiment name that was used to allocate the treatment
     * @return the {@link Treatment} object that was allocated
     */
    Treatment getTreatment(String experimentName);
}
