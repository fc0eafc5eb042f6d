import static org.junit.Assert.*;

import java.io.StringReader;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The rules the jobs rest on: the record layout, the transaction sequence, the pull parser, the
 * message store's counts and trimming, the post rewriting, the address book and the image cache.
 */
public class RulesTest
{
    @Test
    public void codecKeepsOwnerAndTimeWhereTheFilterAndComparatorReadThem() throws Exception
    {
        Codec message = new Codec ( (byte) 1 );
        message.recordId = 0x01020304;
        message.timestamp = 0x0A0B0C0D0E0F1011L;
        StringBuffer page = new StringBuffer();
        while ( page.length() < 70000 )
        {
            page.append ( "<P>\u00e9t\u00e9</P>" );
        }
        message.title = page.toString();
        byte[] bytes = message.encode();
        assertArrayEquals ( new byte[] { 1, 2, 3, 4 }, java.util.Arrays.copyOfRange ( bytes, 8, 12 ) );
        assertArrayEquals ( new byte[] { 10, 11, 12, 13, 14, 15, 16, 17 }, java.util.Arrays.copyOfRange ( bytes, 12, 20 ) );
        Codec back = new Codec ( (byte) 0 );
        back.decode ( bytes );
        assertEquals ( message.title, back.title );
        assertNull ( back.name );
        assertEquals ( 1, back.type );
    }

    @Test
    public void lineInfoGivesKxmlEventsAndHoldsTextAsInTheSource() throws Exception
    {
        LineInfo xml = new LineInfo ( new StringReader ( "<a x=\"1\">t &amp; u</a>" ) );
        assertEquals ( 2, xml.next() );
        assertEquals ( "a", xml.name() );
        assertEquals ( "1", xml.attribute ( "x" ) );
        assertEquals ( "x", xml.attrName ( 0 ) );
        assertEquals ( 4, xml.next() );
        assertEquals ( "t & u", xml.text() );
        xml.holdNext = true;
        assertEquals ( "t &amp; u", xml.text() );
        assertEquals ( 3, xml.next() );
        assertEquals ( 1, xml.next() );
        assertEquals ( 22, xml.position() );
    }

    @Test
    public void parserKeepsTheTextAfterAStrayByteAndAfterAnAttachment() throws Exception
    {
        byte[] head = Codec.decode ( "<waml_page version=\"1.0\"><waml_meta><attachment id=\"5\" name=\"a.png\"/>See the file."
                + "</waml_meta><waml_content name=\"main\" parsetype=\"html\"><waml_title>A" );
        byte[] tail = Codec.decode ( "B</waml_title></waml_content></waml_page>" );
        byte[] page = new byte[head.length + 1 + tail.length];
        System.arraycopy ( head, 0, page, 0, head.length );
        page[head.length] = (byte) 0x80;
        System.arraycopy ( tail, 0, page, head.length + 1, tail.length );
        WamlParser parser = new WamlParser();
        parser.parseBytes ( page );
        assertEquals ( "A?B", ( (ChannelInfo) parser.attributes.get ( "main" ) ).title );
        assertEquals ( "5", parser.attributes.get ( "attachment" ) );
        assertEquals ( "See the file.", parser.content.toString() );
    }

    static WamlParser parse ( String xml ) throws Exception
    {
        WamlParser parser = new WamlParser();
        parser.parseBytes ( Codec.decode ( xml ) );
        return parser;
    }

