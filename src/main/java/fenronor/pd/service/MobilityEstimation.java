/*
 * Turns a stream of accelerometer samples into movement, walking, driving and axis-change signals,
 * one sample per estimate call, with init run first because it allocates every buffer. Each
 * sample's vector magnitude minus 9.8 is followed against a slow running average to find
 * rise-and-fall swings, and each swing is sorted by size into three circular windows: steps, drive
 * peaks and slight movement. A 16-sample per-axis history feeds an axis-change count and a
 * held-axis confidence counter. Flags and burst counters are set inside estimate but only counted
 * down by the dec methods, so the caller's dec calls decide how long a state lasts.
 */
package fenronor.pd.service;

import java.util.Arrays;

public class MobilityEstimation {

	private static final int DRIVE_COUNT_LIMIT = 10;
	private static final int SLOPE_WINDOW = 20;
	private static final int STEP_WINDOW = 20;
	private static final int SAMPLE_SCALE = 5;
	private static final double FLAT_TOLERANCE = 0.2;
	private static final double PEAK_THRESHOLD = 3.0;
	private static final double MIN_PEAK_GAP = 4.0;
	private static final double HALF_STEP_FACTOR = 0.75;
	private static final double SPIKE_LIMIT = 3.0;
	private static final double JERK_THRESHOLD = 1.5;
	private static final double MAX_STEP_AMPLITUDE = 6.0;
	private static final double MIN_STEP_AMPLITUDE = 1.0;
	private static final double SMALL_STEP_THRESHOLD = 0.4;
	private static final int SMOOTHING_FACTOR = 5;
	private static final int MAX_MOVEMENT_LEVEL = 10;
	private static final int STATE_RISING = 1;
	private static final int MAX_SAMPLE_COUNT = 200;
	private static final int AXIS_HISTORY_SPAN = 15;
	private static final int AXIS_BUFFER_SIZE = 16;
	private static final int AXIS_COMPARE_OFFSET = 8;
	/**
	 * Static, so every instance shares this value, and the next estimate call on any instance
	 * overwrites it.
	 */
	private static int mAxisChangeDiffSum;
	private static final double STEP_SCALE = 0.4;
	private static boolean mAxisChangeDetected;
	private static final int MIN_DRIVE_STATE = 2;
	private static final int DRIVE_SUM_LIMIT = 15;
	/**
	 * Static and shared by all instances; init does not reset it.
	 */
	private static int driveConfidence = 0;

	private int driveIndex; // write index of the drive peak buffer
	private int semiWalkIndex; // write index of the slight movement buffer

	private double sumStep; // sum of the step amplitudes in the buffer

	private int sumDrive; // sum drive

	private int sumSemiWalk; // sum of small peaks
	private int countVibStep; // count walking steps

	private int sampleGap; // scale of the buffer lengths

	private double averageMagnitude; // running average of the acceleration magnitude
	private double lastMagnitude; // previous acceleration magnitude

	/**
	 * One slot per sample; a slot is non-zero only where a swing larger than PEAK_THRESHOLD ended.
	 */
	private double[] vecamp; // step amplitudes
	private int[] smallStepDetectStep0To1; // peaks counted for driving
	private int[] tsmallStepDetectStep0To1; // peaks counted for slight movement

	/**
	 * 1 while following a rise toward maxPeak, -1 while following a fall toward minPeak.
	 */
	private int peakPattern; // peak state pattern
	private double maxPeak; // max value of the peak
	private double minPeak; // min value of the peak

	private double[] AccX;
	private double[] AccY;
	private double[] AccZ;

	private int walkStatus;
	private int bufferIndex; // index of Buffer
	private int mEstimationMovementBurst;
	private int driveStatus;
	private int mEstimationMovementBurst1;
	private long mLastTimeAxisChangeDetected = 0L;

	/**
	 * Leaves mEstimationMovementBurst1, driveConfidence and mLastTimeAxisChangeDetected as they
	 * were.
	 */
	public void init() {

		sampleGap = SAMPLE_SCALE;
		averageMagnitude = 0;
		mEstimationMovementBurst = 0;
		driveStatus = 0;
		peakPattern = 1;
		maxPeak = 0;
		minPeak = 0;
		walkStatus = 0;
		bufferIndex = 0;
		driveIndex = 0;
		semiWalkIndex = 0;
		sumStep = 0;
		sumDrive = 0;
		sumSemiWalk = 0;

		lastMagnitude = 0;

		countVibStep = 0;

		// With sampleGap 5 the step window spans 75 samples and the two peak windows span 100
		// samples each.
		vecamp = new double[sampleGap * 15];
		smallStepDetectStep0To1 = new int[sampleGap * STEP_WINDOW];
		tsmallStepDetectStep0To1 = new int[sampleGap * SLOPE_WINDOW];
		Arrays.fill(vecamp, 0.0);
		Arrays.fill(smallStepDetectStep0To1, 0);
		Arrays.fill(tsmallStepDetectStep0To1, 0);

		AccX = new double[AXIS_BUFFER_SIZE];
		AccY = new double[AXIS_BUFFER_SIZE];
		AccZ = new double[AXIS_BUFFER_SIZE];
		Arrays.fill(AccX, 0.0);
		Arrays.fill(AccY, 0.0);
		Arrays.fill(AccZ, 0.0);
		mAxisChangeDiffSum = 0;
		mAxisChangeDetected = false;
	}

