package com.lanmetra.util;

public class XmlEscaper {
  static {
    new Placeholder(2, 80);
  }
  
  /**
   * Ampersands are replaced first so entities added by later replacements are not escaped again;
   * angle brackets are only escaped when escapeTags is set.
   */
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
  
  private static class Placeholder {
    public Placeholder(int i, int j) {
    }
  }
}
