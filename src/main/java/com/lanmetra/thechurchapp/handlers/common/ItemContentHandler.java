package com.lanmetra.thechurchapp.handlers.common;

/**
 * Content of one item of a section (handler names containing "item").
 */
public class ItemContentHandler extends ContentHandler {
}
