/*
 * Holds a latitude/longitude pair and converts it between decimal degrees and degree-minute-second
 * forms. The constructor splits each axis once into degrees, minutes, seconds and an N/S/E/W
 * letter, kept in final fields that toDmsString and the get...Parts methods read. fromDms,
 * fromStrings and parseCoordinates build instances from DMS numbers, comma-separated DMS text or
 * free text, and return null when the built coordinate fails isValid. formatDms writes the
 * comma-separated shape that parseCoordinate reads back, and decimal output is rounded to seven
 * places.
 */
package app.metadata;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeoCoordinate {
	/**
	 * Groups 1–4 are the first axis (degrees, minutes, optional seconds with comma or dot
	 * decimals, letter) and groups 5–8 the second. Degrees end in °, d or a space, minutes in ', m
	 * or a space, and seconds may carry ", '' or s. The axes may be joined by a space, comma,
	 * semicolon or slash, as in 40°26'46"N 79°58'56"W.
	 */
	private static final Pattern DMS_PATTERN = Pattern.compile("^\\s*" +
            "(\\d{1,3})\\s*[°d ]\\s*" +
            "([0-6]?\\d)\\s*['m ]\\s*" +
            "(?:([0-6]?\\d(?:[,.]\\d+)?)\\s*(?:\"|''|s)?)?\\s*" +
            "([NSEW])" +
            "[ ,;/]?\\s*" +
            "(\\d{1,3})\\s*[°d ]\\s*" +
            "([0-6]?\\d)\\s*['m ]\\s*" +
            "(?:([0-6]?\\d(?:[,.]\\d+)?)\\s*(?:\"|''|s)?)?\\s*" +
            "([NSEW])" +
            "$", Pattern.CASE_INSENSITIVE
    );

    /**
     * Kept unrounded; rounding happens only when values are read or printed.
     */
    private final double latitude, longitude;
    private final String latitudeRef, longitudeRef;
    /**
     * Filled once by splitDms: degrees and minutes are whole numbers, seconds keep their fraction.
     */
    private final double latDegrees, latMinutes, latSeconds;
    private final double lonDegrees, lonMinutes, lonSeconds;

    public GeoCoordinate(final double latitude, final double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;

        double[] latAxis = new double[3];
        this.latitudeRef = splitDms(latitude, true, latAxis);
        this.latDegrees = latAxis[0];
        this.latMinutes = latAxis[1];
        this.latSeconds = latAxis[2];

        double[] lonAxis = new double[3];
        this.longitudeRef = splitDms(longitude, false, lonAxis);
        this.lonDegrees = lonAxis[0];
        this.lonMinutes = lonAxis[1];
        this.lonSeconds = lonAxis[2];
    }

    /**
     * Rounds to seven decimals by scaling: 12.345678951 becomes 123456789.51, rounds to 123456790,
     * then divides back to 12.345679.
     */
    public static double roundCoordinate(final double coordinate) {
        return (double) Math.round(coordinate * 10000000d) / 10000000d;
    }

	/**
	 * Rounds 59.9996 to 60.0, a value formatDmsAxis must then carry into the minutes.
	 */
	private static double roundToThousandths(final double value) {
		return Math.round(value * 1000d) / 1000d;
    }

    public String toDecimalString() {
        return roundCoordinate(latitude) + ", " + roundCoordinate(longitude);
    }

    /**
     * The form map pickers and location lists store: "lat, lon" in decimal degrees.
     */
    public String toCoordinateString() {
        return toDecimalString();
    }

    /**
     * The normalised text of a GPS field, the DMS form; the metadata model compares it with its
     * original text to tell whether the location was edited.
     */
    public String toValueString() {
        return toDmsString();
    }

    public double getLongitude() {
        return roundCoordinate(longitude);
    }

    public String getLatitudeDms() {
        return formatDms(latitude, true);
    }

    public String getLongitudeDms() {
        return formatDms(longitude, false);
    }

    /**
     * NaN fails every comparison, so it needs its own check; the bounds themselves are allowed.
     */
    public boolean isValid() {
        if (Double.isNaN(latitude) || latitude < -90 || latitude > 90)
            return false;
        if (Double.isNaN(longitude) || longitude < -180 || longitude > 180)
            return false;
        return true;
    }

    /**
     * The caller supplies an array of at least three slots; returns N or S.
     */
    public String getLatitudeParts(final double[] axis) {
        axis[0] = latDegrees;
        axis[1] = latMinutes;
        axis[2] = latSeconds;
        return latitudeRef;
    }

    public String getLongitudeParts(final double[] axis) {
        axis[0] = lonDegrees;
        axis[1] = lonMinutes;
        axis[2] = lonSeconds;
        return longitudeRef;
    }

    public double getLatitude() {
        return roundCoordinate(latitude);
    }

    /**
     * Uppercases with Locale.US so lowercase letters accepted by the case-insensitive pattern
     * count; E, W and anything else give false.
     */
    private static boolean isNorthOrSouth(final String axisRef) {
        String axis = axisRef.toUpperCase(java.util.Locale.US);
        return "N".equals(axis) || "S".equals(axis);
    }

    /**
     * Whole values print without ".0": 30.0 gives "30", 30.5 gives "30.5".
     */
    private static String formatDecimal(final double value) {
        int asInt = (int)value;
        if (asInt == value)
            return "" + asInt;
        else
            return "" + value;
    }

    /**
     * Latitude -33.5 splits into 33, 30, 0 and S, so it prints as 33°30'0"S, followed by a space
     * and the longitude.
     */
    public String toDmsString() {
		return formatDmsAxis(latDegrees, latMinutes, latSeconds, latitudeRef) + " " +
				formatDmsAxis(lonDegrees, lonMinutes, lonSeconds, longitudeRef);
    }

    private static String formatDmsAxis(double degrees, double minutes, final double seconds,
            final String ref) {
        // Rounding can push seconds to 60, so it carries upward: 10°59'59.9996" becomes 10°59'60",
        // then 10°60'0", and finally 11°0'0".
        double secs = roundToThousandths(seconds);
        if (secs >= 60) {
            secs = 0;
            minutes += 1;
        }
        if (minutes >= 60) {
            minutes = 0;
            degrees += 1;
        }
        return formatDecimal(degrees) + "°" + formatDecimal(minutes) + "'" +
                formatDecimal(secs) + "\"" + ref;
    }

    /**
     * Each axis is degrees + minutes/60 + seconds/3600, negated for S or W; the letters are
     * trimmed and uppercased. A latitude letter other than N or S, or a longitude letter other
     * than E or W, gives null. For example, 40, 30, 0 and "n" give 40.5.
     */
    public static GeoCoordinate fromDms(final double latitudeDegrees, final double latitudeMinutes,
            final double latitudeSeconds, final String latitudeDirection,
            final double longitudeDegrees, final double longitudeMinutes,
            final double longitudeSeconds, final String longitudeDirection) {
        double latitude, longitude;
        String latRef = latitudeDirection.trim().toUpperCase(java.util.Locale.US);
        latitude = latitudeDegrees + latitudeMinutes / 60 + latitudeSeconds / 3600;
        if ("S".equals(latRef)) {
            latitude = -latitude;
        }
        else if (!"N".equals(latRef)) {
            return null;
        }

        String lonRef = longitudeDirection.trim().toUpperCase(java.util.Locale.US);
        longitude = longitudeDegrees + longitudeMinutes / 60 + longitudeSeconds / 3600;
        if ("W".equals(lonRef)) {
            longitude = -longitude;
        }
        else if (!"E".equals(lonRef)) {
            return null;
        }

        final GeoCoordinate geoCoordinate = new GeoCoordinate(latitude, longitude);
        return geoCoordinate.isValid() ? geoCoordinate : null;
    }

    /**
     * Keeps only digits and dots, so "12N" becomes "12". Minus signs are dropped too, so the sign
     * comes only from the direction letter.
     */
    private static String keepNumeric(final String input) {
        String output = "";
        for (int a = 0; a < input.length(); a++) {
            final char chr = input.charAt(a);
            if (chr == '.' || (chr >= '0' && chr <= '9')) {
                output += "" + chr;
            }
        }
        return output;
    }

    /**
     * 12.5625 has fraction 0.5625, which × 60 gives 33.75, so minutes are 33. The remaining 0.75 ×
     * 60 gives 45 seconds, and the letter is N for latitude.
     */
    private static String splitDms(final double decimalValue, final boolean isLatitude,
            final double[] axis) {
        final String ref;
        double value = decimalValue;
        if (value >= 0) {
            ref = isLatitude ? "N" : "E";
        }
        else {
            ref = isLatitude ? "S" : "W";
            value = Math.abs(decimalValue);
        }
        final double valueMinutes = (value % 1) * 60;
        final long minutes = (long)valueMinutes;
        final double seconds = (valueMinutes % 1) * 60;

        axis[0] = (long)value;
        axis[1] = minutes;
        axis[2] = seconds;
        return ref;
    }

    /**
     * When the seconds' fraction is under 0.000001, whole seconds are written, and zero seconds or
     * minutes are left off: 12.5 gives "12,30N", 12.0 gives "12N" and 12.5625 gives "12,33,45N".
     * Otherwise the seconds are folded into minutes with six decimals. %S uppercases the letter.
     */
    private static String formatDms(final double decimalValue, final boolean isLatitude) {
        final String ref;
        double value = decimalValue;
        if (value >= 0) {
            ref = isLatitude ? "N" : "E";
        }
        else {
            ref = isLatitude ? "S" : "W";
            value = Math.abs(decimalValue);
        }
        final long degrees = (long) value;
        final double valueMinutes = (value % 1) * 60;
        final long minutes = (long) valueMinutes;
        final double seconds = (valueMinutes % 1) * 60;
        final double error = seconds - Math.floor(seconds);
        String dmsCoordinate;
        if (error < 0.000001) { // error is very low
            int secs = (int) seconds;
            if (secs == 0) {
                if (minutes == 0) {
                    dmsCoordinate = String.format(Locale.US, "%d%S", degrees, ref);
                }
                else {
                    dmsCoordinate = String.format(Locale.US, "%d,%d%S", degrees, minutes, ref);
                }
            }
            else {
                dmsCoordinate = String
                        .format(Locale.US, "%d,%d,%d%S", degrees, minutes, secs, ref);
            }
        }
        else { // store seconds as decimal
            double tmpMinutes = minutes + (seconds / 60);
            dmsCoordinate = String.format(Locale.US, "%d,%.6f%S", degrees, tmpMinutes, ref);
        }
        return dmsCoordinate;
    }

    /**
     * Splits on commas and uses up to three parts as degrees, minutes and seconds, so "12,30,36S"
     * gives -(12 + 0.5 + 0.01) = -12.51. The value is negative only when the last part used ends
     * in uppercase S (latitude) or W (longitude). Returns null when splitting leaves no parts, as
     * for ",".
     */
    private static Double parseCoordinate(final String dmsCoordinate, final boolean isLatitude) {
		String ref = isLatitude ? "S" : "W";
        double absolute = 1;
        String axis[] = dmsCoordinate.split(",");
        if (axis.length >= 3) {
            axis[0] = axis[0].trim();
            axis[1] = axis[1].trim();
            axis[2] = axis[2].trim();
            if (axis[2].endsWith(ref)) {
                absolute = -1;
            }
            final double dBuf = Double.parseDouble(keepNumeric(axis[0]));
            final double tmpMinutes = Double.parseDouble(keepNumeric(axis[1]));
            final double tmpSeconds = Double.parseDouble(keepNumeric(axis[2]));
            return (dBuf + (tmpMinutes / 60) + (tmpSeconds / 3600)) * absolute;
        }
        else if (axis.length >= 2) {
            axis[0] = axis[0].trim();
            axis[1] = axis[1].trim();
            if (axis[1].endsWith(ref)) {
                absolute = -1;
            }
            final double dBuf = Double.parseDouble(keepNumeric(axis[0]));
            final double tmpMinutes = Double.parseDouble(keepNumeric(axis[1]));
            return (dBuf + (tmpMinutes / 60)) * absolute;
        }
        else if (axis.length >= 1) {
            axis[0] = axis[0].trim();
            if (axis[0].endsWith(ref)) {
                absolute = -1;
            }
            final double dBuf = Double.parseDouble(keepNumeric(axis[0]));
            return dBuf * absolute;
        }
        return null;
    }

    public static GeoCoordinate fromStrings(final String latitudeDms, final String longitudeDms) {
        if (latitudeDms == null || longitudeDms == null) {
            return null;
        }
        final Double latitude = parseCoordinate(latitudeDms, true);
        final Double longitude = parseCoordinate(longitudeDms, false);
        if (latitude == null || longitude == null) {
            return null;
        }
        final GeoCoordinate geoCoordinate = new GeoCoordinate(latitude, longitude);
        return geoCoordinate.isValid() ? geoCoordinate : null;
    }

    /**
     * The DMS pattern is tried first; the axes may come in either order, and whichever ends in N
     * or S becomes the latitude. Without a DMS match, text of at least three characters is split
     * on commas into decimal latitude and longitude; parseDouble trims spaces, so "48.85, 2.35"
     * parses. Any exception ends in null.
     */
    public static GeoCoordinate parseCoordinates(final String coordinates) {
        if (coordinates == null || coordinates.isEmpty()) {
            return null;
        }
        try {
            final Matcher dmsMatcher = DMS_PATTERN.matcher(coordinates);
            // The pattern is anchored with ^ and $, so find succeeds only when the whole string
            // matches.
            if (dmsMatcher.find()) {
                final double latitudeDegrees = Double.parseDouble(dmsMatcher.group(1));
                final double latitudeMinutes = Double.parseDouble(dmsMatcher.group(2));
                // seconds are optional in the pattern
                final double latitudeSeconds = dmsMatcher.group(3) != null
                        ? Double.parseDouble(dmsMatcher.group(3).replace(',', '.')) : 0;
                final String latitudeDirection = dmsMatcher.group(4);
                final double longitudeDegrees = Double.parseDouble(dmsMatcher.group(5));
                final double longitudeMinutes = Double.parseDouble(dmsMatcher.group(6));
                final double longitudeSeconds = dmsMatcher.group(7) != null
                        ? Double.parseDouble(dmsMatcher.group(7).replace(',', '.')) : 0;
                final String longitudeDirection = dmsMatcher.group(8);
                // When both letters are N/S, or both are E/W, neither branch runs and null is
                // returned.
                if (isNorthOrSouth(latitudeDirection) && !isNorthOrSouth(longitudeDirection)) {
                    return GeoCoordinate.fromDms(latitudeDegrees, latitudeMinutes, latitudeSeconds,
                            latitudeDirection, longitudeDegrees, longitudeMinutes, longitudeSeconds,
                            longitudeDirection);
                }
                else if (!isNorthOrSouth(latitudeDirection) && isNorthOrSouth(longitudeDirection)) {
                    return GeoCoordinate.fromDms(longitudeDegrees, longitudeMinutes, longitudeSeconds,
                            longitudeDirection, latitudeDegrees, latitudeMinutes, latitudeSeconds,
                            latitudeDirection);
                }
            }
            else if (coordinates.length() >= 3) {
                final String[] latlon = coordinates.split(",");
                if (latlon.length >= 2) {
                    final double decimalLatitude = Double.parseDouble(latlon[0]);
                    final double decimalLongitude = Double.parseDouble(latlon[1]);
                    final GeoCoordinate geoCoordinate = new GeoCoordinate(decimalLatitude,
                            decimalLongitude);
                    return geoCoordinate.isValid() ? geoCoordinate : null;
                }
            }
        }
        catch (Exception ex) {
        }
        return null;
    }
}
