/*
 * Runs a linked chain of processors in order over one command, each step reading and updating the
 * same experiment set and result map. doProcess runs the current step, then passes the same
 * arguments to the next, stopping at the chain's end or once the thread is interrupted.
 */
package com.amazon.gamelab.api;

import java.util.Map;
import java.util.Set;

abstract class TreatmentCommandProcessor extends Loggable {
    private TreatmentCommandProcessor nextProcessor;

    TreatmentCommandProcessor(final TreatmentCommandProcessor nextTreatmentCommandProcessor) {
        setNextProcessor(nextTreatmentCommandProcessor);
    }

    TreatmentCommandProcessor getNextProcessor() {
        return nextProcessor;
    }

    void setNextProcessor(final TreatmentCommandProcessor nextTreatmentCommandProcessor) {
        this.nextProcessor = nextTreatmentCommandProcessor;
    }

    /**
     * Returns the added processor, not this one, so a.chainProcessor(b).chainProcessor(c) builds
     * a, b, c; calling it again on a replaces its successor and drops the rest.
     */
    TreatmentCommandProcessor chainProcessor(final TreatmentCommandProcessor nextTreatmentCommandProcessor) {
        setNextProcessor(nextTreatmentCommandProcessor);
        return nextTreatmentCommandProcessor;
    }

    /**
     * An interrupted thread skips this and all later steps, leaving the result map as earlier
     * steps left it.
     */
    void doProcess(final InternalInterfaces.TreatmentCommand command,
                   final Set<String> experiments,
                   final Map<String, Treatment> result) {
        //only process if the current thread is not interrupted
        if (!Thread.currentThread().isInterrupted()) {
            //run this processor
            this.process(command, experiments, result);

            //call next processor
            if (this.getNextProcessor() != null) {
                this.getNextProcessor().doProcess(command, experiments, result);
            }
        }
    }

    abstract void process(final InternalInterfaces.TreatmentCommand command,
                          final Set<String> experiments,
                          final Map<String, Treatment> result);
}
