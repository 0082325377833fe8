package my.com.selverex.util;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads the app's flat record files, <root><Record><Field>text</Field>...</Record>...</root>: every
 * child of the root is a record, and every child of a record a field, keyed by its element name
 * with its trimmed text as value ("" when empty).
 */
public class XmlParser {

    /**
     * mode names the file being read (1 Product.xml, 2 Theme.xml, 3 theme, 4 template,
     * 5 ThemeCategory.xml, 6 SubProduct.xml, 7 ProductSize.xml, 8 CategoryProducts.xml); all are
     * read the same way. The stream is closed at the end.
     */
    public List<HashMap<String, String>> parse(InputStream in, int mode) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();

            List<HashMap<String, String>> records = new ArrayList<HashMap<String, String>>();
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                HashMap<String, String> record = new HashMap<String, String>();
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    record.put(name, parser.nextText().trim());
                }
                records.add(record);
            }
            return records;
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }
}
