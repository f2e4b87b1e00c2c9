/*
 * Holds one header as a fixed name and value; @Expose includes both fields when Gson is set to
 * serialize only marked fields.
 */
package com.lanmetra.util.network;

import com.google.gson.annotations.Expose;

public class HttpHeader {
    @Expose private final String name;
    @Expose private final String value;

    public HttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() { return name; }
    public String getValue() { return value; }
}
