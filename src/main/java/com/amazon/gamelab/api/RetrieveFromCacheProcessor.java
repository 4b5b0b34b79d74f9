/*
 * Fills allocations from the treatment cache for experiments that a command still needs, as one
 * step of a processor chain. process reads every cached treatment for the unallocated names and
 * marks each one as coming from the cache. It narrows the caller's unallocated set and the
 * command's applied list using only the treatments that have not expired.
 */
package com.amazon.gamelab.api;

import java.util.Map;
import java.util.Set;

/**
 * TreatmentCommandProcessor responsible for retrieving treatments from the cache.
 */
class RetrieveFromCacheProcessor extends TreatmentCommandProcessor {

    private InternalInterfaces.TreatmentCache treatmentCache;

    RetrieveFromCacheProcessor(InternalInterfaces.TreatmentCache treatmentCache) {
        this(null, treatmentCache);
    }

    RetrieveFromCacheProcessor(TreatmentCommandProcessor nextProcessor, InternalInterfaces.TreatmentCache treatmentCache) {
        super(nextProcessor);
        setTreatmentCache(treatmentCache);
    }

    InternalInterfaces.TreatmentCache getTreatmentCache() {
        return treatmentCache;
    }

    void setTreatmentCache(InternalInterfaces.TreatmentCache treatmentCache) {
        this.treatmentCache = treatmentCache;
    }

    @Override
    void process(InternalInterfaces.TreatmentCommand command, Set<String> unallocatedExperimentNames, Map<String, Treatment> allocations) {

        if (command == null || !command.isAllocateCommand()) {
            return;
        }

        // Nothing is looked up when the name set is empty or no cache is attached; both maps are
        // left as they are.
        if (command == null || allocations == null || unallocatedExperimentNames == null || unallocatedExperimentNames.size() <= 0 || getTreatmentCache() == null) {
            return;
        }

        // Uses get, not getActive, so expired entries come back too.
        Map<String, Treatment> cacheAllocations = getTreatmentCache().get(unallocatedExperimentNames);

        // Expired treatments are still returned, but their experiments stay unallocated
        if (cacheAllocations == null || cacheAllocations.size() <= 0) {
            return;
        }

        // Example: unallocated {a, b}, with a unexpired and b expired in the cache; both land in
        // allocations, the caller's set shrinks to {b}, and only a is added as applied on a record
        // command.
        for (Treatment allocation : cacheAllocations.values()) {
            allocation.setAllocationSource(Treatment.AllocationSource.CACHE);
            allocations.put(allocation.getExperimentName(), allocation);
            if (!allocation.isExpired()) {
                unallocatedExperimentNames.remove(allocation.getExperimentName());
                if (command.isRecordAppliedCommand()) {
                    command.addAppliedTreatment(allocation);
                }
            }

        }
    }
}
