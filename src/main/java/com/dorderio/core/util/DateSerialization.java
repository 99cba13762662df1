/*
 * Converts Date values to and from JSON strings for Gson through one stateless INSTANCE, using a
 * single shared SimpleDateFormat that is also exposed under three alias fields. Every use inside
 * the class locks on that formatter, and null or unparseable input yields null instead of an
 * exception.
 */
package com.dorderio.core.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Converts dates to/from the server's UTC date format.
 */
public final class DateSerialization implements JsonSerializer, JsonDeserializer {
    public static final DateSerialization INSTANCE = new DateSerialization();
    
    /**
     * Locale.US keeps the digits ASCII whatever the device locale, and HH is the 24-hour clock.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /** The same formatter under the name the scheduler screens use. */
    public static final SimpleDateFormat formatter = DATE_FORMAT;

    /** The same formatter under the names the sign-in and account code use (log lines, expiry dates). */
    public static final SimpleDateFormat log = DATE_FORMAT;
    public static final SimpleDateFormat dateFormat = DATE_FORMAT;

    static {
        // Runs once at class load, and because the aliases refer to this same object, they all
        // format and parse in UTC.
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private DateSerialization() {
    }

    @Override
    public final Object deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
        Date date = null;

        if (element != null) {
            try {
                // SimpleDateFormat keeps mutable state while parsing, so calls must not overlap,
                // and locking through an alias locks the same object.
                synchronized (DATE_FORMAT) {
                    date = DATE_FORMAT.parse(element.getAsString());
                }
            } catch (ParseException e) {
                Logger2.reportException(e);
            }
        }

        return date;
    }

    @Override
    public final JsonElement serialize(Object input, Type type, JsonSerializationContext context) {
        Date date = (Date) input;

        //noinspection IfThenElseToSelect (for clarity)
        if (date != null)
            synchronized (DATE_FORMAT) {
                return new JsonPrimitive(DATE_FORMAT.format(date));
            }
        else
            return null;
    }
}
