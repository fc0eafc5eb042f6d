import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J1-J3, J15-J18 through the running MIDlet: start, log in, start again, errors, exit, the
 * options menu and the trace log. The tests run in order on one MIDlet.
 */
@FixMethodOrder ( MethodSorters.NAME_ASCENDING )
public class StartJobsTest
{
    @Test
    public void j01StartShowsTheBundledLoginForm() throws Exception
    {
        MessageScreen screen = Phone.start();
        Phone.waitFor ( () -> screen.page != null );
        assertEquals ( MessageScreen.PAGE, screen.mode );
        assertEquals ( "Log in", screen.title );
        assertEquals ( "form", screen.page.parseType );
    }

    @Test
    public void j02LogInRefusesEmptyFieldsAndWrongPasswordThenSyncs() throws Exception
    {
        MessageScreen screen = MessageScreen.getInstance();
        // the button is the third target; an empty user id is refused before any request
        screen.focus = 2;
        Phone.press ( Phone.game ( Phone.FIRE ) );
        assertEquals ( "User id must be filled in.", Phone.alert() );
        assertEquals ( 0, WirkleStore.getSequence() );

        screen.focus = 0;
        Phone.press ( Phone.game ( Phone.FIRE ) );
        Phone.type ( "alice" );
        Phone.press ( Phone.game ( Phone.DOWN ), Phone.game ( Phone.FIRE ) );
        Phone.type ( "wrong" );
        Phone.press ( Phone.game ( Phone.DOWN ), Phone.game ( Phone.FIRE ) );
        assertEquals ( "Invalid user id or password.", Phone.alert() );
        assertFalse ( WirkleStore.hasCredentials() );

        screen.focus = 1;
        Phone.press ( Phone.game ( Phone.FIRE ) );
        Phone.type ( "secret" );
        screen.focus = 2;
        Phone.press ( Phone.game ( Phone.FIRE ) );
        Phone.waitFor ( () -> screen.mode == MessageScreen.HOME && WirkleStore.hasCredentials() );
        // the sentinel row and alice's entries: three channels, one blog, one community, one friend
        assertEquals ( 4, WirkleStore.getCount ( (byte) 2 ) );
        assertEquals ( 2, WirkleStore.getCount ( (byte) 3 ) );
        assertEquals ( 2, WirkleStore.getCount ( (byte) 4 ) );
        assertEquals ( 2, WirkleStore.getCount ( (byte) 0 ) );
        assertFalse ( WirkleStore.hasCount() );
        // full_sync_begin 1, seven adds, full_sync_end 9
        assertEquals ( 9, WirkleStore.getSequence() );
    }

    @Test
    public void j03StartAgainGetsUpdatesAndAReminder() throws Exception
    {
        MessageScreen screen = MessageScreen.getInstance();
        assertEquals ( 0, WirkleStore.getUnreadCount ( (byte) 2 ) );
        restart();
        Phone.waitFor ( () -> WirkleStore.getUnreadCount ( (byte) 2 ) == 5 && screen.reminderText != null );
        assertEquals ( MessageScreen.HOME, screen.mode );
        assertEquals ( "alice", WirkleStore.getSetting ( (byte) 0 ) );
        assertEquals ( 1, WirkleStore.getUnreadCount ( (byte) 4 ) );
        // the reminder's page came with cache_update and opens without a request
        Phone.server.stop();
        try
        {
            screen.homeIndex = 0;
            Phone.press ( Phone.game ( Phone.FIRE ) );
            assertEquals ( "Tips", screen.title );
        }
        finally
        {
            Phone.server.start ( Integer.parseInt ( Viewer.baseUrl.replaceAll ( ".*:(\\d+)/.*", "$1" ) ) );
        }
        Phone.press ( Phone.RIGHT_SOFT );
        assertEquals ( MessageScreen.HOME, screen.mode );
    }

    @Test
    public void j03bInterruptedFullSyncIsDoneAgainAtStart() throws Exception
    {
        MessageScreen screen = MessageScreen.getInstance();
        new WamlParser().parseBytes ( Codec.decode ( "<mirage_response><mirage_header><full_sync_begin trans_id=\"1\" num=\"9\" "
                + "user=\"alice\" pass=\"secret\" deviceid=\"42\"/><chan_add trans_id=\"2\" item=\"101\" name=\"Tech News\"/>" ) );
        assertTrue ( WirkleStore.hasCount() );
        assertEquals ( 2, WirkleStore.getCount ( (byte) 2 ) );
        // the server held: the update that start asks for next finds the full sync running
        synchronized ( Phone.server )
        {
            restart();
        }
        assertEquals ( Viewer.serverConnectErrorMessage, Phone.alert() );
        Phone.waitFor ( () -> !WirkleStore.hasCount() && !screen.pending && !screen.sending );
        assertEquals ( 4, WirkleStore.getCount ( (byte) 2 ) );
        assertEquals ( "42", WirkleStore.getSetting ( (byte) 6 ) );
    }

    // destroyApp, then the MIDlet's start path again on the same record stores
    static void restart() throws Exception
    {
        Viewer.instance.destroyApp ( true );
        Field started = Viewer.class.getDeclaredField ( "started" );
        started.setAccessible ( true );
        started.set ( Viewer.instance, Boolean.FALSE );
        Viewer.instance.startApp();
    }

