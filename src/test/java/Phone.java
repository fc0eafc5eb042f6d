/*
 * Starts one shared MIDlet under MicroEmulator's headless host against a local StubServer, then
 * drives it as a user would by calling the screen's key and command handlers directly. start runs
 * its setup only while server is null, so all suite classes share one instance. login builds on
 * start, and selectRow, menu and type build on press and game. Every wait goes through waitFor,
 * which polls a Check and fails the test after about ten seconds.
 */
import java.nio.file.Paths;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Test helper: the server stand-in on a free port and the MIDlet in MicroEmulator's Headless
 * host (memory record stores), started once for all tests, and keys pressed on the screen.
 */
public class Phone
{
    /**
     * Set once by start and never cleared; tests read what it recorded and lock it to hold
     * requests.
     */
    static StubServer server;

    /**
     * Synchronized so two callers cannot both see server as null and start two hosts. Port 0 lets
     * start choose a free port, and its number goes into viewer.baseUrl before the MIDlet is
     * launched.
     */
    static synchronized MessageScreen start() throws Exception
    {
        if ( server == null )
        {
            server = new StubServer ( Paths.get ( "stubs/data.txt" ), Paths.get ( "stubs/images" ) );
            System.setProperty ( "viewer.baseUrl", "http://127.0.0.1:" + server.start ( 0 ) + "/mcs/" );
            org.microemu.app.Headless.main ( new String[] { "--appclassloader", "system", "Viewer" } );
            // Returns only after the Viewer exists and its display shows a MessageScreen.
            waitFor ( () -> Viewer.instance != null && Viewer.display.getCurrent() instanceof MessageScreen );
        }
        return MessageScreen.getInstance();
    }

    /** The MIDlet started and logged in as alice, on the home screen. */
    static MessageScreen login() throws Exception
    {
        MessageScreen screen = start();
        // Without stored credentials the login form is filled in: each focus index picks a target,
        // FIRE opens its editor, type fills it, and FIRE on focus 2 submits the form.
        if ( !WirkleStore.hasCredentials() )
        {
            waitFor ( () -> screen.page != null && "form".equals ( screen.page.parseType ) );
            screen.focus = 0;
            press ( game ( FIRE ) );
            type ( "alice" );
            screen.focus = 1;
            press ( game ( FIRE ) );
            type ( "secret" );
            screen.focus = 2;
            press ( game ( FIRE ) );
        }
        // Both paths wait for stored credentials and no pending request, then reopen the home
        // screen so every test starts from it.
        waitFor ( () -> WirkleStore.hasCredentials() && !screen.pending );
        screen.open ( MessageScreen.HOME, (byte) -1, null, null, false );
        return screen;
    }

    /** Selects the home row of a category header, or of an entry's queue position. */
    static void selectRow ( int category, int index ) throws Exception
    {
        // Searches homeRows for the {category, index} pair and fires on it. If an entry is missing
        // from a collapsed category, the header is selected to expand it and the search runs once
        // more. A missing header, or an entry missing from an expanded category, fails, so the
        // recursion goes at most one level deep.
        MessageScreen screen = MessageScreen.getInstance();
        for ( int i = 0; i < screen.homeRows.size(); i++ )
        {
            int[] row = (int[]) screen.homeRows.elementAt ( i );
            if ( row[0] == category && row[1] == index )
            {
                screen.homeIndex = i;
                press ( game ( FIRE ) );
                return;
            }
        }
        if ( index == -1 || screen.expanded == category )
        {
            throw new AssertionError ( "no row " + category + ":" + index );
        }
        selectRow ( category, -1 );
        selectRow ( category, index );
    }

    /** Runs the options menu command with this label. */
    static void menu ( String label ) throws Exception
    {
        MessageScreen screen = MessageScreen.getInstance();
        // LEFT_SOFT opens the menu. The loop checks the highlighted command and moves DOWN, trying
        // at most as many entries as commands holds, so an absent label fails instead of looping.
        press ( LEFT_SOFT );
        for ( int i = 0; i < screen.commands.size(); i++ )
        {
            if ( ( (javax.microedition.lcdui.Command) screen.commands.elementAt ( screen.selectedIndex ) ).getLabel().equals ( label ) )
            {
                press ( game ( FIRE ) );
                return;
            }
            press ( game ( DOWN ) );
        }
        throw new AssertionError ( "no command " + label );
    }

    interface Check
    {
        boolean ok() throws Exception;
    }

    static void waitFor ( Check check ) throws Exception
    {
        // 100 tries with 100 ms sleeps gives about ten seconds; the check runs before any sleep,
        // so a condition that already holds returns at once.
        for ( int i = 0; i < 100; i++ )
        {
            if ( check.ok() )
            {
                return;
            }
            Thread.sleep ( 100 );
        }
        throw new AssertionError ( "timed out" );
    }

    /** Waits for an alert and returns its text once the screen is back. */
    static String alert() throws Exception
    {
        // Keeps the first alert shown, then waits until the display returns to the screen or moves
        // to a different alert, so alerts in a chain are read one per call.
        waitFor ( () -> Viewer.display.getCurrent() instanceof Alert );
        Alert shown = (Alert) Viewer.display.getCurrent();
        waitFor ( () -> Viewer.display.getCurrent() instanceof MessageScreen
                || ( Viewer.display.getCurrent() instanceof Alert && Viewer.display.getCurrent() != shown ) );
        return shown.getString();
    }

    static void press ( int... keys ) throws Exception
    {
        MessageScreen screen = MessageScreen.getInstance();
        // Sends a press and then a release for each key, in order, on the caller's thread.
        for ( int key : keys )
        {
            screen.keyPressed ( key );
            screen.keyReleased ( key );
        }
    }

    static int game ( int action )
    {
        return MessageScreen.getInstance().getKeyCode ( action );
    }

    /** Fills the text box that FIRE opened and confirms it. */
    static void type ( String text ) throws Exception
    {
        // The editor has to be the current displayable; OK is then sent through commandAction with
        // the box as its source.
        waitFor ( () -> Viewer.display.getCurrent() != null && Viewer.display.getCurrent() == MessageScreen.getInstance().editor );
        Displayable box = Viewer.display.getCurrent();
        ( (TextBox) box ).setString ( text );
        MessageScreen.getInstance().commandAction ( MessageScreen.getInstance().okCommand, box );
    }

    /**
     * LEFT_SOFT and RIGHT_SOFT are raw key codes passed straight to press; UP, DOWN and FIRE are
     * game actions that go through game to get the device's key code.
     */
    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, FIRE = Canvas.FIRE, LEFT_SOFT = -6, RIGHT_SOFT = -7;
}
