package com.lanmetra.util;

import java.io.IOException;

/**
 * A response with a status the caller treats as a failure.
 */
public class HttpStatusException extends IOException {
    public final int statusCode;

    public HttpStatusException(int statusCode) {
        // The message reads, for example, "HTTP status 404". statusCode keeps the number for
        // callers.
        super("HTTP status " + statusCode);
        this.statusCode = statusCode;
    }
}
