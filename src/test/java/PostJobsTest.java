/*
 * Exercises forms on the shared MIDlet: composing and forwarding, the address book, the settings
 * form's range checks and image switch, and the SMS alert sent to phone-number recipients. Each
 * test logs in through Phone. fill focuses a named field and types into its editor, and button
 * submits by firing the last focus target. Outcomes are read from alerts, screen fields,
 * WirkleStore settings, what the server recorded and the SMS connection's sent list.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J8-J10 and J13 through the running MIDlet: compose and send, the address book, forward,
 * settings and the SMS alert.
 */
@FixMethodOrder ( MethodSorters.NAME_ASCENDING )
public class PostJobsTest
{
    static void fill ( String name, String value ) throws Exception
    {
        MessageScreen screen = MessageScreen.getInstance();
        // Focus is set from the field's position in targets, so fill works whatever the form's
        // field order.
        screen.focus = screen.targets.indexOf ( screen.fieldNamed ( name ) );
        Phone.press ( Phone.game ( Phone.FIRE ) );
        Phone.type ( value );
    }

    static void button() throws Exception
    {
        MessageScreen screen = MessageScreen.getInstance();
        // Relies on the submit button being the last focus target.
        screen.focus = screen.targets.size() - 1;
        Phone.press ( Phone.game ( Phone.FIRE ) );
    }

    static int sentItems() throws Exception
    {
        // The screen's items are counted only when syncMessages returns 1, otherwise the count is
        // 0; home is then reopened on category 1 so the next step starts there.
        int count = WirkleStore.syncMessages ( 2, (byte) 1, null, true, false, 0 ) == 1 ? MessageScreen.getInstance().items.size() : 0;
        MessageScreen.getInstance().open ( MessageScreen.HOME, (byte) 1, null, null, false );
        return count;
    }

    @Test
    public void j08ComposeSendsToAFriendAndKeepsACopy() throws Exception
    {
        MessageScreen screen = Phone.login();
        // Row 0 of category 1 opens the compose form.
        Phone.selectRow ( 1, 0 );
        assertEquals ( "New Message", screen.title );
        // the address book the server sent at login
        Phone.menu ( "Address Book" );
        assertEquals ( "carol@example.com", ( (FeedItem) screen.targets.elementAt ( 0 ) ).sender );
        Phone.press ( Phone.RIGHT_SOFT );

        // an unknown friend: the server's reason
        fill ( "to_user", "zed" );
        fill ( "content", "Hello" );
        button();
        assertEquals ( "Unknown recipient: zed", Phone.alert() );

        fill ( "to_user", "bob" );
        fill ( "to_email", "dave@example.com" );
        fill ( "content", "Lunch at noon?" );
        button();
        assertEquals ( Viewer.messageSentMessage, Phone.alert() );
        // Sending returns to home; waiting for loadingMore to clear lets any load finish before
        // sentItems syncs.
        Phone.waitFor ( () -> screen.mode == MessageScreen.HOME && !screen.loadingMore );
        assertEquals ( 1, sentItems() );
        // The server's message list under key 502 holds the sent content, and its address book for
        // the account gains the new e-mail after the one it already had.
        assertTrue ( ( (String) Phone.server.messages.get ( 502L ).get ( 0 ).page ).indexOf ( "Lunch at noon?" ) != -1 );
        assertEquals ( "carol@example.com,dave@example.com", Phone.server.addressBooks.get ( "alice" ) );

        // the address book now offers the address
        Phone.selectRow ( 1, 0 );
        Phone.menu ( "Address Book" );
        assertEquals ( "dave@example.com", ( (FeedItem) screen.targets.elementAt ( 1 ) ).sender );
        // Focus 1 is the second book entry; FIRE on it copies its sender into to_email.
        screen.focus = 1;
        Phone.press ( Phone.game ( Phone.FIRE ) );
        assertEquals ( "dave@example.com", screen.fieldNamed ( "to_email" ).sender );
        Phone.press ( Phone.RIGHT_SOFT );
    }

    @Test
    public void j09ForwardSendsTheMessageOnScreen() throws Exception
    {
        MessageScreen screen = Phone.login();
        // Row 1 of category 4 is a channel whose fetched message is forwarded; the last message
        // stored under 502 must contain the original text.
        Phone.selectRow ( 4, 1 );
        Phone.menu ( "Get New Messages" );
        Phone.waitFor ( () -> screen.items != null && screen.items.size() > 0 && !screen.forceRefresh );
        Phone.menu ( "Forward" );
        assertEquals ( "Forward Message", screen.title );
        fill ( "to_user", "bob" );
        button();
        assertEquals ( Viewer.messageSentMessage, Phone.alert() );
        String page = Phone.server.messages.get ( 502L ).get ( Phone.server.messages.get ( 502L ).size() - 1 ).page;
        assertTrue ( page.indexOf ( "Meet at the trailhead at 9." ) != -1 );
    }

