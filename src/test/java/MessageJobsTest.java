import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J4-J7 through the running MIDlet: browse a category, read, get new messages, delete.
 */
@FixMethodOrder ( MethodSorters.NAME_ASCENDING )
public class MessageJobsTest
{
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
            Phone.selectRow ( 2, -1 );
        }
        Phone.selectRow ( 2, -1 );
        assertEquals ( 2, screen.expanded );
        assertEquals ( "[ Add New Subscription ]", titleAt ( (byte) 2, 0 ) );
        assertEquals ( "Sports", titleAt ( (byte) 2, 1 ) );
        assertEquals ( "Tech News", titleAt ( (byte) 2, 2 ) );
        assertEquals ( "Weather", titleAt ( (byte) 2, 3 ) );
        Phone.press ( 'w' );
        assertArrayEquals ( new int[] { 2, 3 }, (int[]) screen.homeRows.elementAt ( screen.homeIndex ) );
        Phone.press ( 't' );
        assertArrayEquals ( new int[] { 2, 2 }, (int[]) screen.homeRows.elementAt ( screen.homeIndex ) );
    }

    @Test
    public void j05j06ReadGetNewAndPage() throws Exception
    {
        MessageScreen screen = MessageScreen.getInstance();
        Phone.selectRow ( 2, 2 );
        assertEquals ( MessageScreen.MESSAGES, screen.mode );
        assertEquals ( Viewer.channelEmptyMessage, screen.extractText ( screen.page.detail ) );

        // a page of two: the latest page brings the two newest, the next page the older one
        Object pageSize = WirkleStore.settings[4];
        WirkleStore.settings[4] = new Short ( (short) 2 );
        try
        {
            Phone.menu ( "Get New Messages" );
            Phone.waitFor ( () -> screen.items != null && screen.items.size() == 2 && !screen.forceRefresh );
            assertEquals ( "Tech News", MessageScreen.friendlyName );
            assertEquals ( 0, screen.itemIndex );
            assertEquals ( "Batteries", screen.page.handle );
            // two came unread; reading clears the entry's unread count
            Codec entry = (Codec) WirkleStore.getEntry ( new Long ( 101 ) );
            assertEquals ( 2, entry.count );
            assertEquals ( 0, entry.unread );
            assertEquals ( 0, WirkleStore.getMessageSize ( (byte) 2, 2 ) );

            Phone.press ( screen.getKeyCode ( javax.microedition.lcdui.Canvas.RIGHT ) );
            assertEquals ( 1, screen.itemIndex );
            assertEquals ( "Chips", screen.page.handle );
            assertTrue ( screen.page.detail.indexOf ( "<font color=\"#CC0000\">" ) != -1 );

            Phone.menu ( "Older Messages" );
            Phone.waitFor ( () -> screen.items.size() == 3 && !screen.forceRefresh );
            assertEquals ( 2, screen.itemIndex );
            assertEquals ( "Phones", screen.page.handle );
        }
        finally
        {
            WirkleStore.settings[4] = pageSize;
        }

        Phone.menu ( "Get New Messages" );
        assertEquals ( Viewer.noNewMessagesMessage, Phone.alert() );

        // a second fetch while one runs (the server held) is refused
        synchronized ( Phone.server )
        {
            Phone.menu ( "Get New Messages" );
            Phone.menu ( "Get New Messages" );
        }
        assertEquals ( Viewer.fetchInProgressMessage, Phone.alert() );
        assertEquals ( Viewer.noNewMessagesMessage, Phone.alert() );
    }

    @Test
    public void j07DeleteOneThenAll() throws Exception
    {
        MessageScreen screen = MessageScreen.getInstance();
        Phone.waitFor ( () -> !screen.forceRefresh );
        int record = ( (Integer) screen.items.elementAt ( screen.itemIndex ) ).intValue();
        Phone.menu ( "Delete" );
        assertEquals ( Viewer.deleteSuccessMessage, Phone.alert() );
        assertEquals ( 2, screen.items.size() );
        assertFalse ( screen.items.contains ( new Integer ( record ) ) );

        Phone.menu ( "Delete All" );
        assertEquals ( Viewer.confirmDeleteMessage, screen.prompt );
        Phone.menu ( "Yes" );
        assertEquals ( Viewer.deleteSuccessMessage, Phone.alert() );
        assertEquals ( Viewer.channelEmptyMessage, screen.extractText ( screen.page.detail ) );
        Phone.press ( Phone.RIGHT_SOFT );
        Phone.selectRow ( 2, 2 );
        assertEquals ( Viewer.channelEmptyMessage, screen.extractText ( screen.page.detail ) );
        Phone.press ( Phone.RIGHT_SOFT );
    }
}
