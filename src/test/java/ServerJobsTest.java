import static org.junit.Assert.*;

import java.net.ServerSocket;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J11, J12 and J14 through the running MIDlet: server pages and their sync transactions, images,
 * and cancelling a request.
 */
@FixMethodOrder ( MethodSorters.NAME_ASCENDING )
public class ServerJobsTest
{
    @Test
    public void j11AddFormAddsAndTheListPageRemoves() throws Exception
    {
        MessageScreen screen = Phone.login();
        Phone.selectRow ( 2, 0 );
        Phone.waitFor ( () -> screen.mode == MessageScreen.PAGE && !screen.pending );
        assertEquals ( "Add a Subscription", screen.title );
        PostJobsTest.fill ( "name", "Music" );
        screen.focus = 1;
        Phone.press ( Phone.game ( Phone.FIRE ) );
        Phone.waitFor ( () -> screen.mode == MessageScreen.HOME && !screen.pending );
        assertEquals ( 5, WirkleStore.getCount ( (byte) 2 ) );
        assertEquals ( "Music", MessageJobsTest.titleAt ( (byte) 2, 4 ) );

        // the form's link opens the list page of the same reply; an option removes its entry
        Phone.selectRow ( 2, 0 );
        Phone.waitFor ( () -> screen.mode == MessageScreen.PAGE && !screen.pending );
        screen.focus = 2;
        Phone.press ( Phone.game ( Phone.FIRE ) );
        assertEquals ( "list", screen.page.parseType );
        screen.focus = 3;
        assertEquals ( "Music", ( (FeedItem) screen.targets.elementAt ( 3 ) ).link );
        Phone.press ( Phone.game ( Phone.FIRE ) );
        Phone.waitFor ( () -> screen.mode == MessageScreen.HOME && !screen.pending );
        assertEquals ( 4, WirkleStore.getCount ( (byte) 2 ) );

        // a friend the server does not know: its reason
        Phone.selectRow ( 0, 0 );
        Phone.waitFor ( () -> screen.mode == MessageScreen.PAGE && !screen.pending );
        PostJobsTest.fill ( "name", "zed" );
        screen.focus = 1;
        Phone.press ( Phone.game ( Phone.FIRE ) );
        assertEquals ( "No such user: zed", Phone.alert() );
        Phone.press ( Phone.RIGHT_SOFT );
    }

    @Test
    public void j11MoreBringsTheRestAsAMessageChunk() throws Exception
    {
        MessageScreen screen = Phone.login();
        Phone.selectRow ( 2, 3 );
        Phone.menu ( "Get New Messages" );
        Phone.waitFor ( () -> screen.items != null && screen.items.size() == 1 && !screen.forceRefresh );
        assertTrue ( screen.targets.elementAt ( 0 ) instanceof String );
        screen.focus = 0;
        Phone.press ( Phone.game ( Phone.FIRE ) );
        Phone.waitFor ( () -> screen.page.detail.indexOf ( "Rain returns on Monday" ) != -1 && !screen.pending );
        Phone.press ( Phone.RIGHT_SOFT );
    }

    @Test
    public void j11MessagePageRunsItsActionAfterItsTimeout() throws Exception
    {
        MessageScreen screen = Phone.login();
        screen.open ( MessageScreen.PAGE, (byte) -1, RulesTest.parse ( "<waml_page version=\"1.0\">"
                + "<waml_content name=\"main\" parsetype=\"message\" type=\"info\" action=\"go\" timeout=\"1\">Saved.</waml_content>"
                + "<waml_content name=\"next\" parsetype=\"html\"><waml_title>Next</waml_title>Done</waml_content>"
                + "<waml_action name=\"go\" internal_link=\"next\"/></waml_page>" ), "saved", false );
        assertEquals ( "Saved.", screen.page.detail );
        Phone.waitFor ( () -> "Next".equals ( screen.title ) );
        Phone.press ( Phone.RIGHT_SOFT );
        Phone.press ( Phone.RIGHT_SOFT );
        assertEquals ( MessageScreen.HOME, screen.mode );
    }

    @Test
    public void j12ImagesAreFetchedCachedOrMarkedAsErrors() throws Exception
    {
        MessageScreen screen = Phone.login();
        WamlParser page = new WamlParser();
        page.parseBytes ( Codec.decode ( "<waml_page version=\"1.0\"><waml_content name=\"main\" parsetype=\"html\"><waml_title>Pictures</waml_title>"
                + "<IMG SRC=\"logo.png\"/><IMG SRC=\"missing.png\"/></waml_content></waml_page>" ) );
        screen.open ( MessageScreen.PAGE, (byte) -1, page, "pictures", false );
        Phone.waitFor ( () -> WirkleStore.getCachedImage ( "logo.png" ) != null && WirkleStore.getCachedImage ( "missing.png" ) != null );
        assertEquals ( 32, WirkleStore.getCachedImage ( "logo.png" ).getWidth() );
        assertSame ( WirkleStore.loadIcon ( (byte) 9 ), WirkleStore.getCachedImage ( "missing.png" ) );
        Phone.press ( Phone.RIGHT_SOFT );
    }

    @Test
    public void j14CancelLeavesTheScreenUsable() throws Exception
    {
        MessageScreen screen = Phone.login();
        Phone.waitFor ( () -> Viewer.errorMessage == null && Viewer.display.getCurrent() == screen );
        String url = Viewer.reqResUrl;
        try ( ServerSocket silent = new ServerSocket ( 0 ) )
        {
            Viewer.reqResUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/mcs/ReqResServlet?op=";
            Phone.selectRow ( 3, 0 );
            assertTrue ( screen.pending );
            Phone.press ( Phone.RIGHT_SOFT );
            assertFalse ( screen.pending );
            assertEquals ( MessageScreen.HOME, screen.mode );
        }
        finally
        {
            Viewer.reqResUrl = url;
        }
        Phone.waitFor ( () -> ThreadManager.getInstance().trySubmit ( new Object[] { new Integer ( 2 ), "done" } ) );
        Phone.waitFor ( () -> !screen.forceRefresh );
        // the failed read of a cancelled request is not reported
        assertNull ( Viewer.errorMessage );
        assertSame ( screen, Viewer.display.getCurrent() );
    }
}
