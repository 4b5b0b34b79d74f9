/*
 * Stamps every treatment already on a record-applied command with one applied date; other commands
 * pass through untouched.
 */
package com.amazon.gamelab.api;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * TreatmentCommandProcessor responsible for setting the applied date on the command's applied Treatments.
 */
class SetAppliedDateProcessor extends TreatmentCommandProcessor {

    SetAppliedDateProcessor() {
        this(null);
    }

    SetAppliedDateProcessor(TreatmentCommandProcessor nextProcessor) {
        super(nextProcessor);
    }

    @Override
    void process(InternalInterfaces.TreatmentCommand command, Set<String> unallocatedExperimentNames, Map<String, Treatment> allocations) {

        if (command == null || !command.isRecordAppliedCommand()) {
            return;
        }

        // Taken once before the loop, so all treatments of one command share the same timestamp.
        Date appliedDate = new Date();

        if (unallocatedExperimentNames != null) {

            Set<Treatment> appliedTreatments = command.getAppliedTreatments();

            for (Treatment appliedTreatment : appliedTreatments) {
                appliedTreatment.setAppliedDate(appliedDate);
            }

        }

    }
}
