/*
 * Converts dates between the EXIF form yyyy:MM:dd HH:mm:ss and ISO 8601 strings of the kind used
 * in XMP. parseIsoMillis turns an ISO string into UTC milliseconds for formatExifDate.
 * formatIso8601 goes through parseExifDate and appends the default time zone's offset. Each public
 * method returns null instead of throwing on bad input.
 */
package app.metadata;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class XmpDateUtil {
    /**
     * Parses the ISO prefixes YYYY, YYYY-MM, YYYY-MM-DD or a full date and time with optional
     * seconds and fraction; once a time is present, a zone of Z or ±hh:mm is required. Returns 0
     * on failure or for years before 1970. A non-numeric field throws NumberFormatException, which
     * the caller catches. Fraction digits are skipped.
     */
    private static long parseIsoMillis(String input) {
        if(input == null) return 0;
        input = input.trim();
        int len = input.length();

        if(len < 4) return 0;

        int off;
        int year = Integer.parseInt(input.substring(0, 4));
        int month = 1;
        int day = 1;
        int hour = 0;
        int minutes = 0;
        int seconds = 0;
        int tzHour = 0;
        int tzMinutes = 0;
        int tzSign = 1;

        if(4 < len) {
            if(7 > len) return 0;
            if(input.charAt(4) != '-') return 0;
            month = Integer.parseInt(input.substring(5, 7));

            if(7 < len) {
                if(10 > len) return 0;
                if(input.charAt(7) != '-') return 0;
                day = Integer.parseInt(input.substring(8, 10));

                if(10 < len) {
                    // A time needs hh:mm plus at least one zone character, so 17 characters; for
                    // example, 2020-05-01T10:20 has no zone and fails the later zone check.
                    if(17 > len) return 0;
                    if(input.charAt(10) != 'T') return 0;

                    hour = Integer.parseInt(input.substring(11, 13));
                    if(input.charAt(13) != ':') return 0;

                    minutes = Integer.parseInt(input.substring(14, 16));

                    if(input.charAt(16) == ':') {
                        if(20 > len) return 0;
                        seconds = Integer.parseInt(input.substring(17, 19));

                        if(input.charAt(19) == '.') {
                            off = 20;
                            while(off < len) {
                                char c = input.charAt(off);
                                if(c == '+' || c == '-' || c == 'Z') break;

                                if(!Character.isDigit(c)) return 0;
                                off++;
                            }
                        }
                        else {
                            off = 19;
                        }
                    }
                    else {
                        off = 16;
                    }

                    // After the time, off points at the zone: a lone trailing Z means UTC;
                    // anything else must be a sign, two digits, a colon and two digits.
                    if(off + 1 == len && input.charAt(off) == 'Z') {
                        // UTC designator: offset stays zero
                    }
                    else {
                        if(off + 6 > len) return 0;

                        char sign = input.charAt(off);
                        if(sign == '+') tzSign = 1;
                        else if(sign == '-') tzSign = -1;
                        else return 0;

                        if(input.charAt(off + 3) != ':') return 0;

                        tzHour = Integer.parseInt(input.substring(off + 1, off + 3));
                        tzMinutes = Integer.parseInt(input.substring(off + 4, off + 6));
                    }
                }
            }
        }

        if(year < 1970) return 0;
        if(month < 1 || month > 12) return 0;
        if(day < 1 || day > 31) return 0;
        if(hour < 0 || hour >= 24) return 0;
        if(minutes < 0 || minutes >= 60) return 0;
        if(seconds < 0 || seconds >= 60) return 0;
        if(tzHour < 0 || tzHour >= 24) return 0;
        if(tzMinutes < 0 || tzMinutes >= 60) return 0;

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC") , Locale.US);
        calendar.set(year , month - 1 , day ,hour , minutes , seconds);

        // The zone offset is subtracted to reach UTC; for example, 2021-03-04T05:06:07+09:00
        // becomes 2021-03-03T20:06:07Z.
        return calendar.getTime().getTime() - tzSign * (tzHour * 60 + tzMinutes) * 60 * 1000;
    }

    /**
     * Parses the EXIF string in the default time zone and appends that zone's offset at that
     * instant, so daylight saving is reflected; for example, an offset of -18000000 ms is written
     * as -05:00.
     */
    public static String formatIso8601(String exifDateTime) {
        Date date = parseExifDate(exifDateTime);
        if(date != null) {
            try {
                SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss" , Locale.US);
                StringBuilder sb  = new StringBuilder(isoFormat.format(date));

                int offset = TimeZone.getDefault().getOffset(date.getTime());
                if(offset < 0) {
                    sb.append('-');
                    offset = -offset;
                }
                else {
                    sb.append('+');
                }

                int minutes = offset / 60000;
                int hours = minutes / 60;
                minutes %= 60;

                sb.append(String.format(Locale.US, "%02d:%02d", hours, minutes));

                return sb.toString();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static String formatExifDate(String value) {
        try {
            long millis = parseIsoMillis(value);
            // A result of 0 signals a failed parse; the formatter uses the default time zone, so
            // the EXIF string is local time.
            if(millis > 0) {
                return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss" , Locale.US).format(millis);
            }
        }
        catch (Exception e) {
        }

        return null;
    }

    /**
     * Returns null for null, blank or unparsable input; parsing uses the default time zone.
     */
    public static Date parseExifDate(String exifDate) {
        if(exifDate == null) return null;

        exifDate = exifDate.trim();
        if(exifDate.length() <= 0) return null;

        try {
            SimpleDateFormat exifFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss" , Locale.US);
            return exifFormat.parse(exifDate);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
