/*
 * Parses an XML string into a DOM Document and turns nodes back into markup. nodeToString and
 * getChildrenText recurse into each other: character data is re-escaped, comments keep their
 * markers, and any other node becomes an opening and closing tag around its serialized children.
 * Node names lose '#', so the document node becomes a document tag, and attributes are not
 * written.
 */
package com.lanmetra.util;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlParser {
  /**
   * Concatenates the serialized children in document order, skipping empty results.
   */
  private static String getChildrenText(Node node) {
    StringBuffer sb = new StringBuffer();
    NodeList nodes = node.getChildNodes();
    
    for(int i = 0; i < nodes.getLength(); i++) {
      Node childNode = nodes.item(i);
      String s = nodeToString(childNode);
      if(s != null && !s.equals("")) {
        sb.append(s);
      }
    }
    
    return sb.toString();
  }
  
  public static Document parseXml(String xml) throws IOException, ParserConfigurationException, SAXException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // don't resolve external entities where the parser supports turning them off
    try {
      // A parser that does not support these features throws ParserConfigurationException, which
      // is swallowed so parsing continues with its defaults.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (ParserConfigurationException ignored) {
    }
    DocumentBuilder db = factory.newDocumentBuilder();
    InputSource inputSource = new InputSource();
    inputSource.setCharacterStream(new StringReader(xml));
    // Malformed input makes parse throw SAXException, which passes to the caller.
    return db.parse(inputSource);
  }
  
  public static String nodeToString(Node node) {
    StringBuffer sb = new StringBuffer();
    if(node instanceof CharacterData) {
      // decoded text is escaped again and a comment keeps its markers
      String data = node instanceof Comment ? "<!--" + node.getNodeValue() + "-->" : XmlEscaper.escapeXml(node.getNodeValue(), true);
      sb.append(data);
    }else {
      // Text comes back re-escaped inside the tag, e.g. an element p whose text reads "a<b"
      // becomes "<p>a&lt;b</p>".
      String s = String.format("<%s>%s</%s>", node.getNodeName().replace("#", ""), getChildrenText(node), node.getNodeName().replace("#", ""));
      if(s != null && !s.equals("")) {
        sb.append(s);
      }
    }
    return sb.toString();
  }
}
