/*
 * Parses a text resource into two lists of StateRow rules, then maps two doubles and two integer
 * indexes to a row code. The constructor splits the resource into lines and fields using
 * separators built by decodeString. When a line's upper X or lower X is zero it becomes a default
 * row matched on index ranges alone; otherwise it becomes a rectangle row. findState tries
 * rectangles first, then defaults, then the caller's fallback code, writes the row's two values
 * into vals and leaves a readable description in DebugString. A parse failure stops reading at
 * that line, keeps the rows already added, and is recorded in ExceptionStr.
 */
package fenronor.pd.service;

import java.util.ArrayList;
import java.util.List;

public class ModeByTimeLocation {
	public String DebugString = null;
	public String ExceptionStr = "";
	
	/**
	 * A rule with inclusive integer index ranges and exclusive double bounds, plus the code and
	 * two values that a match returns.
	 */
	public static class StateRow {
		private static final byte[] rowStringTable = {47, 66, -23, -83, -57, 4, -1, 5, 70, -67, 8, 21, 9, 50, -67, 8,
				3, 67, -74, 21, 6, 18, 53, 36, -73, 9, 18, 57, 0, 10, 10, 10, 10, 20, -58, 13, -14, 73, 36};
		private static int rowTableKey = 134;

		int xMin;
		int xMax;
		int yMin;
		int yMax;
		double upperX;
		double lowerX;
		double lowerY;
		double upperY;
		long rowCode;
		String label;
		int valueA;
		int valueB;

		/**
		 * The double parameters come in the order upperX, lowerY, lowerX, upperY, which differs
		 * from the field order.
		 */
		public StateRow(int xMin_, int xMax_, int yMin_, int yMax_, double upperX_,
				double lowerY_, double lowerX_, double upperY_, long rowCode_,
				String label_, int valueA_, int valueB_) {

			xMin = xMin_;
			xMax = xMax_;
			yMin = yMin_;
			yMax = yMax_;

			upperX = upperX_;
			lowerX = lowerX_;
			lowerY = lowerY_;
			upperY = upperY_;

			rowCode = rowCode_;
			label = label_;
			
			valueA = valueA_;
			valueB = valueB_;
		}

		@Override
		public String toString() {
			String res = decodeRowString(rowStringTable[10], rowStringTable[16], rowStringTable[28]);
			res +=(xMin) + decodeRowString(rowStringTable[28], rowStringTable[28], rowStringTable[28] | 0x1b);
			res +=(xMax) + decodeRowString(rowStringTable[20], rowStringTable[35], rowStringTable[35]);
			res +=(yMin) + decodeRowString(rowStringTable[28], rowStringTable[28], rowStringTable[28] | 0x1b);
			res +=(yMax) + decodeRowString(rowStringTable[7], rowStringTable[35], 27);
			res +=(label) + decodeRowString(rowStringTable[7], rowStringTable[35], rowStringTable[11] + 1);
			res +=(rowCode) + decodeRowString(rowStringTable[5], rowStringTable[35], rowStringTable[10] - 1);
			res +=(valueA) + decodeRowString(rowStringTable[5], rowStringTable[35], rowStringTable[35] + 4);
			res +=(valueB) + decodeRowString(rowStringTable[16], rowStringTable[35], rowStringTable[16]);

			return res;
		}

		// builds a string from the running sum of the table bytes
		private static String decodeRowString(int lastIndex, int start, int offset) {
			// Output has lastIndex+1 bytes. The first is 45-start, and each following byte
			// subtracts the next table byte, starting at index 31-offset, and adds 10.
			int position = 0;
			int tablePos = 31 - offset;
			byte[] array = rowStringTable;
			int value = 45 - start;
			int count = lastIndex + 1;
			byte[] buffer = new byte[count];
			int size = count - 1;
			if (array == null) {
				tablePos++;
				value = size + -value + 10;
			}
			while (true) {
				buffer[position] = (byte) value;
				if (position == size) {
					// This String constructor maps each byte to one char with a zero high byte,
					// and intern returns the shared instance.
					return new String(buffer, 0).intern();
				}
				position++;
				byte step = array[tablePos];
				tablePos++;
				value = value + -step + 10;
			}
		}
	}