    @Test
    public void transactionsApplyOnlyInSequence() throws Exception
    {
        Phone.login();
        long seq = WirkleStore.getSequence();
        String next = String.valueOf ( ( seq + 1 ) % 1024 ), late = String.valueOf ( ( seq + 5 ) % 1024 );
        parse ( "<mirage_response><mirage_header><blog_add trans_id=\"" + late + "\" item=\"777\" name=\"Late\" umesgcount=\"2\"/>"
                + "<cache_update trans_id=\"" + late + "\" url=\"late\" value=\"x\"/></mirage_header></mirage_response>" );
        assertEquals ( -1, WirkleStore.findRecordIndex ( (byte) 3, 777 ) );
        assertNull ( WirkleStore.getNamedRecord ( "late" ) );
        assertEquals ( seq, WirkleStore.getSequence() );

        short unread = WirkleStore.getUnreadCount ( (byte) 3 );
        parse ( "<mirage_response><mirage_header><blog_add trans_id=\"" + next + "\" item=\"777\" name=\"On time\" umesgcount=\"2\"/>"
                + "</mirage_header></mirage_response>" );
        assertTrue ( WirkleStore.findRecordIndex ( (byte) 3, 777 ) > 0 );
        assertEquals ( unread + 2, WirkleStore.getUnreadCount ( (byte) 3 ) );
        assertEquals ( ( seq + 1 ) % 1024, WirkleStore.getSequence() );

        // a settings change and a delete out of turn are ignored, in turn they apply
        parse ( "<mirage_response><mirage_header><blog_del trans_id=\"" + late + "\" item=\"777\"/></mirage_header></mirage_response>" );
        assertTrue ( WirkleStore.findRecordIndex ( (byte) 3, 777 ) > 0 );
        parse ( "<mirage_response><mirage_header><blog_settings trans_id=\"" + ( seq + 2 ) % 1024 + "\" item=\"777\" visible=\"false\" block=\"true\"/>"
                + "<blog_del trans_id=\"" + ( seq + 3 ) % 1024 + "\" item=\"777\"/></mirage_header></mirage_response>" );
        assertEquals ( -1, WirkleStore.findRecordIndex ( (byte) 3, 777 ) );
        assertEquals ( unread, WirkleStore.getUnreadCount ( (byte) 3 ) );
        assertEquals ( ( seq + 3 ) % 1024, WirkleStore.getSequence() );

        // a message pushed to the inbox, and new credentials
        short inbox = WirkleStore.getUnreadCount ( (byte) 1 );
        parse ( "<mirage_response><mirage_header><inbox_mesg_transaction trans_id=\"" + ( seq + 4 ) % 1024 + "\" time=\"123\" "
                + "welcome_page=\"&lt;waml_page version=&quot;1.0&quot;/&gt;\"/><login_info user=\"alice\" pass=\"secret\"/></mirage_header></mirage_response>" );
        assertEquals ( inbox + 1, WirkleStore.getUnreadCount ( (byte) 1 ) );
        assertEquals ( ( seq + 4 ) % 1024, WirkleStore.getSequence() );
        assertEquals ( "secret", WirkleStore.getSetting ( (byte) 1 ) );
    }