	public void estimate(float x, float y, float z) {

		double inValueX = x;
		double inValueY = y;
		double inValueZ = z;
		// param is 1/25 = 0.04, so averageMagnitude is an exponential moving average that gives
		// each new sample a weight of 0.04.
		double param = 1.0 / (sampleGap * SAMPLE_SCALE);
		double oneSubParam = 1.0 - param;
		double gravity = 9.8;
		double inVector = Math.sqrt(inValueX * inValueX + inValueY * inValueY + inValueZ * inValueZ) - gravity;

		// sudden rise of the magnitude:
		if (inVector - lastMagnitude > JERK_THRESHOLD) {
			mEstimationMovementBurst1 = 10;
		}
		lastMagnitude = inVector;

		// detection movement:
		averageMagnitude = averageMagnitude * oneSubParam + inVector * param;
		if (inVector > PEAK_THRESHOLD)
			mEstimationMovementBurst = 5;

		// drop the samples that leave the windows
		sumStep -= vecamp[bufferIndex];
		if (vecamp[bufferIndex] > 0.0)
			countVibStep--;
		vecamp[bufferIndex] = 0;

		sumDrive -= smallStepDetectStep0To1[driveIndex];

		smallStepDetectStep0To1[driveIndex] = 0;
		if (sumDrive < 0) {
			sumDrive = 0;
		}

		sumSemiWalk -= tsmallStepDetectStep0To1[semiWalkIndex];
		tsmallStepDetectStep0To1[semiWalkIndex] = 0;
		if (sumSemiWalk < 0) {
			sumSemiWalk = 0;
		}

		// A swing ends when a rising signal drops below the average. For example, minPeak -1.0 and
		// maxPeak 3.5 give 4.5 > 3, which is clamped into [1, 6] and stored as a step. A swing of
		// 2.0 counts as a drive peak and as slight movement. A swing of 0.3 counts only as slight
		// movement. minPeak starts at 0 after init.
		if (peakPattern == STATE_RISING) {
			if (inVector > maxPeak) {

				maxPeak = inVector;
			}

			if (inVector < averageMagnitude) {
				if (Math.abs(maxPeak - minPeak) > PEAK_THRESHOLD) {
					double tmp = Math.min(Math.max(Math.abs(maxPeak - minPeak), MIN_STEP_AMPLITUDE),
							MAX_STEP_AMPLITUDE);

					vecamp[bufferIndex] = tmp;
					sumStep += vecamp[bufferIndex];
					countVibStep++;

				} else {
					if (Math.abs(maxPeak - minPeak) > SMALL_STEP_THRESHOLD) {
						smallStepDetectStep0To1[driveIndex] = 1;
						sumDrive++;
					}

				}

				if (Math.abs(maxPeak - minPeak) > FLAT_TOLERANCE) {

					tsmallStepDetectStep0To1[semiWalkIndex] = 1;
					sumSemiWalk++;
				}

				// peak to valley , -1 value
				peakPattern = -1;
				minPeak = inVector;

			}
		} else if (peakPattern == -1) {
			if (inVector < minPeak) {
				minPeak = inVector;
			}

			if (inVector > averageMagnitude) {
				peakPattern = 1;
				maxPeak = inVector;

			}
		}
		// All three write indexes advance together and wrap independently at the end of their own
		// window.
		bufferIndex++;
		driveIndex++;
		semiWalkIndex++;
		if (bufferIndex >= sampleGap * 15) {
			bufferIndex = 0;
		}
		if (driveIndex >= sampleGap * STEP_WINDOW) {
			driveIndex = 0;
		}

		if (semiWalkIndex >= sampleGap * SLOPE_WINDOW) {
			semiWalkIndex = 0;
		}
		// The statuses latch on and are lowered only by decWalking and decDriving. Walking needs a
		// total of 60 within 75 samples, for example ten swings clamped to 6.0. Driving needs 15
		// drive peaks within 100 samples.
		if (sumStep >= 60.0) {
			walkStatus = 1;
		}
		if (sumDrive >= DRIVE_SUM_LIMIT) {
			driveStatus = 1;
		}

		// Measured on the history before the current sample is shifted in.
		mAxisChangeDiffSum = calcAxisDiff(AccX) + calcAxisDiff(AccY) + calcAxisDiff(AccZ);

		if (mAxisChangeDiffSum > AXIS_HISTORY_SPAN) {
			// Stays true until gotAxisChangeDetected clears it. The time is wall-clock
			// milliseconds.
			mAxisChangeDetected = true;
			mLastTimeAxisChangeDetected = System.currentTimeMillis();
		}

		// After the shift, the extremes cover the current sample plus history slots 1 to 15. The
		// oldest value falls off the end.
		double maxY = inValueY;
		double maxX = inValueX;
		double minY = inValueY;
		double minX = inValueX;

		for (int counter = AXIS_BUFFER_SIZE - 1; counter > 0; counter--) {
			AccX[counter] = AccX[counter - 1];
			AccY[counter] = AccY[counter - 1];
			AccZ[counter] = AccZ[counter - 1];

			minY = Math.min(minY, AccY[counter]);
			minX = Math.min(minX, AccX[counter]);
			maxY = Math.max(maxY, AccY[counter]);
			maxX = Math.max(maxX, AccX[counter]);
		}
		AccX[0] = inValueX;
		AccY[0] = inValueY;
		AccZ[0] = inValueZ;

		// When X or Y stays above 7 or below -7 across all 16 samples, confidence rises by one.
		// Any break resets it, so the cap of 10 is reached after 10 consecutive qualifying
		// samples.
		if (minY > 7.0 || minX > 7.0 || maxY < -7.0 || maxX < -7.0) {
			driveConfidence++;
		} else {
			driveConfidence = 0;
		}
		if (driveConfidence > DRIVE_COUNT_LIMIT) {
			driveConfidence = DRIVE_COUNT_LIMIT;
		}
	}

