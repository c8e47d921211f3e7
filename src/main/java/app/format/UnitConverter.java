/*
 * Converts lengths between pixels, inches, millimeters, centimeters and meters, which are
 * identified by the int constants, and formats them as text. parseUnit and unitSuffix map
 * constants to and from short codes. The rounding and minimum helpers adjust values per unit, and
 * unitLabel supplies localized names. Unrecognized unit values fall through to each method's final
 * branch.
 */
package app.format;

import android.content.Context;

import app.res.LocaleManager;

public class UnitConverter {

	// unit types
	public static final int UNIT_PIX = 0;
	public static final int UNIT_INCH = 1;
	public static final int UNIT_MILLIMETER = 2;
	public static final int UNIT_CENTIMETER = 3;
	public static final int UNIT_METER = 4;

	/**
	 * Unknown or null codes return defaultUnit unchanged.
	 */
	public static int parseUnit(String unitShort, int defaultUnit) {
		if ("px".equals(unitShort)) {
			return UNIT_PIX;
		} else if ("in".equals(unitShort)) {
			return UNIT_INCH;
		} else if ("mm".equals(unitShort)) {
			return UNIT_MILLIMETER;
		} else if ("cm".equals(unitShort)) {
			return UNIT_CENTIMETER;
		} else if ("m".equals(unitShort)) {
			return UNIT_METER;
		} else {
			return defaultUnit;
		}
	}

	public static String unitSuffix(int type) {
		if (type == UNIT_PIX) {
			return "px";
		} else if (type == UNIT_INCH) {
			return "in";
		} else if (type == UNIT_MILLIMETER) {
			return "mm";
		} else if (type == UNIT_CENTIMETER) {
			return "cm";
		} else if (type == UNIT_METER) {
			return "m";
		} else {
			return "";
		}
	}

	/**
	 * Pixels and millimeters round to whole numbers, centimeters to tenths, and inches, meters and
	 * unknown units to thousandths.
	 */
	public static float roundForUnit(float value, int type) {
		if (type == UNIT_PIX) {
			return Math.round(value);
		} else if (type == UNIT_INCH) {
			return roundToThousandth(value);
		} else if (type == UNIT_MILLIMETER) {
			return Math.round(value);
		} else if (type == UNIT_CENTIMETER) {
			return roundToTenth(value);
		} else if (type == UNIT_METER) {
			return roundToThousandth(value);
		} else {
			return roundToThousandth(value);
		}
	}

	/**
	 * Clamps to a per-unit floor: 1 for pixels and millimeters, a tenth for centimeters, and a
	 * thousandth for meters and unknown units.
	 */
	public static float minForUnit(float v, int type) {
		if (type == UNIT_PIX) {
			return Math.max(v, 1f);
		} else if (type == UNIT_INCH) {
			return Math.max(v, 0.039f);
		} else if (type == UNIT_MILLIMETER) {
			return Math.max(v, 1f);
		} else if (type == UNIT_CENTIMETER) {
			return Math.max(v, 1f * 0.1f);
		} else if (type == UNIT_METER) {
			return Math.max(v, 1f * 0.001f);
		} else {
			return Math.max(v, 1f * 0.001f);
		}
	}

	private static float roundToTenth(float v) {
		// Adds half a step, then truncates toward zero, which rounds half up for non-negative
		// values; for example, 2.46 gives (int) 25.1 = 25, which becomes 2.5.
		return (int) (10 * (v + 0.05f)) / 10f;
	}

	private static float roundToThousandth(float v) {
		return (int) (1000 * (v + 0.0005f)) / 1000f;
	}

	/**
	 * Pixels and millimeters are truncated to int, while other units print the full float; for
	 * example, 2.5 cm gives "2.5".
	 */
	public static String formatValueShort(float value, int unitType) {
		if (unitType == UNIT_PIX) {
			return "" + ((int) value);
		}
		if (unitType == UNIT_MILLIMETER) {
			return "" + ((int) value);
		}

		return "" + value;
	}

