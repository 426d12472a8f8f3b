/*
 * Builds a histogram from a 9:30 visit and adds one at 15:00, then checks that the hours 9 to 9
 * count only the first and that 16 to 8 counts neither.
 */
package fenronor.pd.service.destination;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.sql.Timestamp;

public class DestinationHistogramTest {

	@Test
	public void aWeekDaySumFromAnHourToItselfCountsThatHourOnly() {
		// A Monday at 9 and at 15.
		DestinationHistogram histogram = new DestinationHistogram(-19.9, -43.9, Timestamp.valueOf("2026-12-14 09:30:00"));
		histogram.update(Timestamp.valueOf("2026-12-14 15:00:00"));
		assertEquals(1, histogram.histogramWeekDaySum(9, 9));
		assertEquals(0, histogram.histogramWeekDaySum(16, 8));
	}
}