    @Test
    public void storedMessagesCountTrimToThePageAndClear() throws Exception
    {
        MessageScreen screen = Phone.login();
        WirkleStore.selectChannel ( (byte) 2 );
        int index = 3;
        long id = WirkleStore.getMessageId ( (byte) 2, index );
        Codec entry = (Codec) WirkleStore.getEntry ( new Long ( id ) );
        int count = entry.count, unread = entry.unread;
        short total = WirkleStore.getUnreadCount ( (byte) 2 );
        Vector messages = new Vector();
        Codec status = new Codec ( (byte) 0 );
        status.category = 2;
        status.messageId = id;
        messages.addElement ( status );
        for ( int i = 1; i <= 3; i++ )
        {
            Codec m = new Codec ( (byte) 1 );
            m.messageId = 9000 + i;
            m.timestamp = 1900000000000L + i;
            m.flags = (byte) ( i == 3 ? 2 : 1 );
            m.title = "<waml_page version=\"1.0\"><waml_content name=\"main\" parsetype=\"html\"><waml_title>T" + i + "</waml_title>x</waml_content></waml_page>";
            messages.addElement ( m );
        }
        Vector ids = WirkleStore.storeMessages ( messages, null );
        assertEquals ( 3, ids.size() );
        assertEquals ( count + 3, entry.count );
        assertEquals ( unread + 2, entry.unread );
        assertEquals ( total - WirkleStore.getMessageSize ( (byte) 2, index ) + 2, WirkleStore.getUnreadCount ( (byte) 2 ) );

        // a page of two keeps the two newest and deletes the rest
        Object pageSize = WirkleStore.settings[4];
        WirkleStore.settings[4] = new Short ( (short) 2 );
        try
        {
            assertEquals ( 1, WirkleStore.syncMessages ( index, (byte) 2, null, true, false, 0 ) );
        }
        finally
        {
            WirkleStore.settings[4] = pageSize;
        }
        assertEquals ( 2, screen.items.size() );
        assertEquals ( "T3", screen.page.title );
        try
        {
            WirkleStore.loadMessage ( ( (Integer) ids.elementAt ( 2 ) ).intValue() );
            fail ( "the oldest message was kept" );
        }
        catch ( javax.microedition.rms.InvalidRecordIDException e )
        {
        }

        total = WirkleStore.getUnreadCount ( (byte) 2 );
        int before = entry.unread;
        WirkleStore.clearUnread ( WirkleStore.getRecordIndex ( (byte) 2, index ), index );
        assertEquals ( 0, entry.unread );
        assertEquals ( 0, entry.count );
        assertEquals ( total - before, WirkleStore.getUnreadCount ( (byte) 2 ) );
        screen.open ( MessageScreen.HOME, (byte) -1, null, null, false );
    }

    @Test
    public void postRequestDropsMetaAndNamesAndCountsPostIds() throws Exception
    {
        Phone.login();
        WirkleStore.setAddressBookFlag ( (byte) 0 );
        String page = "<waml_page version=\"1.0\"><waml_meta><date>now</date><to><u name=\"bob\">bob</u></to></waml_meta>"
                + "<waml_content name=\"main\" parsetype=\"html\">Hi <B>there</B></waml_content></waml_page>";
        String first = WirkleStore.buildPostRequest ( page );
        String id = first.substring ( first.indexOf ( "postid=\"" ) + 8, first.indexOf ( "\">" ) );
        assertEquals ( "<mirage_request><post postid=\"" + id + "\"><to><u>bob</u></to><content>Hi <B>there</B></content></post></mirage_request>", first );
        String second = WirkleStore.buildPostRequest ( page );
        assertTrue ( second.startsWith ( "<mirage_request><post postid=\"" + ( Long.parseLong ( id ) + 1 ) + "\">" ) );

        // addresses: invalid and repeated ones are refused, a new one makes the book go out sorted
        WirkleStore.addAddress ( "bob" );
        WirkleStore.addAddress ( "x@nodot" );
        WirkleStore.addAddress ( "aaa@example.com" );
        WirkleStore.addAddress ( "aaa@example.com" );
        WirkleStore.clearAddressBook();
        WirkleStore.ensureAddressBook();
        Vector book = WirkleStore.getAddressBook();
        assertEquals ( 1, count ( book, "aaa@example.com" ) );
        assertFalse ( book.contains ( "bob" ) || book.contains ( "x@nodot" ) );
        assertEquals ( "aaa@example.com", book.elementAt ( 0 ) );
        assertTrue ( WirkleStore.buildPostRequest ( page ).indexOf ( "<address_book>aaa@example.com," ) != -1 );
    }