    @Test
    public void j10SettingsKeepTheRange() throws Exception
    {
        MessageScreen screen = Phone.login();
        // a picture fetched while images are on
        WamlParser pictures = RulesTest.parse ( "<waml_page version=\"1.0\"><waml_content name=\"main\" parsetype=\"html\">"
                + "<waml_title>Pictures</waml_title><IMG SRC=\"logo.png\"/></waml_content></waml_page>" );
        screen.open ( MessageScreen.PAGE, (byte) -1, pictures, "pictures", false );
        Phone.waitFor ( () -> WirkleStore.getCachedImage ( "logo.png" ) != null );
        Phone.press ( Phone.RIGHT_SOFT );

        Phone.menu ( "Settings" );
        // The page-size field shows the current 5. Both 11, above the 1 to 10 range, and an empty
        // value are refused, and each leaves the setting at 5.
        assertEquals ( "5", screen.fieldNamed ( "num" ).sender );
        fill ( "num", "11" );
        button();
        assertEquals ( Viewer.fetchCountMessage + " between 1 and 10.", Phone.alert() );
        assertEquals ( new Short ( (short) 5 ), WirkleStore.getSetting ( (byte) 4 ) );
        fill ( "num", "" );
        button();
        assertEquals ( "Messages a page (1-10) must be filled in.", Phone.alert() );
        assertEquals ( new Short ( (short) 5 ), WirkleStore.getSetting ( (byte) 4 ) );
        // FIRE on focus 0 switches images off, which reads back as setting 3 being FALSE once the
        // form is saved with a size of 2.
        screen.focus = 0;
        Phone.press ( Phone.game ( Phone.FIRE ) );
        fill ( "num", "2" );
        button();
        assertEquals ( MessageScreen.HOME, screen.mode );
        assertEquals ( new Short ( (short) 2 ), WirkleStore.getSetting ( (byte) 4 ) );
        assertEquals ( Boolean.FALSE, WirkleStore.getSetting ( (byte) 3 ) );
        // images off: a page's image is the default icon, and nothing is fetched
        Object[] image = ThreadManager.getInstance().loadImage ( "logo.png", new WamlParser() );
        assertEquals ( "default", image[1] );
        assertEquals ( 0, ThreadManager.getInstance().getQueueSize() );
        // and the picture fetched before is not drawn: no pixel of the logo's blue
        screen.open ( MessageScreen.PAGE, (byte) -1, pictures, "pictures", false );
        // The page is painted into an offscreen image, and each pixel's RGB, with alpha masked
        // off, is compared with that colour, proving the cached image is not drawn.
        Image shot = Image.createImage ( screen.getWidth(), screen.getHeight() );
        screen.paint ( shot.getGraphics() );
        int[] pixels = new int[shot.getWidth() * shot.getHeight()];
        shot.getRGB ( pixels, 0, shot.getWidth(), 0, 0, shot.getWidth(), shot.getHeight() );
        for ( int pixel : pixels )
        {
            assertNotEquals ( 0x285AC8, pixel & 0xFFFFFF );
        }
        Phone.press ( Phone.RIGHT_SOFT );
        // Switching images back on and saving 5 restores the settings later tests expect.
        Phone.menu ( "Settings" );
        screen.focus = 0;
        Phone.press ( Phone.game ( Phone.FIRE ) );
        fill ( "num", "5" );
        button();
        assertEquals ( Boolean.TRUE, WirkleStore.getSetting ( (byte) 3 ) );
    }

    @Test
    public void j13SmsAlertForPhoneNumbersReportsFailures() throws Exception
    {
        MessageScreen screen = Phone.login();
        // The SMS count before sending; exactly one more must follow.
        int before = org.microemu.cldc.sms.Connection.SENT.size();
        Phone.selectRow ( 1, 0 );
        // One user and two numbers: the sent alert comes first, then one naming the number that
        // failed, while the other number gets an SMS that begins with it and a colon.
        fill ( "to_user", "bob,5551234,12" );
        fill ( "content", "Call me" );
        button();
        assertEquals ( Viewer.messageSentMessage, Phone.alert() );
        assertEquals ( "SMS alert failed for: 12", Phone.alert() );
        assertEquals ( before + 1, org.microemu.cldc.sms.Connection.SENT.size() );
        assertTrue ( ( (String) org.microemu.cldc.sms.Connection.SENT.lastElement() ).startsWith ( "5551234:" ) );
        // Waits for the request to finish, so no request is left pending afterwards.
        Phone.waitFor ( () -> !screen.pending );
    }
}
