/*
 * Builds a loosely typed record as a string-keyed map that always starts with a "type" entry, and
 * serializes it to JSON through a custom Jackson serializer. Each value is written according to
 * its runtime class. Strings, char arrays, collections and other objects become normal JSON
 * values, while a byte array is pasted in raw as already-encoded JSON text.
 */
package com.torrotro.agatha.crawlers.messages;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

@JsonSerialize(using = CrawlerDataWrapper.CrawlerDataWrapperSerializer.class)
public class CrawlerDataWrapper implements Serializable {

    /**
     * A HashMap, so the order of fields in the JSON output is not the insertion order.
     */
    private Map<String, Object> values = new HashMap<>();

    private CrawlerDataWrapper(String type) {
        setType(type);
    }

    public static CrawlerDataWrapper forType(String type) {
        return new CrawlerDataWrapper(type);
    }

    public void setType(String type) {
        values.put("type", type);
    }

    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * Replaces the whole map, including the "type" entry, which is absent afterwards unless the
     * new map has one.
     */
    public void setValues(Map<String, Object> values) {
        this.values = values;
    }

    @JsonIgnore
    public CrawlerDataWrapper setValue(String key, Object val) {
        // A "type" key here overwrites the value set by forType. Returning this allows chained
        // calls.
        values.put(key, val);
        return this;
    }

    public static class CrawlerDataWrapperSerializer extends JsonSerializer<CrawlerDataWrapper> {

        @Override
        public void serialize(CrawlerDataWrapper data, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            Map<String, ?> map = data.getValues();
            gen.writeStartObject();
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                if (entry.getValue() instanceof String) {
                    gen.writeStringField(entry.getKey(), (String) entry.getValue());
                } else if (entry.getValue() instanceof byte[]) {
                    byte[] buffer = (byte[]) entry.getValue();
                    gen.writeFieldName(entry.getKey());
                    // The bytes are decoded as UTF-8 and emitted unescaped, so they must already
                    // form one valid JSON value.
                    gen.writeRawValue(new String(buffer, StandardCharsets.UTF_8));
                } else if (entry.getValue() instanceof char[]) {
                    char[] buffer = (char[]) entry.getValue();
                    gen.writeFieldName(entry.getKey());
                    // Unlike byte[], a char[] is quoted and escaped as a JSON string.
                    gen.writeString(buffer, 0, buffer.length);
                } else if (entry.getValue() instanceof Collection) {
                    Collection<?> list = (Collection<?>) entry.getValue();
                    gen.writeArrayFieldStart(entry.getKey());
                    for (Object item : list) {
                        // Each element goes through Jackson's normal serialization, so nested
                        // wrappers use this serializer again.
                        gen.writeObject(item);
                    }
                    gen.writeEndArray();
                } else {
                    // Covers null values and every other type, leaving them to Jackson's default
                    // handling.
                    gen.writeObjectField(entry.getKey(), entry.getValue());
                }
            }
            gen.writeEndObject();
        }

    }
}
