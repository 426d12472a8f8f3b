/*
 * Feeds MobilityEstimation raw accelerometer values directly, without Robolectric, reusing
 * MobilityServiceTest's magnitude patterns, each cycled by samples() through the third argument.
 * The tests check the walk, drive and slight movement flags and how long each lasts once the input
 * changes.
 */
package fenronor.pd.service;

import static fenronor.pd.service.MobilityServiceTest.STEPS;
import static fenronor.pd.service.MobilityServiceTest.STILL;
import static fenronor.pd.service.MobilityServiceTest.VIBRATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MobilityEstimationTest {

	private final MobilityEstimation estimation = new MobilityEstimation();

	{
		estimation.init();
	}

	private void samples(float[] magnitudes, int count) {
		for (int i = 0; i < count; i++) {
			estimation.estimate(0, 0, magnitudes[i % magnitudes.length]);
		}
	}

	@Test
	public void stepsRaiseWalkingUntilTheCallerLowersIt() {
		samples(STEPS, 60);
		assertEquals(1, estimation.getWalkState());
		assertEquals(0, estimation.getDriveState());
		assertTrue(estimation.getStepCount() >= 10);
		// Walking stays raised until decWalking is called.
		estimation.decWalking();
		assertEquals(0, estimation.getWalkState());
	}

	@Test
	public void smallSwingsRaiseDrivingButNoSteps() {
		samples(VIBRATION, 40);
		assertEquals(1, estimation.getDriveState());
		assertEquals(0, estimation.getWalkState());
		assertEquals(0, estimation.getStepCount());
	}

	@Test
	public void theDrivePositionNeedsTheWholeWindowBeyondSevenOnOneSide() {
		// One sample of -9.8 on the second argument, then twelve of 9.8 on the third, leave mixed
		// values in the window.
		estimation.estimate(0, -9.8f, 0);
		for (int i = 0; i < 12; i++) {
			estimation.estimate(0, 0, 9.8f);
		}
		assertFalse(estimation.getDrivePosition());
		// Thirty samples on the second argument fill the window, so every value is beyond seven on
		// one side.
		for (int i = 0; i < 30; i++) {
			estimation.estimate(0, -9.8f, 0);
		}
		assertTrue(estimation.getDrivePosition());
	}

	@Test
	public void aStillPhoneLosesItsSlightMovementOnceTheWindowPasses() {
		samples(VIBRATION, 40);
		assertEquals(1, estimation.getSlightMovement());
		samples(STILL, 50);
		assertEquals(1, estimation.getSlightMovement());
		// The flag survives 50 still samples and drops only within the next 70.
		samples(STILL, 70);
		assertEquals(0, estimation.getSlightMovement());
	}
}
