/*
 * Turns every public instance field of the concrete class, inherited public ones included, into a
 * JSONObject entry keyed by the field's name. Date values are written as UTC text in the pattern
 * yyyy-MM-dd'T'HH:mm:ss'Z', and null fields are written as JSONObject.NULL.
 */
package com.cyvero;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps a model's public fields to JSON by name; dates become ISO 8601 text in UTC.
 */
abstract class ModelMapper {

	public JSONObject toJSON() {
		SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		iso8601.setTimeZone(TimeZone.getTimeZone("UTC"));
		JSONObject json = new JSONObject();
		for (Field field : getClass().getFields()) {
			// Static fields, such as constants, are not part of the model and are skipped.
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			try {
				Object value = field.get(this);
				if (value instanceof Date) {
					value = iso8601.format((Date) value);
				}
				// org.json removes a key when put is given null, so JSONObject.NULL keeps null
				// fields present in the output.
				json.put(field.getName(), value == null ? JSONObject.NULL : value);
			} catch (IllegalAccessException e) {
				// Both checked failures are rethrown unchecked, so toJSON declares no exceptions.
				throw new IllegalStateException(e);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		return json;
	}
}
