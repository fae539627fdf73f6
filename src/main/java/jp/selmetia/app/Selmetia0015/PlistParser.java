/*
 * Parses an XML property list by recursive descent over a pull parser. parse moves onto the first
 * value inside plist and hands it to parseValue, which recurses for dict and array and leaves the
 * parser on each value's end tag, so the caller's loop can step straight to the next sibling.
 * Parser errors and runtime errors, such as a number that does not parse, are all rethrown as
 * IOException, and the input stream is always closed.
 */
package jp.selmetia.app.Selmetia0015;

import android.util.Base64;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Reads an XML property list: dict becomes HashMap<String, Object>, array ArrayList, string String,
 * integer Long, real Double, true and false Boolean, date Date and data byte[]. A stream that is
 * not a property list throws IOException.
 */
public class PlistParser {
    /**
     * The caller's stream is closed in the finally block even on success, so it cannot be read
     * again afterwards.
     */
    public Object parse(InputStream input) throws IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(input, null);
            // The first tag is <plist>, and the value is the first tag inside it.
            parser.nextTag();
            // nextTag skips whitespace but throws on any other text, so input that is not XML,
            // such as "sos", fails here.
            parser.nextTag();
            return parseValue(parser);
        }
        catch (XmlPullParserException | RuntimeException e) {
            throw new IOException(e);
        }
        finally {
            input.close();
        }
    }

    /**
     * Starts at the value's start tag and leaves the parser at its end tag.
     */
    private Object parseValue(XmlPullParser parser) throws IOException, XmlPullParserException {
        String tag = parser.getName();
        if (tag.equals("dict")) {
            HashMap<String, Object> dict = new HashMap<>();
            // Each pass starts on a key element and ends on the value's end tag; the loop stops at
            // the dict's end tag, so an empty dict gives an empty map.
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                // nextText reads the key and leaves the parser on its end tag; the following
                // nextTag moves to the value's start tag.
                String key = parser.nextText();
                parser.nextTag();
                // A key that appears twice keeps its last value.
                dict.put(key, parseValue(parser));
            }
            return dict;
        }
        if (tag.equals("array")) {
            ArrayList<Object> array = new ArrayList<>();
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                array.add(parseValue(parser));
            }
            return array;
        }
        if (tag.equals("true") || tag.equals("false")) {
            // true and false carry no text, so the parser only steps to their end tag to keep the
            // contract.
            parser.nextTag();
            return tag.equals("true");
        }
        // nextText also ends on the end tag; an empty string element gives "".
        String text = parser.nextText();
        switch (tag) {
            case "integer":
                // Whitespace around the number is tolerated: " 3 " becomes 3L.
                return Long.valueOf(text.trim());
            case "real":
                return Double.valueOf(text.trim());
            case "date":
                // Instant.parse accepts only the ISO-8601 instant form ending in Z.
                return Date.from(Instant.parse(text.trim()));
            case "data":
                return Base64.decode(text, Base64.DEFAULT);
            // Any tag not named above, string included, gives its raw text.
            default:
                return text;
        }
    }
}
