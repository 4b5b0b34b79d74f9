package com.amazon.gamelab.api;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.TreatmentService;

/**
 * Runs the treatment client in Robolectric as a game does, against the treatment service stand-in
 * on a free port: allocates an experiment the service knows and one it doesn't, reads a factor and
 * records the applied treatment. Run: mvn test -Dtest=TreatmentExample
 */
@RunWith(RobolectricTestRunner.class)
public class TreatmentExample {
	@Test
	public void allocateAndRecord() throws Exception {
		TreatmentService service = TreatmentService.start(0, "example-app", "example-key", "stubs/experiments.json");
		System.setProperty("gamelab.endpoint", service.getUrl());
		TreatmentManager.initialize(RuntimeEnvironment.getApplication(), "example-app", "example-key");
		TreatmentManager.allocateTreatments(handle -> {
			for (String name : handle.getExperimentNames()) {
				Treatment treatment = handle.getTreatment(name);
				System.out.println(name + ": group " + treatment.getTreatmentGroup() + " from " + treatment.getAllocationSource()
						+ ", hue " + treatment.getString("hue", "none"));
			}
			TreatmentManager.recordAppliedTreatments(handle.getTreatment("color"));
		}, "color", "sound").getTreatment("color");
		for (int i = 0; i < 500 && service.getRecorded().isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("The service recorded " + service.getRecorded());
		service.stop();
	}
}
