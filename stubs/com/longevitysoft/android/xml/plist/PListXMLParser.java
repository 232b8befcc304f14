/*
 * Stand-in for the android-plist-parser library (com.longevitysoft.android.xml.plist), which no
 * registry here serves: only the parser call that PListUtil makes. The XML is read by the
 * platform's javax.xml.parsers.
 */
package com.longevitysoft.android.xml.plist;

import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.Integer;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.String;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class PListXMLParser {

    /**
     * @return the object inside the plist element, or null if the XML can not be read.
     *         Elements other than array, dict, string and integer are left out.
     */
    public PListObject parse(java.lang.String xml) {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // The DOCTYPE's DTD is not fetched.
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Element plist = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
            Element root = nextElement(plist.getFirstChild());
            return root == null ? null : toObject(root);
        } catch (Exception e) {
            return null;
        }
    }

    private static Element nextElement(Node node) {
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    private static PListObject toObject(Element element) {
        switch (element.getTagName()) {
            case "string":
                return new String(element.getTextContent().trim());
            case "integer":
                return new Integer(java.lang.Integer.parseInt(element.getTextContent().trim()));
            case "array":
                Array array = new Array();
                for (Element e = nextElement(element.getFirstChild()); e != null; e = nextElement(e.getNextSibling())) {
                    PListObject value = toObject(e);
                    if (value != null) {
                        array.add(value);
                    }
                }
                return array;
            case "dict":
                Dict dict = new Dict();
                // Children come in pairs: a key element, then its value.
                for (Element key = nextElement(element.getFirstChild()); key != null; ) {
                    Element value = nextElement(key.getNextSibling());
                    if (value == null) {
                        break;
                    }
                    PListObject object = toObject(value);
                    if (object != null) {
                        dict.getConfigMap().put(key.getTextContent(), object);
                    }
                    key = nextElement(value.getNextSibling());
                }
                return dict;
            default:
                return null;
        }
    }
}
