/*
 * Exercises ParkingDB directly on Robolectric's application context: park() enters and leaves a
 * spot, and saved() reads a stored place back through mParkingSavedData. saved() fills a holder
 * with arrays pre-sized 7, 24 and 10, so getParkingData has arrays to fill.
 */
package fenronor.pd.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParkingDBTest {

	private final ParkingDB places = new ParkingDB(RuntimeEnvironment.getApplication());

	private void park(float lat) {
		places.enterParking(lat, -43.9f);
		places.exitParking();
	}

	/** The place at index as the service stores it. */
	private ParkingDB.ParkingPlaceData saved(int index) {
		ParkingDB.ParkingPlaceData data = places.new ParkingPlaceData();
		data.DayOfParkingAtThisSpot = new int[7];
		data.HourOfParkingAtThisSpot = new int[24];
		data.LengthOfParkingAtThisSpot = new int[10];
		return places.mParkingSavedData.getParkingData(index, data);
	}

	@Test
	public void aReturnToTheSameSpotCountsAsThatPlace() {
		float[] spots = {-23.94f, -22.55f, -21.87f};
		for (float spot : spots) {
			park(spot);
			// A second parking at the same coordinates counts toward the same place, giving three
			// places with two parkings each.
			park(spot);
		}
		assertEquals(3, places.mParkingPlaceCounter);
		for (int i = 0; i < spots.length; i++) {
			assertEquals(2, saved(i).TotalParkingsAtThisSpot);
		}
	}

	@Test
	public void keepsTenPlacesThenReplacesTheLeastUsed() {
		for (int i = 0; i < ParkingDB.MAX_PLACES; i++) {
			// The places lie 0.1° apart from -19.0; the last, index 9, is -19.9.
			park(-19f - i * 0.1f);
		}
		park(-19.9f);
		assertEquals(ParkingDB.MAX_PLACES, places.mParkingPlaceCounter);
		assertEquals(2, saved(9).TotalParkingsAtThisSpot);

		// All places but index 9 have one parking, and the new spot takes index 0, so among equal
		// counts the first place is replaced.
		park(-25f);
		assertEquals(-25f, saved(0).ParkingLat, 0);
		assertEquals(-19.9f, saved(9).ParkingLat, 0);
	}
}
