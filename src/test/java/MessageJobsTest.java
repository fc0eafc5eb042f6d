/*
 * Drives the shared MIDlet through the home screen and the message view. Each method depends on
 * the state the earlier suite classes and its own earlier methods leave behind. NAME_ASCENDING
 * runs j04 before j05j06 and j07, so the category expanded, the channel opened and the messages
 * fetched by one method are what the next one reads. Keys and menu commands go through Phone,
 * which calls the screen's handlers directly. Results are checked on screen fields and on
 * WirkleStore entries.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J4-J7 through the running MIDlet: browse a category, read, get new messages, delete.
 */
@FixMethodOrder ( MethodSorters.NAME_ASCENDING )
public class MessageJobsTest
{
    // Looks up the message id the store holds at this category position, boxes it as a Long key
    // for getEntry, and casts the entry to Codec to read its title.
    static String titleAt ( byte category, int index )
    {
        return ( (Codec) WirkleStore.getEntry ( new Long ( WirkleStore.getMessageId ( category, index ) ) ) ).title;
    }

    @Test
    public void j04BrowseSortedCategoryWithAddRowAndLetterJump() throws Exception
    {
        MessageScreen screen = Phone.login();
        // the category opens by its header
        if ( screen.expanded == 2 )
        {
            // If an earlier method left category 2 expanded, this first select collapses it, so
            // the select below always ends with it expanded.
            Phone.selectRow ( 2, -1 );
        }
        Phone.selectRow ( 2, -1 );
        assertEquals ( 2, screen.expanded );
        // Row 0 is the add row, placed ahead of the titles, which follow in alphabetical order.
        assertEquals ( "[ Add New Subscription ]", titleAt ( (byte) 2, 0 ) );
        assertEquals ( "Sports", titleAt ( (byte) 2, 1 ) );
        assertEquals ( "Tech News", titleAt ( (byte) 2, 2 ) );
        assertEquals ( "Weather", titleAt ( (byte) 2, 3 ) );
        // A letter key moves the selection to the first row whose title starts with that letter;
        // homeRows holds {category, index} pairs, so {2, 3} is the Weather row.
        Phone.press ( 'w' );
        assertArrayEquals ( new int[] { 2, 3 }, (int[]) screen.homeRows.elementAt ( screen.homeIndex ) );
        Phone.press ( 't' );
        assertArrayEquals ( new int[] { 2, 2 }, (int[]) screen.homeRows.elementAt ( screen.homeIndex ) );

        // ten blogs: each letter reaches the first row that has it, and that row is in view
        long seq = WirkleStore.getSequence();
        String[] blogs = { "Astronomy", "Birds", "Movies", "Music Charts", "Poetry", "Recipes", "Travel", "Zen", "Zoo News" };
        StringBuffer adds = new StringBuffer ( "<mirage_response><mirage_header>" );
        for ( int i = 0; i < blogs.length; i++ )
        {
            // Item ids run from 2001 for the first name to 2009 for the last, each arriving with
            // no unread messages.
            adds.append ( "<blog_add trans_id=\"" + ( seq + 1 + i ) % 1024 + "\" item=\"" + ( 2001 + i ) + "\" name=\"" + blogs[i] + "\" umesgcount=\"0\"/>" );
        }
        RulesTest.parse ( adds.append ( "</mirage_header></mirage_response>" ).toString() );
        // The names land in category 3, which is opened next. Rows are taken as the larger of the
        // font height and 16, plus 4, so a 12-pixel font gives 20-pixel rows.
        Phone.selectRow ( 3, -1 );
        int rowHeight = Math.max ( screen.textFont.getHeight(), 16 ) + 4;
        // Only an index whose first letter differs from the previous row's is that letter's first
        // row. Music Charts after Movies is skipped, and index 0 is never checked.
        for ( int index = 1; index < WirkleStore.getCount ( (byte) 3 ); index++ )
        {
            char letter = titleAt ( (byte) 3, index ).charAt ( 0 );
            if ( titleAt ( (byte) 3, index - 1 ).charAt ( 0 ) != letter )
            {
                Phone.press ( Character.toLowerCase ( letter ) );
                assertArrayEquals ( titleAt ( (byte) 3, index ), new int[] { 3, index }, (int[]) screen.homeRows.elementAt ( screen.homeIndex ) );
                // Together the two bounds require the whole selected row to lie between scrollY
                // and scrollY plus the visible height.
                assertTrue ( screen.homeIndex * rowHeight >= screen.scrollY );
                assertTrue ( ( screen.homeIndex + 1 ) * rowHeight <= screen.scrollY + screen.getVisibleHeight() );
            }
        }
    }