	/**
	 * Truncates to int for pixels, inches, centimeters and meters; millimeters and unknown units
	 * print the full float.
	 */
	public static String formatValue(float value, int unitType) {
		if (unitType == UNIT_PIX) {
			return "" + ((int) value);
		}
		if (unitType == UNIT_INCH) {
			return "" + ((int) value);
		}
		if (unitType == UNIT_CENTIMETER) {
			return "" + ((int) value);
		}
		if (unitType == UNIT_METER) {
			return "" + ((int) value);
		}

		return "" + value;
	}

	/**
	 * Builds "left x top - right x bottom (label)"; for example, pixel values give "10 x 20 - 110
	 * x 220" followed by the localized pixel label.
	 */
	public static String formatDimensions(Context context, float left, float top, float right, float bottom, int unit) {
		StringBuilder b = new StringBuilder();
		b.append(UnitConverter.formatValueShort(left, unit)).append(" x ").append(formatValueShort(top, unit));
		b.append(" - ").append(UnitConverter.formatValueShort(right, unit)).append(" x ").append(formatValueShort(bottom, unit));
		b.append(" (").append(UnitConverter.unitLabel(context, unit)).append(")");
		return b.toString();
	}

	public static float snapForUnit(float realUnitValue, int type) {
		if (type == UNIT_INCH) {
			return Math.round(Math.max(realUnitValue, 2.54f));
		} else if (type == UNIT_MILLIMETER) {
			return roundToTenth(Math.max(realUnitValue, 0.1f));
		} else if (type == UNIT_CENTIMETER) {
			return Math.round(Math.max(realUnitValue, 1f));
		} else if (type == UNIT_METER) {
			return Math.round(Math.max(realUnitValue, 100));
		} else {
			return Math.round(Math.max(realUnitValue, 100));
		}
	}

	/**
	 * Unknown unit types give an empty label.
	 */
	public static String unitLabel(Context context, int type) {
		if (type == UNIT_PIX) {
			return LocaleManager.getString2(context, 182);
		} else if (type == UNIT_INCH) {
			return LocaleManager.getString2(context, 183);
		} else if (type == UNIT_MILLIMETER) {
			return LocaleManager.getString2(context, 184);
		} else if (type == UNIT_CENTIMETER) {
			return LocaleManager.getString2(context, 185);
		} else if (type == UNIT_METER) {
			return LocaleManager.getString2(context, 186);
		} else {
			return "";
		}
	}

	public static float convertUnit(float value, int srcUnitType, int dstUnitType) {
		if (srcUnitType == dstUnitType) {
			return value;
		}

		if (srcUnitType == UNIT_MILLIMETER) {
			value *= 1000;
		} else if (srcUnitType == UNIT_CENTIMETER) {
			value *= 100;
		} else if (srcUnitType == UNIT_METER) {
			value *= 1;
		} else {
			value = value * 1000 / 25.4f;
		}

		if (dstUnitType == UNIT_MILLIMETER) {
			return value / 1000;
		} else if (dstUnitType == UNIT_CENTIMETER) {
			return value / 100;
		} else if (dstUnitType == UNIT_METER) {
			return value;
		} else {
			return value * 25.4f / 1000;
		}
	}

	/**
	 * Equal types return the value unchanged. Otherwise the value is converted to millimeters and
	 * then to the target unit; for example, 2 in becomes 50.8 mm and then 5.08 cm.
	 */
	public static float convertValue(float value,int fromType,float ppi,int dpi,int destType){
		if(fromType==destType){
			return value;
		}
		if(fromType==UnitConverter.UNIT_INCH){
			value=value*25.4f;
		}else if(fromType==UnitConverter.UNIT_MILLIMETER){
		}else if(fromType==UnitConverter.UNIT_CENTIMETER){
			value=value*10f;
		}else if(fromType==UnitConverter.UNIT_METER){
			value=value*1000f;
		}else{
			value=value/convertUnit(ppi,dpi,UnitConverter.UNIT_MILLIMETER);
		}
		if(destType==UnitConverter.UNIT_INCH){
			value=value/25.4f;
		}else if(destType==UnitConverter.UNIT_MILLIMETER){
		}else if(destType==UnitConverter.UNIT_CENTIMETER){
			value=value/10f;
		}else if(destType==UnitConverter.UNIT_METER){
			value=value/1000f;
		}else{
			value=value*convertUnit(ppi,dpi,UnitConverter.UNIT_MILLIMETER);
		}
		return value;
	}

}
