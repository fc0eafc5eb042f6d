/*
 * Wraps a kXML2 pull parser so callers can walk events, names, text and attributes, with two
 * additions. The source reader is wrapped so that it counts the characters the parser pulls from
 * it. Relaxed parsing is switched on lazily from four flags. Callers set the flags after
 * construction and before the first next. getText applies holdNext on each call, so it can be
 * toggled between events. The one-line methods at the end are aliases of the get methods.
 */
import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XML pull parser over kXML2. Event types are kXML's: 1 end of document, 2 start tag, 3 end tag,
 * 4 text. relaxed (xmlMode) and lenient (lenientNames) are set before the first event and turn on
 * kXML's relaxed mode. While holdNext is set, text comes back escaped as it stands in the source,
 * so markup rebuilt from it parses again.
 */
public class LineInfo
{
    /**
     * The four mode flags are only ORed together on the first next, so any one of them turns
     * relaxed parsing on, and changes after that call have no effect.
     */
    public boolean relaxed, xmlMode, lenient, lenientNames, holdNext;

    private KXmlParser parser = new KXmlParser();
    private boolean started;
    /**
     * Total characters the parser has pulled from the source. kXML reads ahead in blocks, so this
     * can be past the current event; end-of-stream results of -1 are not counted.
     */
    private int read;

    public LineInfo ( final Reader reader ) throws XmlPullParserException
    {
        parser.setInput ( new Reader()
        {
            public int read ( char[] buffer, int offset, int length ) throws IOException
            {
                int count = reader.read ( buffer, offset, length );
                if ( count > 0 )
                {
                    read += count;
                }
                return count;
            }

            public void close() throws IOException
            {
                reader.close();
            }
        } );
    }

    public int next() throws XmlPullParserException, IOException
    {
        // The feature is set once, just before the first event, so flags set between construction
        // and the first next still count.
        if ( !started )
        {
            started = true;
            parser.setFeature ( "http://xmlpull.org/v1/doc/features.html#relaxed", relaxed || xmlMode || lenient || lenientNames );
        }
        return parser.next();
    }

    public int getEventType() throws XmlPullParserException
    {
        return parser.getEventType();
    }

    public String getName()
    {
        return parser.getName();
    }

    public String getText()
    {
        String text = parser.getText();
        // Null text, as for a start or end tag, is passed through unescaped.
        if ( holdNext && text != null )
        {
            text = ThreadManager.getInstance().escapeXml ( text );
        }
        return text;
    }

    public int getAttributeCount()
    {
        return parser.getAttributeCount();
    }

    public String getAttributeName ( int index )
    {
        return parser.getAttributeName ( index );
    }

    public String getAttributeValue ( int index )
    {
        return parser.getAttributeValue ( index );
    }

    public String name() { return getName(); }

    public String attribute ( String attributeName ) { return parser.getAttributeValue ( null, attributeName ); }

    public String text() { return getText(); }

    public int attrCount() { return getAttributeCount(); }

    public String attrName ( int index ) { return getAttributeName ( index ); }

    public String attrValue ( int index ) { return getAttributeValue ( index ); }

    /**
     * Characters read from the source so far.
     */
    public int position() { return read; }
}
