/*
 * Parses an XML string with Android's pull parser and builds a JSONObject tree from it
 * recursively. The Builder does the work, and the converter only holds the result. build skips to
 * the first start tag, and readElement consumes one element up to its own end tag, returning
 * either a string or a JSONObject. Attributes are never read.
 */
package pay.util;

import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

/**
 * Converts an XML reply to JSON: the root element becomes the single key of the result, an element
 * with children an object, an element with text only its text, and repeated names an array.
 */
public class XmlToJsonConverter {
    private final JSONObject json;

    private XmlToJsonConverter(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJson() {
        return json;
    }

    public static class Builder {
        private final String xml;

        public Builder(String xml) {
            this.xml = xml;
        }

        /**
         * Throws IllegalArgumentException when the text is not well-formed XML.
         */
        public XmlToJsonConverter build() {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new StringReader(xml));
                JSONObject root = new JSONObject();
                // Skips events before the root element, such as leading whitespace text; reaching
                // END_DOCUMENT first means there is no element.
                while (parser.next() != XmlPullParser.START_TAG) {
                    if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                        throw new IllegalArgumentException("no root element");
                    }
                }
                root.put(parser.getName(), readElement(parser));
                return new XmlToJsonConverter(root);
            } catch (XmlPullParserException | IOException | JSONException e) {
                // Parse, I/O and JSON errors all become IllegalArgumentException, so callers catch
                // a single type.
                throw new IllegalArgumentException(e);
            }
        }

        private static Object readElement(XmlPullParser parser) throws XmlPullParserException, IOException, JSONException {
            JSONObject children = new JSONObject();
            StringBuilder text = new StringBuilder();
            int event;
            // Called just after a START_TAG; nested end tags are consumed by the recursive calls,
            // so this loop stops at the element's own end tag.
            while ((event = parser.next()) != XmlPullParser.END_TAG) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    Object child = readElement(parser);
                    Object earlier = children.opt(name);
                    // Example: <a><b>1</b><b>2</b><b>3</b></a> gives {"b":"1"}, then
                    // {"b":["1","2"]}, then {"b":["1","2","3"]}.
                    if (earlier instanceof JSONArray) {
                        ((JSONArray) earlier).put(child);
                    } else if (earlier != null) {
                        children.put(name, new JSONArray().put(earlier).put(child));
                    } else {
                        children.put(name, child);
                    }
                } else if (event == XmlPullParser.TEXT) {
                    // Text is collected even between child elements, but it is dropped when
                    // children exist.
                    text.append(parser.getText());
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    throw new XmlPullParserException("unexpected end of document");
                }
            }
            // A leaf returns its trimmed text, so <x> 5 </x> gives "5" and <x/> gives "".
            return children.length() == 0 ? text.toString().trim() : children;
        }
    }
}
