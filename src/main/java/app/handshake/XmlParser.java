package app.handshake;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Walks an XML text one node at a time, the way the command protocol's documents are read: each
 * step reports a start tag, an end tag, a text node (whitespace between tags included), the end of
 * the outermost element, or no node once the document is used up.
 */
public class XmlParser {

    public enum XmlEventType {
        EM_NODE_TYPE_NO_NODE,
        EM_NODE_TYPE_START_ELEMENT,
        EM_NODE_TYPE_END_ELEMENT,
        EM_NODE_TYPE_TEXT,
        EM_NODE_TYPE_END_ROOT_ELEMENT
    }

    private XmlPullParser parser;
    private int current = XmlPullParser.START_DOCUMENT;

    public void setInput(String text) throws XmlPullParserException {
        parser = Xml.newPullParser();
        parser.setInput(new StringReader(text));
        current = XmlPullParser.START_DOCUMENT;
    }

    /**
     * Moves to the next node. Nodes other than tags and text (document start, comments,
     * processing instructions) are skipped.
     */
    public XmlEventType next() throws XmlPullParserException, IOException {
        while (true) {
            int event = parser.next();
            current = event;
            switch (event) {
                case XmlPullParser.START_TAG:
                    return XmlEventType.EM_NODE_TYPE_START_ELEMENT;
                case XmlPullParser.END_TAG:
                    // An end tag keeps the depth of its start tag, so depth 1 closes the root.
                    if (parser.getDepth() <= 1) {
                        return XmlEventType.EM_NODE_TYPE_END_ROOT_ELEMENT;
                    }
                    return XmlEventType.EM_NODE_TYPE_END_ELEMENT;
                case XmlPullParser.TEXT:
                    return XmlEventType.EM_NODE_TYPE_TEXT;
                case XmlPullParser.END_DOCUMENT:
                    return XmlEventType.EM_NODE_TYPE_NO_NODE;
                default:
                    break;
            }
        }
    }

    /** The same step as next(), under the name the handshake reader uses. */
    public XmlEventType nextEventType() throws XmlPullParserException, IOException {
        return next();
    }

    /** Name of the element at a start or end tag; null elsewhere. */
    public String getName() {
        return parser.getName();
    }

    /** Text of the current text node; null when the current node is not text. */
    public String getText() {
        return (current == XmlPullParser.TEXT) ? parser.getText() : null;
    }

    /** The current text node's value, as getText(). */
    public String getValue() {
        return getText();
    }
}