    @Test
    public void j15ErrorsAreMappedAndAlertsQueue() throws Exception
    {
        Viewer.errorMessage = null;
        Viewer.instance.handleErrorCode ( new javax.microedition.rms.RecordStoreFullException(), (short) 7 );
        assertEquals ( 7, Viewer.errorCode );
        assertEquals ( Viewer.phoneMemoryFullMessage, Viewer.errorMessage );
        Viewer.instance.handleError ( new javax.microedition.rms.RecordStoreNotFoundException() );
        assertEquals ( Viewer.restartPhoneMessage, Viewer.errorMessage );
        Viewer.instance.handleError ( new javax.microedition.io.ConnectionNotFoundException() );
        assertEquals ( Viewer.noConnectionMessage, Viewer.errorMessage );
        Viewer.instance.handleError ( new Exception ( Viewer.connectionBusyError ) );
        assertEquals ( Viewer.serverConnectErrorMessage, Viewer.errorMessage );
        Viewer.instance.handleError ( new Exception ( Viewer.channelDbOpenError ) );
        assertEquals ( Viewer.serverConnectErrorMessage, Viewer.errorMessage );
        // the poller shows the chosen text; two alerts show one after the other
        assertEquals ( Viewer.serverConnectErrorMessage, Phone.alert() );
        for ( String text : new String[] { "one", "two" } )
        {
            javax.microedition.lcdui.Alert alert = new javax.microedition.lcdui.Alert ( null, text, null, null );
            alert.setTimeout ( 1000 );
            Viewer.alertCanvas.showAlert ( alert );
        }
        java.util.Vector seen = new java.util.Vector();
        Phone.waitFor ( () -> {
            Object current = Viewer.display.getCurrent();
            if ( current instanceof javax.microedition.lcdui.Alert && !seen.contains ( ( (javax.microedition.lcdui.Alert) current ).getString() ) )
            {
                seen.addElement ( ( (javax.microedition.lcdui.Alert) current ).getString() );
            }
            return seen.size() == 2 && current instanceof MessageScreen;
        } );
        assertEquals ( "[one, two]", seen.toString() );
    }

    @Test
    public void j17MenuWrapsAndSelectsByKeysAndPointer() throws Exception
    {
        MessageScreen screen = MessageScreen.getInstance();
        screen.repaint();
        Thread.sleep ( 300 );
        Phone.press ( Phone.LEFT_SOFT );
        assertTrue ( screen.isMenuOpen() );
        // up from the first command wraps to the last, Settings
        Phone.press ( Phone.game ( Phone.UP ) );
        Phone.press ( Phone.game ( Phone.FIRE ) );
        assertFalse ( screen.isMenuOpen() );
        assertEquals ( "Settings", screen.title );
        Phone.press ( Phone.RIGHT_SOFT );
        assertEquals ( MessageScreen.HOME, screen.mode );

        // by pointer: the left soft key opens the menu, a tap on its second row runs Get Updates
        screen.repaint();
        Thread.sleep ( 300 );
        screen.pointerPressed ( 2, screen.getHeight() - 2 );
        assertTrue ( screen.isMenuOpen() );
        screen.repaint();
        Thread.sleep ( 300 );
        Command second = screen.commandAtPoint ( 10, screen.softKeyBounds[0] - screen.visibleCount * screen.rowHeight + screen.rowHeight + 2 );
        assertEquals ( "Get Updates", second.getLabel() );
        screen.pointerPressed ( 10, screen.softKeyBounds[0] - screen.visibleCount * screen.rowHeight + screen.rowHeight + 2 );
        assertFalse ( screen.isMenuOpen() );
        Phone.waitFor ( () -> !screen.pending );
    }

    @Test
    public void j18LogKeepsWhatItIsGiven()
    {
        Viewer.instance.clearLog();
        Viewer.instance.logError ( "T:test", new Exception ( "boom" ) );
        assertTrue ( Viewer.instance.getLog().indexOf ( "T:test" ) != -1 );
        assertTrue ( Viewer.instance.getLog().indexOf ( "boom" ) != -1 );
        Viewer.instance.clearLog();
        assertEquals ( "", Viewer.instance.getLog() );
    }

    @Test
    public void j16ExitClosesAndTheNextStartFindsTheAccount() throws Exception
    {
        MessageScreen screen = MessageScreen.getInstance();
        Phone.waitFor ( () -> !screen.pending );
        ThreadManager threads = ThreadManager.getInstance();
        Phone.press ( Phone.RIGHT_SOFT );
        // Exit closed the stores and let the threads go
        try
        {
            WirkleStore.loadEntry ( WirkleStore.getRecordIndex ( (byte) 2, 1 ) );
            fail ( "the channel store is still open" );
        }
        catch ( NullPointerException e )
        {
        }
        assertNotSame ( threads, ThreadManager.getInstance() );

        // the host starts a new MIDlet, which knows only what the record stores hold
        Viewer exited = Viewer.instance;
        WirkleStore.settings[0] = null;
        WirkleStore.settings[1] = null;
        ( (org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator() ).initMIDlet ( true );
        Phone.waitFor ( () -> Viewer.instance != exited && Viewer.display.getCurrent() == screen && screen.mode == MessageScreen.HOME && !screen.pending );
        assertEquals ( "alice", WirkleStore.getSetting ( (byte) 0 ) );
        assertEquals ( "secret", WirkleStore.getSetting ( (byte) 1 ) );
        assertEquals ( 4, WirkleStore.getCount ( (byte) 2 ) );
    }
}
