/*
 * Decides whether the current moment is allowed, from settings read out of a ConfigParser. The
 * constructor pulls location fields into a LocationGuard and schedule fields into a ScanConfig,
 * looking every key up by a decoded name. isAllowedNow first calls checkExpiry, which parses the
 * schedule's host string as a date. If that date has passed, it queues a type 5 DialogItem and
 * reports through StateNotifier. Otherwise, when the schedule is enabled, isAllowedNow converts
 * the current time into the zone named by the schedule's label. It then tests the hour against the
 * minPort to maxPort window and reports a refusal the same way.
 */
package com.caldefen.android;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public final class ScheduleChecker {

    /**
     * Kept for building the location config and the schedule.
     */
    private Context context;
    private ScanConfig schedule;
    public LocationGuard policy;

    /**
     * Read only by this class's decode, with each entry subtracted from a running character code.
     */
    private static final byte[] encodedTable = {96, 82, -123, 50, -41, -7, -7, -4, -32, -8, -20, 31, -41, -19, 1, -12, 1, -14, -2, 15, -39, -14, -6, -21, 16, -31, -9, -1, -8, -20, 31, -41, -19, 1, -12, 15, -44, -3, -29, -2, -3, -19, -17, 43, -39, -29, 5, 1, -14, -2, 15, -39, -14, -6, -21, 40, -45, -12, -12, -15, 1, -14, -2, 15, -39, -14, -6, -21, 37, -51, 0, 1, -14, -2, 15, -39, -14, -6, -21, -20, 18, -28, -21, 2, -11, -15, 29, -40, -20, -1, -9, -19, 1, -12, 51, -11, -8, -20, 31, -41, -19, 1, -12, 15, -31, -29, -8, -20, 31, -41, -19, 1, -12, 9, -25, -13};
    private static int seed = 100;

    public ScheduleChecker(Context context, ConfigParser groups) {
        try {
            this.context = context;
            // Each key is checked with isNull first, so a missing key gives false, 0 or an empty
            // string instead of an exception.
            boolean strict = !groups.isNull(decode(encodedTable[83], encodedTable[83] | 21, seed-3)) && groups.getInt(decode(encodedTable[83], encodedTable[83] | 21, seed-3)) != 0;
            double latitude = !groups.isNull(decode(encodedTable[46], encodedTable[46] | 18, 1+encodedTable[113])) ? groups.getDouble(decode(encodedTable[46], encodedTable[46] | 18, 1+encodedTable[113])) : 0;
            double longitude = !groups.isNull(decode(encodedTable[46], encodedTable[46] | 18, 78)) ? groups.getDouble(decode(encodedTable[46], encodedTable[46] | 18, 78)) : 0;
            double range = !groups.isNull(decode(encodedTable[46], encodedTable[46] | 18, encodedTable[70])) ? groups.getDouble(decode(encodedTable[46], encodedTable[46] | 18, encodedTable[70])) : 0;

            LocationGuard.LocationConfig builder = new LocationGuard.LocationConfig(this.context);
            builder.strict = strict;
            builder.latitude = latitude;
            builder.longitude = longitude;
            builder.radius = range;
            // The builder is passed with a byte argument of 0; the policy is public and is
            // compared in equals.
            this.policy = new LocationGuard(builder, (byte) 0);

            String message = !groups.isNull(decode(0-encodedTable[7], 0-encodedTable[23], seed&0x1df)) ? groups.getString(decode(0-encodedTable[7], 0-encodedTable[23], seed&0x1df)) : "";
            boolean enabled = !groups.isNull(decode(0-encodedTable[37], seed&191, (seed&191)-1)) && groups.getInt(decode(0-encodedTable[37], seed&191, (seed&191)-1)) != 0;
            int maxRetries = !groups.isNull(decode(0-encodedTable[9], seed&191, 59)) ? groups.getInt(decode(0-encodedTable[9], seed&191, 59)) : 0;
            int timeout = !groups.isNull(decode(0-encodedTable[22], seed&191, (seed&191) | 10)) ? groups.getInt(decode(0-encodedTable[22], seed&191, (seed&191) | 10)) : 0;
            String suffix = !groups.isNull(decode(0-encodedTable[5], seed&191, 90)) ? groups.getString(decode(0-encodedTable[5], seed&191, 90)) : "";
            // If any lookup throws JSONException, the constructor ends silently and fields not yet
            // assigned stay null.
            this.schedule = new Builder(this.context).setMessage(message).setEnabled(enabled).setMaxRetries(maxRetries).setTimeout(timeout).setSuffix(suffix).build();
        } catch (JSONException ex) {
            //Do nothing
        }
    }

    /**
     * Returns true only when the host string parses as a date earlier than now; a null or empty
     * host counts as not expired.
     */
    private boolean checkExpiry() {
        final Date expiryDate;
        boolean expired = false;
        try {

            if (this.schedule.host != null && this.schedule.host.length() > 0) {
                // Trimming writes back into the shared schedule object, not just into a local
                // copy.
                this.schedule.host = this.schedule.host.trim();
                SimpleDateFormat dateFormat = new SimpleDateFormat(ScanConfig.decodeString(0-ScanConfig.encodedBytes[126], ScanConfig.encodedBytes[40], ScanConfig.encodedBytes[40] | 70), Locale.ENGLISH);
                // The date is parsed with a decoded pattern in the English locale; a
                // ParseException returns false and skips the final state update.
                expiryDate = dateFormat.parse(this.schedule.host);
                Date now = Calendar.getInstance().getTime();
                if (now.after(expiryDate)) {
                    expired = true;
                    ArrayList params = new ArrayList();
                    params.add(new BasicNameValuePair(ScanConfig.decodeString(ScanConfig.encodedBytes[75], 1+ScanConfig.encodedBytes[130], 0-ScanConfig.encodedBytes[33]), this.schedule.host));
                    String text = TemplateFormatter.getInstance().format(GuardState.deviceModel, params);
                    // The message text comes from TemplateFormatter, with the raw date string
                    // filled in as a parameter.
                    DialogItem dialogItem = new DialogItem(this.schedule.context, 5, GuardState.licenseKey, text, GuardState.hashKey);
                    StateNotifier.getInstance().enqueue(dialogItem);
                    StateNotifier.getInstance().onStateUpdate(GuardState.getContext(), ScanConfig.decodeString(ScanConfig.encodedBytes[30], ScanConfig.defaultOffset&116, ScanConfig.encodedBytes[197]), true);
                }
            }
            // This update is sent whether or not the date has passed, as long as parsing did not
            // fail.
            StateNotifier.getInstance().onStateUpdate(this.schedule.context, ScanConfig.decodeString(ScanConfig.encodedBytes[121], ScanConfig.encodedBytes[8], 167), true);
        } catch (ParseException ex) {
            return false;
        }
        return expired;
    }

    /**
     * An expired schedule returns false at once, before the closing state update; a disabled
     * schedule skips the window test and stays allowed.
     */
    public final boolean isAllowedNow() {
        boolean allowed = true;
        if (this.checkExpiry()) {
            return false;
        } else if (this.schedule.enabled) {
            String timeZoneId = this.schedule.label;
            Calendar calendar = Calendar.getInstance();
            TimeZone localZone = calendar.getTimeZone();
            // An unknown zone ID gives GMT, so the target offset then becomes zero.
            TimeZone targetZone = TimeZone.getTimeZone(timeZoneId);
            // Shift the current time from the local zone into the target zone
            calendar.setTimeZone(localZone);
            // Removing the local raw offset and any DST saving, then adding the target's, leaves
            // calendar fields that read as target wall-clock time: 14:00 at UTC+1 becomes 13:00,
            // then 08:00 for a UTC-5 target.
            calendar.add(Calendar.MILLISECOND, -localZone.getRawOffset());
            if (localZone.inDaylightTime(calendar.getTime())) {
                calendar.add(Calendar.MILLISECOND, -calendar.getTimeZone().getDSTSavings());
            }
            calendar.add(Calendar.MILLISECOND, targetZone.getRawOffset());
            if (targetZone.inDaylightTime(calendar.getTime())) {
                calendar.add(Calendar.MILLISECOND, targetZone.getDSTSavings());
            }
            TimeZone.getTimeZone(this.schedule.label).getDisplayName(true, TimeZone.SHORT);
            // minPort and maxPort are used as the start and end hours of the allowed window, and
            // the end hour is exclusive.
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int endHour = this.schedule.maxPort;
            int startHour = this.schedule.minPort;
            // Window wraps past midnight
            if (this.schedule.maxPort <= this.schedule.minPort) {
                // For a 22 to 6 window the end becomes 30; hour 2 becomes 26 and is inside, while
                // hour 12 becomes 36 and is outside; equal start and end allow the whole day.
                endHour += 24;
                if (hour < startHour) {
                    hour += 24;
                }
            }
            // Without wrap-around, a 9 to 17 window allows hours 9 through 16, and hour 17 is
            // refused.
            if (hour<startHour || hour>=endHour) {
                allowed = false;
                ArrayList params = new ArrayList();
                // Start and end hours are formatted with a decoded pattern in the English locale
                // and passed as template parameters for the refusal message.
                params.add(new BasicNameValuePair(ScanConfig.decodeString(ScanConfig.encodedBytes[60], 1+ScanConfig.encodedBytes[130], ScanConfig.encodedBytes[158]-1), String.format(Locale.ENGLISH, ScanConfig.decodeString(ScanConfig.encodedBytes[40], ScanConfig.encodedBytes[130], 183), this.schedule.minPort)));
                params.add(new BasicNameValuePair(ScanConfig.decodeString(ScanConfig.encodedBytes[9], ScanConfig.encodedBytes[9] | 81, 177), String.format(Locale.ENGLISH, ScanConfig.decodeString(ScanConfig.encodedBytes[40], ScanConfig.encodedBytes[130], 183), this.schedule.maxPort)));
                String text = TemplateFormatter.getInstance().format(GuardState.vendorId, params);
                DialogItem dialogItem = new DialogItem(this.schedule.context, 5, GuardState.hostName, text, GuardState.hashKey);
                StateNotifier.getInstance().enqueue(dialogItem);
                StateNotifier.getInstance().onStateUpdate(GuardState.getContext(), ScanConfig.decodeString(ScanConfig.encodedBytes[30], ScanConfig.defaultOffset&116, ScanConfig.encodedBytes[197]), true);
            }
        }
        // Sent for every non-expired check, whether allowed or not.
        StateNotifier.getInstance().onStateUpdate(this.schedule.context, ScanConfig.decodeString(0-ScanConfig.encodedBytes[126], ScanConfig.encodedBytes[8], 135), true);
        return allowed;
    }

    @Override
    public final boolean equals(Object object) {
        // Instances are equal when both their schedule and their location policy are equal.
        return object instanceof ScheduleChecker && ((ScheduleChecker)object).schedule.equals(this.schedule) && ((ScheduleChecker)object).policy.equals(this.policy);
    }

    // Decodes an obfuscated string from the byte table
    private static String decode(int length, int value, int index) {
        byte[] table = encodedTable;
        // Output length is length plus 6, characters start at value plus 80, and table reading
        // begins at 106 minus index, each step subtracting the entry and 10.
        byte[] out = new byte[length + 6];
        int size = out.length;
        int pos = 0;
        int current = value + 80;
        int position = 106 - index;
        do {
            out[pos] = (byte) current;
            if (++pos == size) {
                return new String(out, 0).intern();
            }
            current = current - table[position] - 10;
            ++position;
        } while (true);
    }
}