    @Test
    public void j05j06ReadGetNewAndPage() throws Exception
    {
        MessageScreen screen = MessageScreen.getInstance();
        // Position 2 of category 2 is the Tech News channel seen in j04; before any fetch it shows
        // the empty-channel text.
        Phone.selectRow ( 2, 2 );
        assertEquals ( MessageScreen.MESSAGES, screen.mode );
        assertEquals ( Viewer.channelEmptyMessage, screen.extractText ( screen.page.detail ) );

        // a page of two: the latest page brings the two newest, the next page the two older ones
        Object pageSize = WirkleStore.settings[4];
        WirkleStore.settings[4] = new Short ( (short) 2 );
        try
        {
            Phone.menu ( "Get New Messages" );
            // The fetch finishes while this thread polls; waiting for forceRefresh to clear means
            // the screen has settled on the new items.
            Phone.waitFor ( () -> screen.items != null && screen.items.size() == 2 && !screen.forceRefresh );
            assertEquals ( "Tech News", MessageScreen.friendlyName );
            assertEquals ( 0, screen.itemIndex );
            assertEquals ( "Batteries", screen.page.title );
            // one BR, one line break: the text's line is right above the image's
            int image = 1;
            // lines is a Vector of line Vectors whose elements are Object arrays holding their
            // content at slot 0; the scan stops at the first line led by an Image.
            while ( ( (Vector) screen.lines.elementAt ( image ) ).isEmpty()
                    || !( ( (Object[]) ( (Vector) screen.lines.elementAt ( image ) ).firstElement() ) [0] instanceof Image ) )
            {
                image++;
            }
            assertFalse ( ( (Vector) screen.lines.elementAt ( image - 1 ) ).isEmpty() );
            // two came unread; reading clears the entry's unread count
            Codec entry = (Codec) WirkleStore.getEntry ( new Long ( 101 ) );
            assertEquals ( 2, entry.count );
            assertEquals ( 0, entry.unread );
            assertEquals ( 0, WirkleStore.getMessageSize ( (byte) 2, 2 ) );

            // The RIGHT game key steps to the next message, from itemIndex 0 to 1.
            Phone.press ( screen.getKeyCode ( javax.microedition.lcdui.Canvas.RIGHT ) );
            assertEquals ( 1, screen.itemIndex );
            assertEquals ( "Chips", screen.page.title );
            // The markup check is made on the raw detail, because extractText is used elsewhere to
            // get the plain text.
            assertTrue ( screen.page.detail.indexOf ( "<font color=\"#CC0000\">" ) != -1 );

            // the older page is shown at its last message, and goes on from newest to oldest
            Phone.menu ( "Older Messages" );
            // Older Messages adds two more messages, making four, and the index lands on 3, the
            // last; LEFT then steps back to index 2.
            Phone.waitFor ( () -> screen.items.size() == 4 && !screen.forceRefresh );
            assertEquals ( 3, screen.itemIndex );
            assertEquals ( "Radios", screen.page.title );
            Phone.press ( screen.getKeyCode ( javax.microedition.lcdui.Canvas.LEFT ) );
            assertEquals ( "Phones", screen.page.title );
        }
        finally
        {
            WirkleStore.settings[4] = pageSize;
        }

        Phone.menu ( "Get New Messages" );
        // With nothing new on the server, the fetch ends in the no-new-messages alert.
        assertEquals ( Viewer.noNewMessagesMessage, Phone.alert() );

        // a second fetch while one runs (the server held) is refused
        synchronized ( Phone.server )
        {
            Phone.menu ( "Get New Messages" );
            // while it runs the menu offers Cancel and Get New Messages, nothing that leaves
            assertEquals ( java.util.Arrays.asList ( screen.cancelCommand ), screen.softCommands );
            assertEquals ( java.util.Arrays.asList ( screen.getNewCommand ), screen.commands );
            Phone.menu ( "Get New Messages" );
        }
        // The alerts arrive in order: first the refusal of the second request, then the first
        // fetch's result once the lock is released.
        assertEquals ( Viewer.fetchInProgressMessage, Phone.alert() );
        assertEquals ( Viewer.noNewMessagesMessage, Phone.alert() );
    }

    @Test
    public void j07DeleteOneThenAll() throws Exception
    {
        MessageScreen screen = MessageScreen.getInstance();
        // Waits out any refresh left from j05j06, then reads the record number at itemIndex before
        // deleting, so its absence can be checked.
        Phone.waitFor ( () -> !screen.forceRefresh );
        int record = ( (Integer) screen.items.elementAt ( screen.itemIndex ) ).intValue();
        Phone.menu ( "Delete" );
        assertEquals ( Viewer.deleteSuccessMessage, Phone.alert() );
        // The four messages from j05j06, less the one deleted, leave three.
        assertEquals ( 3, screen.items.size() );
        assertFalse ( screen.items.contains ( new Integer ( record ) ) );

        Phone.menu ( "Delete All" );
        // Delete All asks first, and the prompt field carries the confirmation text until Yes is
        // chosen.
        assertEquals ( Viewer.confirmDeleteMessage, screen.prompt );
        Phone.menu ( "Yes" );
        assertEquals ( Viewer.deleteSuccessMessage, Phone.alert() );
        assertEquals ( Viewer.channelEmptyMessage, screen.extractText ( screen.page.detail ) );
        // Leaving and reopening the row still shows the empty channel, so the deletion reached the
        // store and not only the screen.
        Phone.press ( Phone.RIGHT_SOFT );
        Phone.selectRow ( 2, 2 );
        assertEquals ( Viewer.channelEmptyMessage, screen.extractText ( screen.page.detail ) );
        Phone.press ( Phone.RIGHT_SOFT );
    }
}
