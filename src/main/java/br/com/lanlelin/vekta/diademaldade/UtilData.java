/*
 * Turns UTC JSON timestamps into epoch milliseconds or abbreviated relative-time text, and tests
 * whether the current moment lies in a fixed late-November window of the current year. The static
 * block puts the shared format in UTC before any parse. On a parse failure, getDateLongFormat
 * gives 0 and getPrettyTime gives an empty string.
 */
package br.com.lanlelin.vekta.diademaldade;

import android.text.format.DateUtils;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class UtilData {

    /**
     * Formato de Data Json, em UTC
     */
    private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", new Locale("pt", "BR"));

    static {
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static long getDateLongFormat(String dateString) {
        // Stays 0 when the string doesn't match the pattern, so callers get the epoch start.
        long time = 0;
        try {
            time = format.parse(dateString).getTime();
        } catch (ParseException e) {
        }
        return time ;
    }


    public static String getTimeAgo(Date createdDate){

        DateFormat parser = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        // Printing in GMT-3 and reparsing in the device's default zone shifts the instant by the
        // gap between the two zones; on a UTC device, 12:00 UTC prints as 09:00 and comes back
        // three hours earlier.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT-3"));

        String d =  formatter.format(createdDate);
        Date parsedDate = null;
        try {
            parsedDate = parser.parse(d);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return (String) DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), System.currentTimeMillis(), 0, DateUtils.FORMAT_ABBREV_RELATIVE);
    }

    public static String getPrettyTime(String dateString) {
        Date parsedDate = null;
        try {
            parsedDate = format.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
        return String.valueOf(DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), System.currentTimeMillis(), 0, DateUtils.FORMAT_ABBREV_RELATIVE));
    }


    private static float getNumeroMesesFormat(float numeroDeMeses){
        // Going through the decimal string avoids binary float error: 1.005f becomes "1.005" and
        // rounds half-up to 1.01.
        BigDecimal bd = new BigDecimal(Float.toString(numeroDeMeses));
        bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }

    public static boolean isDateBlackFriday(){
        boolean result = false;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String oeStartDateStr="-11-27 20:00:00";
        String oeEndDateStr   = "-11-30 00:00:00";

        Calendar cal = Calendar.getInstance();
        Integer year = cal.get(Calendar.YEAR);
        // Both boundaries get the current year as a prefix and are parsed in the default zone.
        oeStartDateStr = year.toString().concat(oeStartDateStr);
        oeEndDateStr = year.toString().concat(oeEndDateStr);

        try {
            Date startDate = sdf.parse(oeStartDateStr);
            Date endDate = sdf.parse(oeEndDateStr);

            Date now = new Date();

            String currDt = sdf.format(now);

            // && binds tighter than ||, so the range test is strict and the string comparisons add
            // the exact boundary seconds.
            if (now.after(startDate) && now.before(endDate) || currDt.equals(sdf.format(startDate)) || currDt.equals(sdf.format(endDate))) {
                result = true;
                return result;
            }else {
                return result;
            }

        } catch (ParseException e) {
            e.printStackTrace();
            return result;
        }

    }
}
