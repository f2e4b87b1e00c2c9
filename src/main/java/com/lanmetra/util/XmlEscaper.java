/*
 * Escapes XML-special characters, replacing ampersands first so the entities added afterward stay
 * intact; angle brackets are escaped only when escapeTags is true.
 */
package com.lanmetra.util;

public class XmlEscaper {
  public static String escapeXml(String xml, boolean escapeTags) {
    xml = xml.replace("&", "&amp;")
    .replace("'", "&apos;")
    .replace("\"", "&quot;");
    if (escapeTags) {
      xml = xml.replace("<", "&lt;")
      .replace(">", "&gt;");
    }
    return xml;
  }
}
