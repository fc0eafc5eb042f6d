import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Decodes UTF-8 by hand. The encoding argument is stored but not used in decoding.
 */
public class Utf8Reader extends Reader
{
    private InputStream source;
    private String encoding;

    public Utf8Reader(InputStream s, String encoding)
    {
        source = s;
        this.encoding = encoding;
    }

    public int read() throws IOException
    {
        return decodeChar();
    }

    /**
     * Reads until len chars or end of stream. It returns -1 only when nothing was read, otherwise
     * the count.
     */
    public int read(char[] cbuf, int off, int len) throws IOException
    {
        int i = 0;
        while (i < len)
        {
            int c;

            if ((c = decodeChar()) != -1)
            {
                cbuf[i + off] = (char) c;
                i++;
            }
            else
            {
                if (i == 0)
                {
                    i = -1;
                }
                break;
            }
        }
        return i;
    }

    public void close() throws IOException
    {
        source.close();
    }

    private int decodeChar() throws IOException
    {
        source.available();     // so few bytes, it's ok to check every time
        int next = source.read();
        byte lead = (byte) next;
        // Lead bytes are classified with sign-extended shifts. A 0xxxxxxx byte gives 0. 110xxxxx
        // >> 5 gives -2, e.g. 0xC3 0xA9 decodes to 0xE9.
        if ((lead >> 7) == 0)
        {
            return (char) lead;
        }
        else if ((lead >> 5) == -2)
        {
            source.available();     // so few bytes, it's ok to check every time
            byte second = (byte) source.read();
            return (char) (((lead & 0x1f) << 6) | (second & 0x3f));
        }
        else if ((lead >> 4) == -2)
        {
            source.available();
            byte second = (byte) source.read();
            byte third = (byte) source.read();
            return (char) (((lead & 0x0f) << 12) | ((second & 0x3f) << 6) |
                    (third & 0x3f));
        }
        else if ((lead >> 3) == -2)
        {
            // skip the rest of an unsupported sequence
            source.read();
            source.read();
            source.read();
            return '?';
        }
        else if ((lead >> 2) == -2)
        {
            source.read();
            source.read();
            source.read();
            source.read();
            return '?';
        }
        else if ((lead >> 1) == -2)
        {
            source.read();
            source.read();
            source.read();
            source.read();
            source.read();
            return '?';
        }
        // End of stream reads as byte 0xFF, which fails every test above. It gives -1; a stray
        // continuation byte or a 0xFE or 0xFF byte reads as '?'.
        return next == -1 ? -1 : '?';
    }
}
