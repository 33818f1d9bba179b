/*
 * Converts java.util.Date to and from JSON strings for Gson, choosing the pattern for parsing by
 * the length of the string.
 */
package net.taldatec.rest.client;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

/**
 * Gson adapter for dates: writes "yyyy-MM-dd HH:mm:ss", reads that or "yyyy-MM-dd".
 */
public class JsonDate implements JsonSerializer<Date>, JsonDeserializer<Date> {

    @Override
    public JsonElement serialize(Date src, Type type, JsonSerializationContext context) {
        // A new SimpleDateFormat on each call avoids sharing its mutable state between threads. It
        // formats in the JVM's default time zone.
        return (new JsonPrimitive(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(src)));
    }

    @Override
    public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        // Surrounding whitespace is trimmed before the length test, so padded values pick the
        // right pattern.
        String s = json.getAsString().trim();
        try {
            // Ten characters or fewer selects the date-only pattern. Any longer value is parsed as
            // date with time, so a date plus time without seconds fails here.
            return (new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s));
        }
        catch (ParseException e) {
            // The parse error is wrapped so Gson reports it as a JSON problem.
            throw new JsonParseException(e);
        }
    }
}