	/**
	 * Compares slots 0 to 7 with slots 8 to 15, counts differences above 2 and below -2, and
	 * returns the larger count (0 to 8). Three axes at 6 each give 18, which is above 15 and sets
	 * the detection flag.
	 */
	public int calcAxisDiff(double[] accBuffer) {
		int countX = 0;
		int countY = 0;

		for (int counter = 0; counter <= AXIS_HISTORY_SPAN - AXIS_COMPARE_OFFSET; counter++) {

			double tempval = accBuffer[counter] - accBuffer[counter + AXIS_COMPARE_OFFSET];

			if (tempval > 2.0)
				countX++;
			if (tempval < -2.0)
				countY++;

		}
		return (countX > countY ? countX : countY);
	}

	public int getMovement() {
		// Equals 1 for the five decMovement calls after a sample above 3.0.
		return mEstimationMovementBurst > 0 ? 1 : 0;
	}

	public int getMovement1() {
		return mEstimationMovementBurst1 > 0 ? 1 : 0;
	}

	public int getSlightMovement() {
		return sumSemiWalk > 0 ? 1 : 0;
	}

	public int getAxisChangeDiffSum() {
		return mAxisChangeDiffSum;
	}

	public boolean getDrivePosition() {
		// True only while the confidence sits at its cap.
		return driveConfidence == DRIVE_COUNT_LIMIT;
	}

	public boolean getAxisChangeDetected() {
		return mAxisChangeDetected;
	}

	public void gotAxisChangeDetected() {
		mAxisChangeDetected = false;
	}

	public void decMovement() {
		if (mEstimationMovementBurst > 0) {
			mEstimationMovementBurst--;
		}
	}

	public void decMovement1() {
		if (mEstimationMovementBurst1 > 0) {
			mEstimationMovementBurst1--;
		}
	}

	public void decDriving() {
		if (driveStatus > 0) {
			driveStatus--;
		}
	}

	public void decSumDrive() {
		// Lowers the running sum without emptying a window slot.
		if (sumDrive > 0) {
			sumDrive--;
		}
	}

	public int getSumDrive() {
		return sumDrive;
	}

	public int getDriveState() {
		return driveStatus > 0 ? 1 : 0;
	}

	public int getWalkState() {
		return walkStatus > 0 ? 1 : 0;
	}

	public void decWalking() {
		if (walkStatus > 0) {
			walkStatus--;
		}
	}

	public int getStepCount() {
		// Number of step-sized swings still inside the 75-sample window.
		return countVibStep;
	}

	public long getmLastTimeAxisChangeDetected() {
		return mLastTimeAxisChangeDetected;
	}
}