    static int count ( Vector v, Object o )
    {
        int n = 0;
        for ( int i = 0; i < v.size(); i++ )
        {
            n += v.elementAt ( i ).equals ( o ) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void postXmlCarriesEveryKeyInItsPlace() throws Exception
    {
        MessageScreen screen = Phone.login();
        Vector params = new Vector();
        String[] values = { "to_user=bob", "to_group=Hikers", "to_email=e@x.org", "to_mesg=42:Mess", "to_blog=7:Blog",
                "share_chan_id=9", "share_blog_id=8:Mine", "invite_comm_id=301:Hikers", "mesg_type_id=7:15:Note",
                "content=a < b", "editable_content=<B>old</B>", "from=carol" };
        for ( int i = 0; i < values.length; i++ )
        {
            params.addElement ( values[i] );
        }
        Vector counts = new Vector();
        counts.addElement ( new Long ( 301 ) );
        ThreadManager.getInstance().buildMessage ( new Vector[] { params }, counts, 0, -1 );
        assertEquals ( Viewer.messageSentMessage, Phone.alert() );
        Phone.waitFor ( () -> !screen.loadingMore );
        WirkleStore.selectChannel ( (byte) 1 );
        int sent = WirkleStore.getRecordIndex ( (byte) 1, 2 );
        assertEquals ( -2, WirkleStore.getMessageId ( (byte) 1, 2 ) );
        WirkleStore.syncMessages ( 2, (byte) 1, null, true, false, 0 );
        String page = WirkleStore.loadMessage ( ( (Integer) screen.items.elementAt ( 0 ) ).intValue() ).title;
        assertEquals ( sent, WirkleStore.loadMessage ( ( (Integer) screen.items.elementAt ( 0 ) ).intValue() ).recordId );
        assertEquals ( "<to><u name=\"bob\">bob</u><c name=\"Hikers\">301 </c><e name=\"e@x.org\">e@x.org</e>"
                + "<m name=\"Mess\">42 </m><b name=\"Blog\">7 </b></to><share_chan name=\"\" type=\"global\">9</share_chan>"
                + "<share_blog name=\"Mine\" type=\"local\">8</share_blog><invite_comm name=\"Hikers\">301</invite_comm>"
                + "<mesg_id type=\"7\" name=\"Note\">15</mesg_id></waml_meta><waml_content name=\"main\" parsetype=\"html\">a &lt; b"
                + "<BR/><B><font color=\"#87197D\">carol wrote : </font></B><BR/><B>old</B> </waml_content></waml_page>",
                page.substring ( page.indexOf ( "<to>" ) ) );
        assertTrue ( page.startsWith ( "<waml_page version=\"1.0\"><waml_meta><date>" ) );
        screen.open ( MessageScreen.HOME, (byte) -1, null, null, false );
    }

    @Test
    public void imageQueueHoldsTen() throws Exception
    {
        Phone.login();
        synchronized ( Phone.server )
        {
            // the first is taken at once and waits on the server; twelve more are queued
            ThreadManager.getInstance().queueImage ( "q0.png" );
            Phone.waitFor ( () -> ThreadManager.getInstance().isFetching() );
            for ( int i = 1; i < 13; i++ )
            {
                ThreadManager.getInstance().queueImage ( "q" + i + ".png" );
            }
            assertEquals ( 10, ThreadManager.getInstance().getQueueSize() );
            ThreadManager.getInstance().clearImageQueue();
        }
        Phone.waitFor ( () -> !ThreadManager.getInstance().isFetching() );
    }

    @Test
    public void imageCacheKeepsElevenMostRecentlyUsed() throws Exception
    {
        Phone.start();
        WirkleStore.clearImageCache();
        Image img = WirkleStore.loadIcon ( (byte) 12 );
        for ( int i = 0; i < 11; i++ )
        {
            WirkleStore.cacheImage ( "k" + i, img );
        }
        assertNotNull ( WirkleStore.getCachedImage ( "k0" ) );
        WirkleStore.cacheImage ( "k11", img );
        assertNotNull ( WirkleStore.getCachedImage ( "k0" ) );
        assertNull ( WirkleStore.getCachedImage ( "k1" ) );
        assertNotNull ( WirkleStore.getCachedImage ( "k2" ) );
        assertEquals ( "img", ThreadManager.getInstance().loadImage ( "k2", parse ( "<waml_page version=\"1.0\"/>" ) ) [1] );
        WirkleStore.clearImageCache();
    }
}