	private List<StateRow> rects = new ArrayList<StateRow>();
	private List<StateRow> defaults = new ArrayList<StateRow>();

	public ModeByTimeLocation() {
	}

	public ModeByTimeLocation(String timeLocationResource) {
		if (timeLocationResource == null) {
			// A null resource leaves both lists empty, so findState always falls back to the
			// caller's code.
			return;
		}

		try {
			resetTables();

			byte lineSeparator = stringTable[17];
			// String.split takes its separators as regular expressions. Fields 0 to 3 are the
			// index ranges, 5 the label, 7 the row code, 9 and 10 the two values, and 4 two
			// coordinate pairs.
			String[] lines = timeLocationResource.split(decodeString(lineSeparator, lineSeparator, -stringTable[15]));
			for (int i = 0; i < lines.length; i++) {
				String[] parts = lines[i].split(decodeString(-stringTable[9], stringTable[17], -stringTable[15]));

				String[] insPart = parts[4].split(decodeString(tableKey & 0x5c, stringTable[17], -stringTable[15]));
				// The first pair gives upperX and lowerY; the second gives lowerX and upperY.
				double upperX = Double.valueOf(insPart[0].split(decodeString(tableKey & 0xe, stringTable[17], -stringTable[15]))[0]);
				double lowerY = Double.valueOf(insPart[0].split(decodeString(tableKey & 0xe, stringTable[17], -stringTable[15]))[1]);
				double lowerX = Double.valueOf(insPart[1].split(decodeString(tableKey & 0xe, stringTable[17], -stringTable[15]))[0]);
				double upperY = Double.valueOf(insPart[1].split(decodeString(tableKey & 0xe, stringTable[17], -stringTable[15]))[1]);
				// An exact zero in either X bound turns the line into a default row, so its
				// coordinates and label are dropped.
				if (upperX==0 || lowerX==0) {
					addDefault(
						Integer.valueOf(parts[0]), Integer.valueOf(parts[1]),
						Integer.valueOf(parts[2]), Integer.valueOf(parts[3]),
						Integer.valueOf(parts[7]), Integer.valueOf(parts[9]), Integer.valueOf(parts[10]));
				} else {
					addRect(
						Integer.valueOf(parts[0]), Integer.valueOf(parts[1]),
						Integer.valueOf(parts[2]), Integer.valueOf(parts[3]),
						upperX, lowerY, lowerX, upperY,
						Integer.valueOf(parts[7]), parts[5], Integer.valueOf(parts[9]), Integer.valueOf(parts[10]));
				}

			}
		} catch (Exception e) {
			// A missing field or a non-numeric value ends parsing here; rows from earlier lines
			// stay in the lists.
			e.printStackTrace();
			ExceptionStr = e.toString();
		}
	}

	public void resetTables() {

		if (rects != null)
			rects.clear();

		if (defaults != null)
			defaults.clear();
	}

	public void addRect(int xMin_, int xMax_, int yMin_, int yMax_,
			double upperX_, double lowerY_, double lowerX_, double upperY_,
			long rowCode_, String label_, int valueA_, int valueB_) {

		StateRow newRowObj = new StateRow(xMin_, xMax_, yMin_, yMax_, upperX_,
				lowerY_, lowerX_, upperY_, rowCode_, label_,
				valueA_, valueB_);
		rects.add(newRowObj);

	}

	public void addDefault(int xMin, int xMax, int yMin, int yMax,
			long rowCode, int valueA, int valueB) {
		// Default rows get zero bounds and a fixed label built by decodeString. Their bounds are
		// never tested.
		byte labelLength = stringTable[27];
		StateRow newRowObj = new StateRow(xMin, xMax, yMin, yMax, 0, 0, 0, 0,
				rowCode, decodeString(72, labelLength, labelLength | 0x1c), valueA, valueB);
		defaults.add(newRowObj);
	}

