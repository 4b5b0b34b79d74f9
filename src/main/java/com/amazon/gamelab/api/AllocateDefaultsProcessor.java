/*
 * Fills in basic-allocation treatments for every experiment that still lacks one, when the command
 * is an allocate command.
 */
package com.amazon.gamelab.api;

import java.util.Map;
import java.util.Set;

/**
 * In cases where no experiments have been allocated or there is some other error, we allocate default
 * treatments for each experiment.
 */
class AllocateDefaultsProcessor extends TreatmentCommandProcessor {

	//////////////////////////////////////////////////
    // Constructors
    //////////////////////////////////////////////////
	
	AllocateDefaultsProcessor() {
		this(null);
	}
	
	AllocateDefaultsProcessor(TreatmentCommandProcessor nextProcessor) {
		super(nextProcessor);
	}

	//////////////////////////////////////////////////
    // Core 
    //////////////////////////////////////////////////
	
    @Override
    void process(InternalInterfaces.TreatmentCommand command, Set<String> experimentsIn,
            Map<String, Treatment> treatmentsIn) {
    	// A null command, a non-allocate command or an empty experiment set leaves the map
    	// untouched.
    	if (command == null || !command.isAllocateCommand() || experimentsIn.size() <= 0) return;
    	Treatment treatment;
    	for (String experiment : experimentsIn) {
    		treatment = new Treatment();
    		treatment.setApplicationKey(command.getApplicationKey());
    		treatment.setExperimentName(experiment);
    		treatment.setUniqueId(command.getUniqueId());
    		treatment.setAllocationSource(Treatment.AllocationSource.BASIC_ALLOCATION);
    		// Each treatment carries only the application key, experiment name and unique id. put
    		// replaces any entry already mapped to that experiment name, and the experiment set
    		// itself is left unchanged.
    		treatmentsIn.put(experiment, treatment);
    	}
    }
}
