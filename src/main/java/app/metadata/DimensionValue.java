/*
 * Holds a resolution as an internal unit code (1 inches, 2 centimetres, 0 unset) plus an integer
 * value. The setters pick unit and value together, and parse reads back the "in:"/"cm:" strings
 * that toSpecString builds. convertUnit rescales by 2.54 when switching units, and any unknown
 * unit input clears both fields.
 */
package app.metadata;

import android.content.Context;
import app.format.UnitConverter;

/**
 * 해상도 단위(인치/센티미터)와 픽셀 값을 내부 표현으로 관리한다.
 */
public class DimensionValue {
    /**
     * Every path that sets this to 0 also sets value to 0, so an unset unit never carries a stale
     * number.
     */
    private int unit = 0;
    private int value = 0;

    public int getUnit() {
        return unit;
    }

    /**
     * Keeps val as given, zero or negative included, for u 1 or 2; unlike setValueInUnit it does
     * not clear on a non-positive val.
     */
    public void setValueUnit(int val, int u) {
        if (u == 1) {
            unit = 1;
            value = val;
        } else if (u == 2) {
            unit = 2;
            value = val;
        } else {
            unit = 0;
            value = 0;
        }
    }

    /**
     * Returns the external code that setUnitCodeValue maps back to this unit: inches give 2 and
     * centimetres give 3. Unset gives 1, which setUnitCodeValue treats as unknown and clears.
     */
    public int nextUnit() {
        if (unit == 1) {
            return 2;
        }
        if (unit == 2) {
            return 3;
        }
        return 1;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unset unit yields 1 rather than 0; getPixelValue returns the same result in every case.
     */
    public int getValueInPixels() {
        if (unit == 1) {
            return value;
        }
        if (unit == 2) {
            return value;
        }
        return 1;
    }

    public int getPixelValue() {
        if (unit == 1) {
            return value;
        }
        if (unit == 2) {
            return value;
        }
        return 1;
    }

    public boolean isValid() {
        // 값 범위 유효성 검사
        return unit != 0 && value > 0;
    }

    public void clear() {
        unit = 0;
        value = 0;
    }

    public String toSpecString() {
        // 직렬화용 고정 형식(in:값 / cm:값) 생성
        if (unit == 1) {
            return "in:" + value;
        }
        if (unit == 2) {
            return "cm:" + value;
        }
        // Unset gives an empty string, which parse turns back into the cleared state; a unit with
        // value 0 still yields "in:0" or "cm:0".
        return "";
    }

    /**
     * Expects the codes from nextUnit (2 selects inches, 3 centimetres), and a non-positive val
     * clears before the code is checked.
     */
    public void setUnitCodeValue(int u, int val) {
        if (val <= 0) {
            unit = 0;
            value = 0;
        } else if (u == 2) {
            unit = 1;
            value = val;
        } else if (u == 3) {
            unit = 2;
            value = val;
        } else {
            unit = 0;
            value = 0;
        }
    }

    /**
     * Does nothing if the unit is unset or already the target. Example: 300 px/in to cm gives
     * round(300 / 2.54) = 118, and back gives round(118 * 2.54) = round(299.72) = 300.
     */
    public void convertUnit(int targetUnit) {
        if (unit == 1) {
            if (targetUnit == 2) {
                unit = 2;
                value = Math.round(value / 2.54f);
            }
        } else if (unit == 2) {
            if (targetUnit == 1) {
                unit = 1;
                value = Math.round(value * 2.54f);
            }
        }
    }

    public int getUnitCode() {
        if (unit == 1) {
            return 1;
        }
        if (unit == 2) {
            return 2;
        }
        return 0;
    }

    public void parse(String spec) {
        // in:/cm: 형식(접두어가 없으면 인치)을 해석해 내부 단위/값으로 복원
        if (spec == null || spec.isEmpty()) {
            unit = 0;
            value = 0;
            return;
        }
        // "in:" splits into one part because trailing empty strings are dropped, so it reaches the
        // bare-number branch, fails to parse and leaves inches with value 0.
        String[] parts = spec.split(":");
        if (parts.length >= 2) {
            if ("in".equals(parts[0])) {
                unit = 1;
                try {
                    // A non-numeric value becomes 0, leaving unit 1 with value 0, which isValid
                    // rejects.
                    value = Math.max(Integer.parseInt(parts[1]), 0);
                    value = Math.min(value, 12700);
                } catch (Exception e) {
                    value = 0;
                }
            } else if ("cm".equals(parts[0])) {
                unit = 2;
                try {
                    value = Math.max(Integer.parseInt(parts[1]), 0);
                    value = Math.min(value, 5000);
                } catch (Exception e) {
                    value = 0;
                }
            } else {
                unit = 0;
                value = 0;
            }
        } else {
            // With no colon the whole string counts as inches, e.g. "300" gives unit 1 and value
            // 300.
            unit = 1;
            try {
                value = Math.max(Integer.parseInt(spec), 0);
                value = Math.min(value, 12700);
            } catch (Exception e) {
                value = 0;
            }
        }
    }

    public String toDisplayString() {
        if (value <= 0) {
            return "";
        }
        if (unit == 1) {
            return value + " px/in";
        }
        if (unit == 2) {
            return value + " px/cm";
        }
        return "";
    }

    public String toLocalizedString(Context context) {
        if (value <= 0) {
            return "";
        }
        if (unit == 1) {
            return value + " " + UnitConverter.unitLabel(context, 0) + "/" + UnitConverter.unitLabel(context, 1);
        }
        if (unit == 2) {
            return value + " " + UnitConverter.unitLabel(context, 0) + "/" + UnitConverter.unitLabel(context, 3);
        }
        return "";
    }

    public void setValueInUnit(int u, int val) {
        if (val <= 0) {
            unit = 0;
            value = 0;
        } else if (u == 1) {
            unit = 1;
            value = val;
        } else if (u == 2) {
            unit = 2;
            value = val;
        } else {
            unit = 0;
            value = 0;
        }
    }

    /**
     * A null source clears this value.
     */
    public void copyFrom(DimensionValue src) {
        if (src != null) {
            unit = src.unit;
            value = src.value;
        } else {
            unit = 0;
            value = 0;
        }
    }
}
