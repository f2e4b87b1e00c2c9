package com.lanmetra.thechurchapp.api;

import com.lanmetra.thechurchapp.handlers.common.CommonHandler;

import org.xml.sax.SAXException;

/**
 * Reads an XML feed into its handler.
 */
public interface ResponseParser {
    /**
     * Malformed XML reaches the caller as a SAXException.
     */
    void parse(String data, CommonHandler handler) throws SAXException;
}
