/*
 * Serialises one store record to a fixed binary layout and reads it back, using the Data streams,
 * and adds UTF-8 helpers for strings. encode and decode must stay in step, because decode reads
 * purely by position and other code reads bytes 8..19 of raw records. Any field added to one must
 * go into the other at the same place. Text fields carry a four-byte length with -1 for null, so
 * null and empty strings both survive a round trip.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Reader;

/**
 * Record of the channel and message stores. A channel entry (type 0) and a message (type 1)
 * share one layout: bytes 0..7 message id, 8..11 owner record id, 12..19 timestamp, then
 * category, flags, unread, count, sync, title and name. WirkleStore.matches and compare read
 * bytes 8..11 and 12..19 of raw message records.
 */
public class Codec
{
    /**
     * Set by the constructor and overwritten by decode; it is written at byte 20, after the three
     * leading fields and before category.
     */
    public byte type;
    public byte category;
    public long messageId;
    public int recordId;
    public long timestamp;
    public byte flags;
    public int unread;
    public int count;
    public int sync;
    public String title;
    public String name;

    public Codec ( byte type )
    {
        this.type = type;
    }

    /**
     * Writes the fixed part in layout order: 8 + 4 + 8 bytes, then type, category and flags at
     * bytes 20..22, then three ints up to byte 34. The two length-prefixed texts follow. For
     * example, a null title and a three-byte name give 35 + 4 + (4 + 3) = 46 bytes.
     */
    public byte[] encode() throws IOException
    {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream ( byteOut );
        out.writeLong ( messageId );
        out.writeInt ( recordId );
        out.writeLong ( timestamp );
        out.writeByte ( type );
        out.writeByte ( category );
        out.writeByte ( flags );
        out.writeInt ( unread );
        out.writeInt ( count );
        out.writeInt ( sync );
        writeText ( out, title );
        writeText ( out, name );
        // Closing the DataOutputStream flushes it through to byteOut before its bytes are taken.
        out.close();
        return byteOut.toByteArray();
    }

    /**
     * Reads the fields back in the order encode wrote them. A record shorter than its lengths
     * claim makes a read throw EOFException, and fields read before that point keep their new
     * values.
     */
    public void decode ( byte[] record ) throws IOException
    {
        DataInputStream in = new DataInputStream ( new ByteArrayInputStream ( record ) );
        messageId = in.readLong();
        recordId = in.readInt();
        timestamp = in.readLong();
        type = in.readByte();
        category = in.readByte();
        flags = in.readByte();
        unread = in.readInt();
        count = in.readInt();
        sync = in.readInt();
        title = readText ( in );
        name = readText ( in );
        in.close();
    }

    // a message page can pass the 64K limit of writeUTF, so text is stored as length and UTF-8 bytes
    private static void writeText ( DataOutputStream out, String text ) throws IOException
    {
        if ( text == null )
        {
            out.writeInt ( -1 );
            return;
        }
        byte[] bytes = decode ( text );
        out.writeInt ( bytes.length );
        out.write ( bytes );
    }

    private static String readText ( DataInputStream in ) throws IOException
    {
        // A negative length marks a null text; a length past the end of the record makes readFully
        // throw EOFException.
        int length = in.readInt();
        if ( length < 0 )
        {
            return null;
        }
        byte[] bytes = new byte[ length ];
        in.readFully ( bytes );
        return new String ( bytes, "UTF-8" );
    }

    /**
     * The UTF-8 bytes of a string.
     */
    public static byte[] decode ( String text ) throws IOException
    {
        return text.getBytes ( "UTF-8" );
    }

    public static Reader toReader ( String text ) throws IOException
    {
        return new Utf8Reader ( new ByteArrayInputStream ( decode ( text ) ), "UTF-8" );
    }
}
