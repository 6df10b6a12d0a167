/*
 * Holds a response body as characters along with its headers. asString builds a new String from
 * the array on each call, while getChars hands out the array itself, so changes made through it
 * show in later asString results.
 */
package com.torrotro.agatha.crawlers;

import okhttp3.Headers;

/** The body and the headers of an HTTP response. */
public class ResponseEntity {
    private final char[] chars;
    private final Headers headers;

    public ResponseEntity(char[] chars, Headers headers) {
        this.chars = chars;
        this.headers = headers;
    }

    public String asString() {
        return new String(chars);
    }

    public char[] getChars() {
        return chars;
    }

    public Headers getHeaders() {
        return headers;
    }
}