	/**
	 * The loops do not stop at a match, so the last matching row in list order wins. vals needs at
	 * least two slots and is written only when a row matches.
	 */
	long findState(double xVal, double yVal, int xValInd, int yValInd,
			long defaultRowCode, int[] vals) {
		StateRow tmpRowObj;
		long res = -1;

		for (int i = 0; i < rects.size(); i++) {
			tmpRowObj = rects.get(i);
			if ((xVal < tmpRowObj.upperX && xVal > tmpRowObj.lowerX)
					&& (yVal < tmpRowObj.upperY && yVal > tmpRowObj.lowerY)
					&& (xValInd >= tmpRowObj.xMin && xValInd <= tmpRowObj.xMax)
					&& (yValInd >= tmpRowObj.yMin && yValInd <= tmpRowObj.yMax)) {
				res = tmpRowObj.rowCode;
				vals[0] = tmpRowObj.valueA; 
				vals[1] = tmpRowObj.valueB;
				DebugString = tmpRowObj.toString();
			}
		}

		// -1 doubles as the no-match marker, so a rectangle whose code is -1 still lets the
		// defaults be tried.
		if (res == -1) // If not in the coordinates range then
		{
			for (int i = 0; i < defaults.size(); i++) {
				tmpRowObj = defaults.get(i);
				if ((xValInd >= tmpRowObj.xMin && xValInd <= tmpRowObj.xMax)
						&& (yValInd >= tmpRowObj.yMin && yValInd <= tmpRowObj.yMax)) { // index
					res = tmpRowObj.rowCode;
					vals[0] = tmpRowObj.valueA; 
					vals[1] = tmpRowObj.valueB;
					DebugString = tmpRowObj.toString();
				}
			}
		}

		// In the fallback case vals is left untouched, and DebugString lists the inputs and both
		// list sizes.
		if (res == -1) {
			byte firstLength = stringTable[14];
			int firstStart = firstLength + 3;
			DebugString = decodeString(firstLength, firstStart, firstStart + 5) + xValInd
					+ decodeString(78, stringTable[14], -stringTable[15]) + yValInd
					+ decodeString(70, stringTable[27], stringTable[25]) + xVal
					+ decodeString(70, stringTable[27], stringTable[7]) + yVal
					+ decodeString(78, 6, stringTable[22] + 1) + rects.size()
					+ decodeString(62, -stringTable[38], stringTable[3]) + defaults.size();
			res = defaultRowCode;
		}
		
		// The stored parse error is appended on every call.
		DebugString = DebugString + ExceptionStr;

		return res;
	}

	private static final byte[] stringTable = {51, 33, -103, -1, 1, 1, -19, 22, 17, -21, -69, 29, -29, -11, 4, -8,
			-40, 0, 0, -10, 68, -3, 24, -60, -11, 19, -55, 3, -1, -49, -33, 22, 17, -21, -69, 29, 1, -1, -9};
	private static int tableKey = 183;

	// builds a string from the running sum of the table bytes
	private static String decodeString(int firstValue, int lastIndex, int offset) {
		// Produces lastIndex+1 bytes: the first is firstValue+38, and each next one adds the table
		// byte that follows, starting at index offset+5. With lastIndex 2 the bytes are v,
		// v+t[offset+5] and v+t[offset+5]+t[offset+6].
		byte[] array = stringTable;
		int value = firstValue + 38;
		int count = lastIndex + 1;
		int tablePos = offset + 4;
		int position = 0;
		byte[] buffer = new byte[count];
		int size = count - 1;
		if (array == null) {
			value = tablePos + value;
		}
		while (true) {
			tablePos++;
			buffer[position] = (byte) value;
			if (position == size) {
				return new String(buffer, 0).intern();
			}
			position++;
			value += array[tablePos];
		}
	}
}
