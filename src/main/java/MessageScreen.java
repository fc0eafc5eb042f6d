/*
 * Drives the app's one canvas through three modes. HOME lists the category headers and the rows of
 * the open category, MESSAGES shows one stored message of an entry at a time, and PAGE shows a
 * server or bundled WAML page with links, inputs and option lists. Every screen change sets mode
 * and the page fields, rebuilds the soft-key commands with setCommands, and lays content out into
 * lines of segments that paint draws under WirkleStore.storeLock. Key, pointer and editor input
 * becomes a command or select call. That call ends in a store call or a ThreadManager submission,
 * whose outcome comes back through the public callbacks. A back stack of parser, page and link
 * triples lets Back return through pages opened forward.
 */
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The main screen: the home screen (the five categories, the open one with its entries), an
 * entry's messages one a page, and the pages the server or the bundled forms send (html, form,
 * list, image, message). Requests go out through ThreadManager, which reports back here.
 */
public class MessageScreen extends CommandCanvas implements CommandListener
{
    // order keys of a message fetch
    public static String latestPage = "latest";
    /**
     * fetchMessages compares its key with this by equals. With this key and messages already
     * listed, the fetch starts from the timestamp of the last listed message instead of the
     * entry's own timestamp.
     */
    public static String nextKey = "next";

    // keys that WamlParser puts into a page's attributes
    public static String attrTypeKey = "_from_type";
    public static String fromKey = "_from";

    // title of the entry whose messages are shown
    public static String friendlyName = "";

    /**
     * Created lazily by the synchronized getInstance, so every caller shares one screen and one
     * set of layout fields.
     */
    private static MessageScreen instance;

    // screens
    static final byte HOME = 0, MESSAGES = 1, PAGE = 3;

    /**
     * Header labels indexed by category byte 0 to 4, the same numbering buildHomeRows, paintHome
     * and the WirkleStore category arguments use.
     */
    private static final String[] categoryNames = { "My Friends", "Inbox", "My Subscriptions", "My Blogs", "My Communities" };

    /**
     * One of HOME, MESSAGES or PAGE. layoutPage, setCommands, select, move and paint all branch on
     * it, so it is set before they are called.
     */
    byte mode = HOME;

    // home: the open category and the selected row
    byte expanded = 1;
    /**
     * Index into homeRows of the highlighted row; buildHomeRows pulls it back to the last row when
     * the list shrinks.
     */
    int homeIndex = 0;
    /**
     * Each element is an int array. {-1,-1} is the reminder row and {c,-1} the header of category
     * c. {c,i} is entry row i of c, where row 0 is the one select turns into a compose or add-form
     * request and paintHome draws without an icon. {c,-2,start,end} is one wrapped line of an
     * empty category's text.
     */
    Vector homeRows = new Vector();

    // reminder link from the server
    String reminderText, reminderLink;

    // messages of the open entry
    Vector items;
    /**
     * Index into items of the shown message; the title bar shows it one-based against the count,
     * as in 3/10.
     */
    int itemIndex;
    /**
     * Row of the open entry within its category; together with category it gives
     * WirkleStore.getMessageId the entry whose messages are shown.
     */
    int parentIndex;
    /**
     * Copied from expanded when an entry opens, so folding categories on the home screen
     * afterwards does not change which entry the message commands act on.
     */
    byte category;

    // page on screen and the pages behind it
    WamlParser parser;
    ChannelInfo page;
    String pageLink;
    /**
     * Stack of {parser, page, pageLink} triples. Forward opens from a page, internal links and the
     * address book push onto it, goBack pops it, and non-forward page opens and the home screen
     * empty it.
     */
    Vector backStack = new Vector();
    /**
     * Time the current page appeared; pollUpdates measures a timed message page's timeout from it.
     */
    long pageShownAt;
    /**
     * Record of the message chosen with Forward; runAppLink passes it to buildMessage for _forward
     * and -1 for _send.
     */
    int forwardRecord = -1;

    // laid out content: lines of segments {String or Image, Integer color, Boolean bold, Integer target, String image source}
    Vector lines = new Vector();
    /**
     * One Integer per entry of lines, kept parallel to it: the text font height, raised by
     * addSegment for taller images.
     */
    Vector lineHeights = new Vector();
    /**
     * Focusable things of the laid out page, either an href String or a FeedItem action or input;
     * segment[3] holds an index into this, or -1 for plain content.
     */
    Vector targets = new Vector();
    /**
     * Index into targets of the highlighted target, or -1 when the page has none; layoutPage moves
     * an out-of-range value to the first target.
     */
    int focus = -1;
    /**
     * Pixels the content is scrolled up; layoutPage resets it to 0, so any relayout returns to the
     * top.
     */
    int scrollY;
    String title = "";

    // busy states
    boolean pending, forceRefresh, loadingMore, sending;

    // a question waiting for Yes or No, and what Yes does
    String prompt;
    /**
     * The command Yes stands for. runCommand clears it together with prompt before acting, and
     * only deleteAllCommand has an effect.
     */
    Command promptAction;

    // SMS alerts waiting for the requester to be free
    Object[] pendingSms;

    // form field being edited
    FeedItem editing;
    /**
     * The full-screen TextBox of the field in editing; commandAction hands its text back and drops
     * both.
     */
    TextBox editor;

    Font textFont = Font.getFont ( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
    Font boldFont = Font.getFont ( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL );
    /**
     * Bold font height plus 4 pixels of padding; content is drawn and clipped below this and
     * tapped rows are measured from it.
     */
    int titleHeight;

    Command exitCommand = new Command ( "Exit", Command.EXIT, 1 );
    Command backCommand = new Command ( "Back", Command.BACK, 1 );
    Command cancelCommand = new Command ( "Cancel", Command.CANCEL, 1 );
    Command openCommand = new Command ( "Open", Command.ITEM, 1 );
    Command updatesCommand = new Command ( "Get Updates", Command.ITEM, 2 );
    Command composeCommand = new Command ( "Create Message", Command.ITEM, 3 );
    Command settingsCommand = new Command ( "Settings", Command.ITEM, 4 );
    Command getNewCommand = new Command ( "Get New Messages", Command.ITEM, 1 );
    Command nextCommand = new Command ( "Next", Command.ITEM, 2 );
    Command previousCommand = new Command ( "Previous", Command.ITEM, 3 );
    Command olderCommand = new Command ( "Older Messages", Command.ITEM, 4 );
    Command forwardCommand = new Command ( "Forward", Command.ITEM, 5 );
    Command deleteCommand = new Command ( "Delete", Command.ITEM, 6 );
    Command deleteAllCommand = new Command ( "Delete All", Command.ITEM, 7 );
    Command addressCommand = new Command ( "Address Book", Command.ITEM, 8 );
    /**
     * Yes and No are only added while prompt is set; setCommands then returns before any other
     * command is added.
     */
    Command yesCommand = new Command ( "Yes", Command.ITEM, 1 );
    Command noCommand = new Command ( "No", Command.BACK, 1 );
    Command okCommand = new Command ( "OK", Command.OK, 1 );
    /**
     * Maps each Command made for a page action to its FeedItem so runCommand can find the action.
     * It is cleared only after the busy and prompt checks in setCommands, so the map of the
     * current page survives while those commands are hidden.
     */
    Hashtable pageCommands = new Hashtable();

    public static synchronized MessageScreen getInstance()
    {
        if ( instance == null )
        {
            instance = new MessageScreen();
        }
        return instance;
    }

    private MessageScreen()
    {
        // Icon 0 is loaded first because its size sets the scale that loadIcons gets, as
        // percentages. For example, a rowHeight of 20 over a 16-pixel icon gives 125. The icon
        // must load with a non-zero size here.
        titleHeight = boldFont.getHeight() + 4;
        Image row = WirkleStore.loadIcon ( (byte) 0 );
        WirkleStore.loadIcons ( 100, 100, titleHeight - 4, titleHeight - 4,
                rowHeight * 100 / row.getHeight(), menuRight * 100 / row.getWidth() );
        setCommands();
    }

    /* ----- screens ----- */

    /**
     * HOME shows the home screen, or the login form while no account is stored; PAGE shows the
     * page a reply brought.
     */
    public void open ( byte screen, byte channel, WamlParser reply, String link, boolean forward ) throws Exception
    {
        // PAGE shows the reply's main page, or the first ChannelInfo found in it. A reply with no
        // page only raises the bad-response notice.
        if ( screen == PAGE )
        {
            ChannelInfo first = firstPage ( reply );
            if ( first == null )
            {
                showError ( Viewer.badResponseMessage );
                return;
            }
            // Only a forward open from a page keeps that page for Back. A forward open from
            // another mode leaves the stack as it is, and a non-forward open starts a new history.
            if ( forward && mode == PAGE && parser != null )
            {
                backStack.addElement ( new Object[] { parser, page, pageLink } );
            }
            else if ( !forward )
            {
                backStack.removeAllElements();
            }
            showWamlPage ( reply, first, link );
            return;
        }
        backStack.removeAllElements();
        // Without stored credentials the home screen is never shown; the login form link is opened
        // instead, from a stored page or from the server.
        if ( !WirkleStore.hasCredentials() )
        {
            openLink ( "./ReqResServlet?op=get_login_form", false );
            return;
        }
        mode = HOME;
        parser = null;
        page = null;
        // A channel of -1 keeps the category already open; expanded itself is -1 when every
        // category is folded, and then no channel is selected.
        if ( channel != -1 )
        {
            expanded = channel;
        }
        if ( expanded != -1 )
        {
            WirkleStore.selectChannel ( expanded );
        }
        setCommands();
        refreshDisplay ( true );
    }

    private void showWamlPage ( WamlParser reply, ChannelInfo info, String link )
    {
        parser = reply;
        page = info;
        pageLink = link;
        mode = PAGE;
        pageShownAt = System.currentTimeMillis();
        // Setting focus to -1 makes layoutPage move it to the page's first target, if it has any.
        focus = -1;
        setCommands();
        layoutPage();
        repaint();
    }

    private static ChannelInfo firstPage ( WamlParser reply )
    {
        // Looks for the page stored under "main" first. Otherwise it takes the first ChannelInfo
        // in Hashtable order, which is unspecified, so a reply with several pages and no main one
        // may show any of them.
        if ( reply == null || reply.attributes == null )
        {
            return null;
        }
        Object main = reply.attributes.get ( "main" );
        if ( main instanceof ChannelInfo )
        {
            return (ChannelInfo) main;
        }
        for ( Enumeration e = reply.attributes.elements(); e.hasMoreElements(); )
        {
            Object o = e.nextElement();
            if ( o instanceof ChannelInfo )
            {
                return (ChannelInfo) o;
            }
        }
        return null;
    }

    public void refreshDisplay ( boolean full )
    {
        // A full refresh rebuilds the home rows or lays the page out again; the latter also resets
        // the scroll to the top.
        if ( full )
        {
            if ( mode == HOME )
            {
                buildHomeRows();
            }
            else
            {
                layoutPage();
            }
        }
        repaint();
    }

    /**
     * Asks the server for the unread counts of the stored entries, and with replyOnly for a
     * reminder too.
     */
    public void reload ( boolean replyOnly )
    {
        try
        {
            // The body is the sync parameters followed by the form-encoded fetch request from
            // WirkleStore.buildRequest.
            String body = ThreadManager.getInstance().appendSyncParams ( new StringBuffer() ).toString()
                    + "&msgfetchreq=" + urlEncode ( WirkleStore.buildRequest ( replyOnly ) );
            // Same six-element request array that request builds, with a false forward flag and no
            // link.
            ThreadManager.getInstance().submit ( new Object[] { new Integer ( 0 ), new Integer ( 0 ), Viewer.fetcherUrl, body, Boolean.FALSE, null } );
        }
        catch ( Exception e )
        {
            Viewer.instance.handleError ( e );
        }
    }

    /**
     * Starts the full sync again after one was cut off.
     */
    public void syncFull()
    {
        try
        {
            String body = ThreadManager.getInstance().appendSyncParams ( new StringBuffer() ).toString();
            ThreadManager.getInstance().submit ( new Object[] { new Integer ( 0 ), new Integer ( 0 ), Viewer.reqResUrl + "full_sync", body, Boolean.FALSE, null } );
        }
        catch ( Exception e )
        {
            Viewer.instance.handleError ( e );
        }
    }

    /* ----- busy states ----- */

    public void setPending ( boolean request, boolean poll )
    {
        // The screen counts as pending while either a request or a poll runs. Only when both are
        // clear is Viewer.startState reset to 0, the value Get Updates raises to 1.
        pending = request || poll;
        if ( !pending )
        {
            Viewer.startState = 0;
        }
        setCommands();
        repaint();
    }

    public void setForceRefresh ( boolean fetching )
    {
        forceRefresh = fetching;
        setCommands();
        repaint();
    }

    public void setLoadingMore ( boolean posting )
    {
        loadingMore = posting;
        setCommands();
        repaint();
    }

    /**
     * Set while a full sync rebuilds the stores; the entries on screen are read again after it.
     */
    public void setSending ( boolean syncing )
    {
        // When the sync ends, currentChannel is set to -1, so buildHomeRows lists no entry rows
        // until selectChannel loads a category again, as open(HOME) does.
        sending = syncing;
        if ( !syncing )
        {
            WirkleStore.currentChannel = -1;
        }
        repaint();
    }

    /**
     * While this holds, setCommands offers only Cancel, plus Get New Messages on the message
     * screen.
     */
    private boolean isBusy()
    {
        return pending || forceRefresh || loadingMore || sending;
    }

    /**
     * Runs on the poller thread: shows a pending error, sends waiting SMS alerts, runs the action
     * of a timed message page, and keeps the progress bar moving.
     */
    public void pollUpdates()
    {
        // The message is taken and cleared before the notice is shown, so each error is shown once
        // however often the poller runs.
        if ( Viewer.errorMessage != null )
        {
            String text = Viewer.errorMessage;
            Viewer.errorMessage = null;
            showNotice ( text );
        }
        if ( pendingSms != null )
        {
            // submit throws while the requester is busy; pendingSms is kept and the alert is
            // retried on the next poll.
            try
            {
                ThreadManager.getInstance().submit ( pendingSms );
                pendingSms = null;
            }
            catch ( Exception e )
            {
                // still busy, try on the next poll
            }
        }
        // A message page with an action runs it once timeout seconds after it appeared. Setting
        // parseType to html first stops later polls from running it again. Multiplying by 1000L
        // keeps the arithmetic in long: a timeout of 5 fires after 5000 ms.
        if ( mode == PAGE && page != null && "message".equals ( page.parseType ) && page.action != null
                && System.currentTimeMillis() - pageShownAt >= page.timeout * 1000L )
        {
            page.parseType = "html";
            runAction ( (FeedItem) parser.attributes.get ( page.action ) );
        }
        // While work runs, the poller keeps repainting so the progress shown by the soft keys
        // moves.
        if ( isBusy() || ThreadManager.getInstance().isFetching() )
        {
            repaint();
        }
    }

    /* ----- messages ----- */

    /**
     * Result of a message fetch: rows is 1 when messages were shown, 0 when none came, below 0
     * on failure.
     */
    public void handleChoice ( int rows, boolean ok )
    {
        if ( !ok || rows < 0 )
        {
            showNotice ( Viewer.fetchFailedMessage );
        }
        else if ( rows == 0 )
        {
            showNotice ( Viewer.noNewMessagesMessage );
        }
        repaint();
    }

    /**
     * Shows the message at the position displayMessages reads: messageCount - 1, one page on when
     * topItemIndex is above 0.
     */
    public void showPage ( WamlParser reply, Vector messageIds, int topItemIndex, int messageCount, String command, String name )
    {
        // Setting 4 is the value the settings form shows as num. It is read as a Short and used as
        // the size of one page of messages.
        short num = ( (Short) WirkleStore.getSetting ( (byte) 4 ) ).shortValue();
        items = messageIds;
        // With num 10 and messageCount 3, the index is 2 on the first page, and 12 when
        // topItemIndex is above 0.
        itemIndex = topItemIndex > 0 ? num + messageCount - 1 : messageCount - 1;
        parser = reply;
        page = firstPage ( reply );
        title = name;
        mode = MESSAGES;
        focus = -1;
        setCommands();
        layoutPage();
        repaint();
    }

    public Vector getItems()
    {
        // Created on demand, so callers always get a vector they can add message records to, even
        // after openEntry cleared it.
        if ( items == null )
        {
            items = new Vector();
        }
        return items;
    }

    /**
     * The stored message does not belong to the entry: the entry is shown as empty.
     */
    public void showNotice()
    {
        // Delegates to showEmpty, which uses the entry that category and parentIndex point at.
        showEmpty();
    }

    private void showNotice ( String text )
    {
        // The alert closes after three seconds and the display returns to this screen.
        Alert alert = new Alert ( null, text, null, Viewer.infoAlertType );
        alert.setTimeout ( 3000 );
        Viewer.alertCanvas.showAlert ( alert, this );
    }

    public void showError ( String reason )
    {
        showNotice ( reason );
        repaint();
    }

    private void openEntry ( int index )
    {
        parentIndex = index;
        // The category is fixed here before any lookup, so the entry, its messages and later
        // fetches all use the same category.
        category = expanded;
        Codec entry = (Codec) WirkleStore.getEntry ( new Long ( WirkleStore.getMessageId ( category, index ) ) );
        friendlyName = entry.title;
        // The old message list is dropped before syncMessages runs. Any result other than 1 leaves
        // the entry shown with its empty text.
        items = null;
        int shown = WirkleStore.syncMessages ( index, category, null, true, false, 0 );
        if ( shown != 1 )
        {
            showEmpty();
        }
    }

    private void showEmpty()
    {
        String text;
        long id = WirkleStore.getMessageId ( category, parentIndex );
        // A message id of -2 picks the Sent Items text whatever the category is. Category 0, and
        // any category not listed, gets the no-link text.
        if ( id == -2 )
        {
            text = Viewer.sentItemsEmptyMessage;
        }
        else if ( category == 1 )
        {
            text = Viewer.inboxEmptyMessage;
        }
        else if ( category == 2 )
        {
            text = Viewer.channelEmptyMessage;
        }
        else if ( category == 3 )
        {
            text = Viewer.blogEmptyMessage;
        }
        else if ( category == 4 )
        {
            text = Viewer.communityEmptyMessage;
        }
        else
        {
            text = Viewer.noLinkMessagesMessage;
        }
        items = new Vector();
        itemIndex = 0;
        parser = null;
        // The empty text goes on a made-up html page and is laid out as markup. Escaping it first
        // keeps any < or & in the text from being read as tags or entities.
        page = new ChannelInfo ( "main", "html" );
        page.detail = ThreadManager.getInstance().escapeXml ( text );
        title = friendlyName;
        mode = MESSAGES;
        setCommands();
        layoutPage();
        repaint();
    }

    private void showMessage ( int index )
    {
        try
        {
            // Asks the store for the message at position index, passed one-based as index + 1,
            // among the listed records of the open entry.
            WirkleStore.refreshMessages ( items, 0, index + 1, parentIndex, "_dbmessage", friendlyName, category );
        }
        catch ( Exception e )
        {
            Viewer.instance.handleError ( e );
        }
    }

    private void fetchMessages ( String key )
    {
        try
        {
            long id = WirkleStore.getMessageId ( category, parentIndex );
            long time = ( (Codec) WirkleStore.getEntry ( new Long ( id ) ) ).timestamp;
            short num = ( (Short) WirkleStore.getSetting ( (byte) 4 ) ).shortValue();
            // Older Messages continues from the last listed message's timestamp; Get New Messages
            // and an empty list use the entry's own timestamp.
            if ( key.equals ( nextKey ) && items != null && items.size() > 0 )
            {
                time = WirkleStore.loadMessage ( ( (Integer) items.lastElement() ).intValue() ).timestamp;
            }
            // Asks for two pages at a time: with num 10, up to 20 messages. trySubmit returns
            // false instead of queuing when a fetch already runs.
            Object[] request = { new Integer ( 2 ), new Byte ( category ), new Long ( id ), key, new Long ( time ),
                    new Integer ( parentIndex ), new Integer ( 2 * num ) };
            if ( !ThreadManager.getInstance().trySubmit ( request ) )
            {
                showNotice ( Viewer.fetchInProgressMessage );
            }
        }
        catch ( Exception e )
        {
            Viewer.instance.handleError ( e );
        }
    }

    private void deleteMessage()
    {
        try
        {
            WirkleStore.removeEntry ( ( (Integer) items.elementAt ( itemIndex ) ).intValue() );
            // The record is removed from the store before its row leaves items, so a failed
            // removal leaves the list unchanged.
            items.removeElementAt ( itemIndex );
            showNotice ( Viewer.deleteSuccessMessage );
            if ( items.size() == 0 )
            {
                showEmpty();
            }
            else
            {
                // The following message takes the deleted one's place; deleting the last of five
                // (index 4) shows the new last, index 3.
                showMessage ( Math.min ( itemIndex, items.size() - 1 ) );
            }
        }
        catch ( Exception e )
        {
            showNotice ( Viewer.deleteFailedMessage );
        }
    }

    private void deleteAll()
    {
        try
        {
            // All messages of the entry are cleared through its record index and row. The list is
            // not kept, so the screen goes straight to the empty text.
            WirkleStore.clearUnread ( WirkleStore.getRecordIndex ( category, parentIndex ), parentIndex );
            showNotice ( Viewer.deleteSuccessMessage );
            showEmpty();
        }
        catch ( Exception e )
        {
            showNotice ( Viewer.deleteFailedMessage );
        }
    }

    /* ----- requests ----- */

    /**
     * A link opens from a stored or bundled page when there is one, else from the server.
     */
    private void openLink ( String link, boolean forward )
    {
        try
        {
            // A stored or bundled page is parsed on the spot, from a stream or from a string's
            // UTF-8 bytes, and no request is made. Any other link goes to the server.
            Object stored = WirkleStore.getNamedRecord ( link );
            if ( stored != null )
            {
                WamlParser reply = new WamlParser();
                if ( stored instanceof InputStream )
                {
                    reply.parseStream ( (InputStream) stored );
                }
                else
                {
                    reply.parseBytes ( Codec.decode ( (String) stored ) );
                }
                open ( PAGE, (byte) -1, reply, link, forward );
                return;
            }
            request ( link, null, forward );
        }
        catch ( Exception e )
        {
            Viewer.instance.handleError ( e );
        }
    }

    private void request ( String link, String params, boolean forward ) throws Exception
    {
        String url = link;
        // A link starting with ./ is resolved against the base URL, and one without a scheme
        // against the request servlet. For example, ./ReqResServlet?op=get_login_form becomes
        // Viewer.baseUrl + ReqResServlet?op=get_login_form. Full URLs go out unchanged.
        if ( link.startsWith ( "./" ) )
        {
            url = Viewer.baseUrl + link.substring ( 2 );
        }
        else if ( link.indexOf ( "://" ) == -1 )
        {
            url = Viewer.reqResUrl + link;
        }
        StringBuffer body = ThreadManager.getInstance().appendSyncParams ( new StringBuffer() );
        if ( params != null )
        {
            // Form params already start with &, so they follow the sync parameters directly.
            body.append ( params );
        }
        // The last element is the link as written, not the resolved URL, alongside the resolved
        // URL and the forward flag.
        ThreadManager.getInstance().submit ( new Object[] { new Integer ( 0 ), new Integer ( 0 ), url, body.toString(), new Boolean ( forward ), link } );
    }

    /**
     * A request ended without a page: after a sync the home screen shows the stores again.
     */
    public void onHide ( boolean forward, byte status )
    {
        // Status 0 brings back the home screen so it shows the stores as they now are; any other
        // status only repaints.
        if ( status == 0 )
        {
            try
            {
                open ( HOME, (byte) -1, null, null, false );
            }
            catch ( Exception e )
            {
                Viewer.instance.handleError ( e );
            }
        }
        repaint();
    }

    /**
     * A message_chunk reply: its text is added to the page on screen.
     */
    public void applyChunk ( Vector result )
    {
        if ( page != null )
        {
            // Element 1 of the chunk is appended to the page's detail. The relayout that follows
            // takes the scroll back to the top.
            page.detail = ( page.detail == null ? "" : page.detail ) + result.elementAt ( 1 );
            refreshDisplay ( true );
        }
    }

    public void setLink ( String text, String link )
    {
        // The reminder row appears on the next paint, because paintScreen rebuilds the home rows
        // each time.
        reminderText = text;
        reminderLink = link;
        repaint();
    }

    /**
     * The actions of a page: link, internal_link (a page of the same reply) and app_link (the
     * phone's own forms and functions).
     */
    private void runAction ( FeedItem action )
    {
        if ( action == null )
        {
            return;
        }
        try
        {
            String params = null;
            // An enabled action submits the page's form. A missing mandatory input has already
            // shown its notice, so the action stops there.
            if ( action.enabled )
            {
                params = formParams ( true );
                if ( params == null )
                {
                    return;
                }
            }
            // Level 2 looks the target up among the pages of the same reply, by the action's
            // timestamp field. Only a ChannelInfo target is shown, and the current page is pushed
            // first so Back returns to it.
            if ( action.level == 2 )
            {
                Object target = parser.attributes.get ( action.timestamp );
                if ( target instanceof ChannelInfo )
                {
                    backStack.addElement ( new Object[] { parser, page, pageLink } );
                    showWamlPage ( parser, (ChannelInfo) target, pageLink );
                }
            }
            else if ( action.level == 3 )
            {
                runAppLink ( action.timestamp );
            }
            else if ( params == null && WirkleStore.getNamedRecord ( action.timestamp ) != null )
            {
                openLink ( action.timestamp, true );
            }
            else
            {
                request ( action.timestamp, params, true );
            }
        }
        catch ( Exception e )
        {
            Viewer.instance.handleError ( e );
        }
    }

    private void runAppLink ( String link ) throws Exception
    {
        if ( link.equals ( "_send" ) || link.equals ( "_forward" ) )
        {
            // Every input goes into the message as a name=value pair. formParams is called only
            // for its mandatory-field check.
            Vector[] params = { formValues() };
            if ( formParams ( false ) == null )
            {
                return;
            }
            Vector countList = new Vector();
            String groups = fieldValue ( ThreadManager.messageKeys[1] );
            if ( groups != null )
            {
                // The groups field is split at commas and each name becomes the message id of a
                // matching channel or community, or -1. For example, News, Team gives two ids in
                // that order.
                for ( int start = 0; start < groups.length(); )
                {
                    int comma = groups.indexOf ( ',', start );
                    String group = groups.substring ( start, comma == -1 ? groups.length() : comma );
                    countList.addElement ( new Long ( findEntry ( group ) ) );
                    start = comma == -1 ? groups.length() : comma + 1;
                }
            }
            ThreadManager.getInstance().buildMessage ( params, countList, 0, link.equals ( "_send" ) ? -1 : forwardRecord );
        }
        else if ( link.equals ( "_savesetting" ) )
        {
            if ( formParams ( false ) == null )
            {
                return;
            }
            // setMessageOptions returns the text of a problem, shown as a notice, or null on
            // success, which returns to the home screen.
            String result = WirkleStore.setMessageOptions ( fieldValue ( "images" ), fieldValue ( "num" ) );
            if ( result != null )
            {
                showNotice ( result );
            }
            else
            {
                open ( HOME, (byte) -1, null, null, false );
            }
        }
        else
        {
            openLink ( link, true );
        }
    }

    // message id of the channel or community with this title, -1 when there is none
    private static long findEntry ( String name ) throws Exception
    {
        // Only categories 2 and 4 are searched (c runs 2, 4), and row 0 of each is skipped. The
        // name is trimmed, the titles are compared without case, and the first match wins.
        for ( byte c = 2; c <= 4; c += 2 )
        {
            for ( int i = 1; i < WirkleStore.getCount ( c ); i++ )
            {
                Codec entry = WirkleStore.loadEntry ( WirkleStore.getRecordIndex ( c, i ) );
                if ( entry.title != null && entry.title.equalsIgnoreCase ( name.trim() ) )
                {
                    return entry.messageId;
                }
            }
        }
        return -1;
    }

    /**
     * The sent post and its outcome: a copy goes to Sent Items, and recipients that are phone
     * numbers get an SMS alert.
     */
    public void onSendResult ( String post, String status )
    {
        // A non-null status is the failure text; the post is then neither stored nor alerted.
        if ( status != null )
        {
            showNotice ( status );
            return;
        }
        showNotice ( Viewer.messageSentMessage );
        try
        {
            // the address book went out with the post
            WirkleStore.setAddressBookFlag ( (byte) 0 );
            // The recipients slice runs from <to> up to </to>, so extractText drops the tags and
            // leaves the recipient text.
            int to = post.indexOf ( "<to>" );
            int end = post.indexOf ( "</to>" );
            String recipients = to == -1 || end == -1 ? null : post.substring ( to, end );
            WirkleStore.addOutgoingMessage ( post, recipients == null ? null : extractText ( recipients ).trim() );
            Vector numbers = new Vector();
            // Each <u name=" before </to> gives a name, read after its 9 characters up to the
            // closing quote. When there is no </to>, end is -1 and the loop never runs.
            for ( int at = post.indexOf ( "<u name=\"" ); at != -1 && at < end; at = post.indexOf ( "<u name=\"", at + 1 ) )
            {
                String name = post.substring ( at + 9, post.indexOf ( '"', at + 9 ) );
                if ( isPhoneNumber ( name ) )
                {
                    numbers.addElement ( name );
                }
            }
            if ( numbers.size() > 0 )
            {
                // The SMS request is parked rather than sent, because the requester may still be
                // busy; pollUpdates submits it. Its text is the sent notice plus the post's text
                // after </to>.
                pendingSms = new Object[] { new Integer ( 5 ), new Integer ( 0 ), numbers, Viewer.messageSentMessage + " " + extractText ( post.substring ( end ) ).trim() };
            }
            open ( HOME, (byte) -1, null, null, false );
        }
        catch ( Exception e )
        {
            Viewer.instance.handleError ( e );
        }
    }

    private static boolean isPhoneNumber ( String name )
    {
        // Digits only, with an optional + as the first character: +4471 passes and bob does not.
        // The empty string fails through the length check, while a lone + passes.
        for ( int i = 0; i < name.length(); i++ )
        {
            char c = name.charAt ( i );
            if ( ( c < '0' || c > '9' ) && !( i == 0 && c == '+' ) )
            {
                return false;
            }
        }
        return name.length() > 0;
    }

    /**
     * Reports the SMS alerts: the numbers that failed, or that there was no one to alert.
     */
    public void showRecipients ( Vector failed, boolean hadRecipients, boolean unused )
    {
        // No recipients outranks failures; otherwise each failed number is listed after the
        // failure text, separated by spaces.
        if ( !hadRecipients )
        {
            showNotice ( "No one to alert." );
        }
        else if ( failed.size() == 0 )
        {
            showNotice ( "SMS alert sent." );
        }
        else
        {
            StringBuffer text = new StringBuffer ( "SMS alert failed for:" );
            for ( int i = 0; i < failed.size(); i++ )
            {
                text.append ( " " + failed.elementAt ( i ) );
            }
            showNotice ( text.toString() );
        }
    }

    /* ----- forms ----- */

    // the "name=value" pairs of the form's inputs
    private Vector formValues()
    {
        Vector values = new Vector();
        if ( page != null && page.entries != null )
        {
            for ( int i = 0; i < page.entries.size(); i++ )
            {
                FeedItem input = (FeedItem) page.entries.elementAt ( i );
                // Checkboxes always give name=true or name=false from their thumbnail field. Other
                // inputs except buttons, hidden ones included, give their sender text, or an empty
                // value.
                if ( "checkbox".equals ( input.itemId ) )
                {
                    values.addElement ( input.title + "=" + "true".equals ( input.thumbnail ) );
                }
                else if ( isInput ( input ) && !"button".equals ( input.itemId ) )
                {
                    values.addElement ( input.title + "=" + ( input.sender == null ? "" : input.sender ) );
                }
            }
        }
        return values;
    }

    /**
     * The inputs as URL parameters; null, after a notice, when a mandatory one is empty.
     */
    private String formParams ( boolean encode )
    {
        StringBuffer params = new StringBuffer();
        if ( page != null && page.entries != null )
        {
            for ( int i = 0; i < page.entries.size(); i++ )
            {
                FeedItem input = (FeedItem) page.entries.elementAt ( i );
                // Mandatory means summary is "true"; a value of only spaces counts as empty. The
                // notice names the first empty one by its label, or by its name when it has no
                // label.
                if ( isInput ( input ) && "true".equals ( input.summary ) && ( input.sender == null || input.sender.trim().length() == 0 ) )
                {
                    showNotice ( ( input.link == null ? input.title : input.link ) + " must be filled in." );
                    return null;
                }
            }
        }
        Vector values = formValues();
        for ( int i = 0; i < values.size(); i++ )
        {
            String pair = (String) values.elementAt ( i );
            int eq = pair.indexOf ( '=' );
            // Each pair is split at its first = and only the value is form-encoded when encode is
            // set; for example, user=a b becomes &user=a+b.
            params.append ( "&" + pair.substring ( 0, eq ) + "=" + ( encode ? urlEncode ( pair.substring ( eq + 1 ) ) : pair.substring ( eq + 1 ) ) );
        }
        // On a list page the focused option is sent too, under the page's name, with its sender as
        // the value.
        if ( page != null && "list".equals ( page.parseType ) && focus >= 0 && targets.elementAt ( focus ) instanceof FeedItem
                && page.name != null )
        {
            params.append ( "&" + page.name + "=" + urlEncode ( ( (FeedItem) targets.elementAt ( focus ) ).sender ) );
        }
        return params.toString();
    }

    private String fieldValue ( String name )
    {
        Vector values = formValues();
        for ( int i = 0; i < values.size(); i++ )
        {
            String pair = (String) values.elementAt ( i );
            // The match includes the =, so the name to does not match a pair such as topic=x. An
            // empty value is reported as null, like a missing field.
            if ( pair.startsWith ( name + "=" ) )
            {
                String value = pair.substring ( name.length() + 1 );
                return value.length() == 0 ? null : value;
            }
        }
        return null;
    }

    private static boolean isInput ( FeedItem item )
    {
        // Only kinds 3 and 5 are inputs, and BR entries of those kinds are excluded.
        return ( item.kind == 3 || item.kind == 5 ) && !"BR".equals ( item.itemId );
    }

    private void edit ( FeedItem input )
    {
        editing = input;
        // The box is titled with the label, or the name when there is no label, holds up to 1000
        // characters, and takes its constraints from the input type: password, numeric or any.
        editor = new TextBox ( input.link == null ? input.title : input.link, input.sender == null ? "" : input.sender, 1000,
                "password".equals ( input.itemId ) ? TextField.PASSWORD : "numeric".equals ( input.itemId ) ? TextField.NUMERIC : TextField.ANY );
        editor.addCommand ( okCommand );
        editor.addCommand ( backCommand );
        editor.setCommandListener ( this );
        // The canvas is replaced until commandAction runs for OK or Back.
        Viewer.display.setCurrent ( editor );
    }

    public void commandAction ( Command c, Displayable d )
    {
        if ( c == okCommand && editing != null )
        {
            // Only OK keeps the typed text. Either command returns to the canvas, and the relayout
            // then shows the new value at the top of the page.
            editing.sender = editor.getString();
        }
        editing = null;
        editor = null;
        Viewer.display.setCurrent ( this );
        refreshDisplay ( true );
    }

    private void showAddressBook()
    {
        try
        {
            // A failure to load the book is reported, but whatever book the store already holds is
            // still shown.
            WirkleStore.ensureAddressBook();
        }
        catch ( Exception e )
        {
            Viewer.instance.handleError ( e );
        }
        Vector book = WirkleStore.getAddressBook();
        if ( book == null || book.size() == 0 )
        {
            showNotice ( Viewer.noEmailsMessage );
            return;
        }
        // The book becomes a list page named _addressbook, one option per address. select
        // recognises the page by that name and returns the chosen address to the recipients field.
        ChannelInfo list = new ChannelInfo ( "_addressbook", "list" );
        list.title = addressCommand.getLabel();
        list.options = new Vector();
        for ( int i = 0; i < book.size(); i++ )
        {
            list.options.addElement ( new FeedItem ( (String) book.elementAt ( i ), (String) book.elementAt ( i ), null ) );
        }
        // The current page is pushed so that choosing an address can go back to the form it
        // belongs to.
        backStack.addElement ( new Object[] { parser, page, pageLink } );
        showWamlPage ( parser, list, pageLink );
    }

    /* ----- commands and keys ----- */

    private synchronized void setCommands()
    {
        clearCommands();
        // While busy, only Cancel is offered, plus Get New Messages on the message screen. A
        // prompt then offers only No and Yes. Page action commands come back once neither holds.
        if ( isBusy() )
        {
            insertCommand ( cancelCommand );
            if ( mode == MESSAGES )
            {
                insertCommand ( getNewCommand );
            }
            return;
        }
        if ( prompt != null )
        {
            insertCommand ( noCommand );
            insertCommand ( yesCommand );
            return;
        }
        pageCommands.clear();
        if ( mode == HOME )
        {
            insertCommand ( exitCommand );
            insertCommand ( openCommand );
            insertCommand ( updatesCommand );
            insertCommand ( composeCommand );
            insertCommand ( settingsCommand );
        }
        else if ( mode == MESSAGES )
        {
            insertCommand ( backCommand );
            insertCommand ( getNewCommand );
            // Next, Previous, Older Messages, Forward and Delete need a shown message; Delete All
            // is offered even on the empty text.
            if ( items != null && items.size() > 0 )
            {
                insertCommand ( nextCommand );
                insertCommand ( previousCommand );
                insertCommand ( olderCommand );
                insertCommand ( forwardCommand );
                insertCommand ( deleteCommand );
            }
            insertCommand ( deleteAllCommand );
        }
        else
        {
            insertCommand ( backCommand );
            Vector actions = new Vector();
            if ( page != null && page.actions != null )
            {
                actions = page.actions;
            }
            // The address book page gets no action commands, so only Back leaves it.
            if ( page != null && "_addressbook".equals ( page.name ) )
            {
                actions = new Vector();
            }
            for ( int i = 0; i < actions.size(); i++ )
            {
                addActionCommand ( (FeedItem) actions.elementAt ( i ) );
            }
            // After the page's own actions, every other FeedItem of the reply becomes a command
            // too; the contains check stops the page's own actions from being added twice.
            if ( parser != null && parser.attributes != null )
            {
                for ( Enumeration e = parser.attributes.elements(); e.hasMoreElements(); )
                {
                    Object o = e.nextElement();
                    if ( o instanceof FeedItem && !actions.contains ( o ) )
                    {
                        addActionCommand ( (FeedItem) o );
                    }
                }
            }
            // Address Book is offered on any page with an input named as the recipients key of
            // ThreadManager.messageKeys.
            if ( fieldNamed ( ThreadManager.messageKeys[2] ) != null )
            {
                insertCommand ( addressCommand );
            }
        }
    }

    private void addActionCommand ( FeedItem action )
    {
        // An action needs a label and a target link to become a command.
        if ( action.title == null || action.timestamp == null )
        {
            return;
        }
        int order = 10;
        try
        {
            // The command priority comes from the action's description; a missing or non-numeric
            // value leaves 10.
            order = Integer.parseInt ( action.description );
        }
        catch ( Exception e )
        {
        }
        Command c = new Command ( action.link == null ? action.title : action.link, Command.ITEM, order );
        pageCommands.put ( c, action );
        insertCommand ( c );
    }

    FeedItem fieldNamed ( String name )
    {
        if ( page != null && page.entries != null )
        {
            for ( int i = 0; i < page.entries.size(); i++ )
            {
                FeedItem input = (FeedItem) page.entries.elementAt ( i );
                // Returns the first input with that name, and null when the page has none, as on
                // the home screen.
                if ( isInput ( input ) && name.equals ( input.title ) )
                {
                    return input;
                }
            }
        }
        return null;
    }

    private void runCommand ( Command c )
    {
        try
        {
            if ( c == cancelCommand )
            {
                // Cancel is only offered while busy, and it is passed straight to ThreadManager.
                ThreadManager.getInstance().cancel();
            }
            else if ( c == yesCommand || c == noCommand )
            {
                // The prompt is cleared before acting, so the commands are rebuilt without Yes and
                // No whatever the answer is.
                Command action = promptAction;
                prompt = null;
                promptAction = null;
                setCommands();
                if ( c == yesCommand && action == deleteAllCommand )
                {
                    deleteAll();
                }
            }
            else if ( c == exitCommand )
            {
                Viewer.instance.destroyApp ( true );
                Viewer.instance.notifyDestroyed();
            }
            else if ( c == backCommand )
            {
                goBack();
            }
            else if ( c == openCommand )
            {
                select();
            }
            else if ( c == updatesCommand )
            {
                Viewer.startState = 1;
                reload ( true );
            }
            else if ( c == composeCommand )
            {
                openLink ( "_post", false );
            }
            else if ( c == settingsCommand )
            {
                openLink ( "_changesetting", false );
                // These lookups expect the stored _changesetting page to have opened synchronously
                // with inputs named images and num. Otherwise fieldNamed returns null and the
                // exception goes to handleError. Setting 3 fills the checkbox and setting 4 the
                // num field.
                fieldNamed ( "images" ).thumbnail = String.valueOf ( WirkleStore.getSetting ( (byte) 3 ) );
                fieldNamed ( "num" ).sender = String.valueOf ( WirkleStore.getSetting ( (byte) 4 ) );
                refreshDisplay ( true );
            }
            else if ( c == getNewCommand )
            {
                fetchMessages ( latestPage );
            }
            else if ( c == nextCommand )
            {
                nextMessage ( 1 );
            }
            else if ( c == previousCommand )
            {
                nextMessage ( -1 );
            }
            else if ( c == olderCommand )
            {
                fetchMessages ( nextKey );
            }
            else if ( c == forwardCommand )
            {
                // The record is kept before the forward form opens, because the form only sends it
                // later through runAppLink.
                forwardRecord = ( (Integer) items.elementAt ( itemIndex ) ).intValue();
                openLink ( "_post2", true );
            }
            else if ( c == deleteCommand )
            {
                deleteMessage();
            }
            else if ( c == deleteAllCommand )
            {
                // Delete All only asks; deleteAll runs when Yes is chosen in runCommand.
                prompt = Viewer.confirmDeleteMessage;
                promptAction = deleteAllCommand;
                setCommands();
            }
            else if ( c == addressCommand )
            {
                showAddressBook();
            }
            else if ( pageCommands.get ( c ) != null )
            {
                runAction ( (FeedItem) pageCommands.get ( c ) );
            }
        }
        catch ( Exception e )
        {
            Viewer.instance.handleError ( e );
        }
        repaint();
    }

    private void nextMessage ( int step )
    {
        // Stepping past either end shows a notice and leaves the current message on screen.
        int index = itemIndex + step;
        if ( index < 0 )
        {
            showNotice ( Viewer.noNewMessagesDotMessage );
        }
        else if ( index >= items.size() )
        {
            showNotice ( Viewer.noMoreMessagesMessage );
        }
        else
        {
            showMessage ( index );
        }
    }

    private void goBack() throws Exception
    {
        // Back walks the page history first. With it empty, or from the message screen, it returns
        // home. Without credentials it does nothing, so the login form stays.
        if ( mode == PAGE && backStack.size() > 0 )
        {
            Object[] previous = (Object[]) backStack.lastElement();
            backStack.removeElementAt ( backStack.size() - 1 );
            showWamlPage ( (WamlParser) previous[0], (ChannelInfo) previous[1], (String) previous[2] );
        }
        else if ( WirkleStore.hasCredentials() )
        {
            WirkleStore.cancelSearch();
            open ( HOME, (byte) -1, null, null, false );
        }
    }

    // the row or target in focus is opened
    private void select() throws Exception
    {
        if ( mode == HOME )
        {
            // The index can lie past the rows when the list shrank since the last paint.
            if ( homeIndex >= homeRows.size() )
            {
                return;
            }
            int[] row = (int[]) homeRows.elementAt ( homeIndex );
            // The wrapped lines of an empty category's text cannot be opened.
            if ( row[1] == -2 )
            {
                return;
            }
            if ( row[0] == -1 )
            {
                openLink ( reminderLink, false );
            }
            else if ( row[1] == -1 )
            {
                // A header opens its category, or folds it when it is already open, so at most one
                // category is open.
                expanded = (byte) ( expanded == row[0] ? -1 : row[0] );
                if ( expanded != -1 )
                {
                    WirkleStore.selectChannel ( expanded );
                }
                refreshDisplay ( true );
                // Opening or folding changes the rows above, so the highlight moves to the
                // header's new position. For example, folding category 1 with 5 rows moves
                // category 3's header from row 9 to row 4.
                for ( int i = 0; i < homeRows.size(); i++ )
                {
                    int[] header = (int[]) homeRows.elementAt ( i );
                    homeIndex = header[0] == row[0] && header[1] == -1 ? i : homeIndex;
                }
            }
            else if ( row[1] == 0 )
            {
                // Row 0 of the Inbox opens the bundled compose form; row 0 of other categories
                // asks the server for that category's add form.
                if ( expanded == 1 )
                {
                    openLink ( "_post", false );
                }
                else
                {
                    request ( "get_add_form&category=" + expanded, null, false );
                }
            }
            else
            {
                openEntry ( row[1] );
            }
            return;
        }
        if ( focus < 0 || focus >= targets.size() )
        {
            return;
        }
        Object target = targets.elementAt ( focus );
        // An href target opens as a link, stored or remote, and is pushed on the back stack.
        if ( target instanceof String )
        {
            openLink ( (String) target, true );
            return;
        }
        FeedItem item = (FeedItem) target;
        if ( page != null && "_addressbook".equals ( page.name ) )
        {
            // Going back restores the form page first, so the recipients field found next is the
            // form's own input. The chosen address is added after a comma when the field already
            // has text.
            goBack();
            FeedItem field = fieldNamed ( ThreadManager.messageKeys[2] );
            if ( field != null )
            {
                field.sender = field.sender == null || field.sender.length() == 0 ? item.sender : field.sender + "," + item.sender;
                refreshDisplay ( true );
            }
        }
        else if ( item.kind == 1 )
        {
            // a list option runs its first action
            if ( item.children != null && item.children.size() > 0 )
            {
                runAction ( (FeedItem) item.children.elementAt ( 0 ) );
            }
        }
        else if ( item.kind == 4 || "button".equals ( item.itemId ) )
        {
            // Link entries and buttons name their action by their attachment, which is looked up
            // among the reply's items.
            runAction ( (FeedItem) parser.attributes.get ( item.attachment ) );
        }
        else if ( item.kind == 2 )
        {
            runAction ( item );
        }
        else if ( "checkbox".equals ( item.itemId ) )
        {
            // A checkbox toggles its thumbnail value in place; the next form submission sends it
            // as true or false.
            item.thumbnail = "true".equals ( item.thumbnail ) ? "false" : "true";
            refreshDisplay ( true );
        }
        else if ( isInput ( item ) && !"hidden".equals ( item.itemId ) )
        {
            edit ( item );
        }
    }

    protected void keyPressed ( int keyCode )
    {
        int action = 0;
        try
        {
            // getGameAction throws for key codes that are not valid, and such keys then count as
            // no game action.
            action = getGameAction ( keyCode );
        }
        catch ( Exception e )
        {
        }
        try
        {
            // The order below decides which handler gets the key. The soft keys always come first,
            // then an open menu, then a prompt (where fire means Yes), then scrolling and
            // selection. pointerPressed sends -6 for taps on the left soft key and -7 for the
            // right.
            if ( keyCode == -6 )
            {
                pressedLeft = true;
                Command c = toggleMenu ( keyCode );
                if ( c != null )
                {
                    runCommand ( c );
                }
            }
            else if ( keyCode == -7 )
            {
                pressedRight = true;
                Command c = takeRightCommand ( keyCode );
                if ( c != null )
                {
                    runCommand ( c );
                }
            }
            else if ( isMenuOpen() )
            {
                if ( action == UP || action == DOWN )
                {
                    moveSelection ( action );
                }
                else if ( action == FIRE )
                {
                    Command c = takeFireCommand ( action );
                    if ( c != null )
                    {
                        runCommand ( c );
                    }
                }
            }
            else if ( prompt != null )
            {
                if ( action == FIRE )
                {
                    runCommand ( yesCommand );
                }
            }
            else if ( action == UP || action == DOWN )
            {
                move ( action == UP ? -1 : 1 );
            }
            else if ( action == FIRE )
            {
                select();
            }
            else if ( mode == MESSAGES && ( action == LEFT || action == RIGHT ) )
            {
                nextMessage ( action == LEFT ? -1 : 1 );
            }
            else if ( mode == HOME && expanded != -1 && Character.isLetter ( (char) keyCode ) )
            {
                char letter = Character.toUpperCase ( (char) keyCode );
                int index = WirkleStore.findFirstWithLetter ( expanded, letter );
                // The index must be above 0, since row 0 is not an entry, and the found entry's
                // title must really start with the letter.
                if ( index > 0 )
                {
                    Codec entry = (Codec) WirkleStore.getEntry ( new Long ( WirkleStore.getMessageId ( expanded, index ) ) );
                    if ( entry.title.toUpperCase().charAt ( 0 ) == letter )
                    {
                        // The rows before the entry are the reminder row if any, the headers 0 to
                        // expanded, and the entries before it. With expanded 2, index 3 and no
                        // reminder, the row is 2 + 1 + 3 = 6.
                        homeIndex = expanded + 1 + index + ( reminderText != null ? 1 : 0 );
                        // A zero step leaves the highlight on the chosen row and only scrolls it
                        // into view.
                        move ( 0 );
                    }
                }
            }
        }
        catch ( Exception e )
        {
            Viewer.instance.handleError ( e );
        }
        repaint();
    }

    protected void keyReleased ( int keyCode )
    {
        pressedLeft = pressedRight = false;
        repaint();
    }

    protected void pointerPressed ( int x, int y )
    {
        try
        {
            if ( isBelowBar ( x, y ) )
            {
                if ( isLeftSoftKey ( x, y ) )
                {
                    keyPressed ( -6 );
                }
                else if ( isRightSoftKey ( x, y ) )
                {
                    keyPressed ( -7 );
                }
            }
            else if ( isMenuOpen() )
            {
                if ( !handleArrowTap ( x, y ) )
                {
                    Command c = commandAtPoint ( x, y );
                    resetMenu();
                    if ( c != null )
                    {
                        runCommand ( c );
                    }
                }
            }
            else if ( y > titleHeight && prompt == null )
            {
                if ( mode == HOME )
                {
                    // Rows are equal height, so the tapped row is the content offset over the row
                    // height. With titleHeight 18, y 60, no scroll and 20-pixel rows, row 2 is
                    // chosen.
                    int index = ( y - titleHeight + scrollY ) / homeRowHeight();
                    if ( index < homeRows.size() )
                    {
                        homeIndex = index;
                        select();
                    }
                }
                else
                {
                    // A tap picks the first target on the tapped line whatever the x position, so
                    // two links on one line can only be told apart with the keys.
                    int line = lineAt ( y - titleHeight + scrollY );
                    for ( int i = 0; line >= 0 && i < ( (Vector) lines.elementAt ( line ) ).size(); i++ )
                    {
                        Integer target = (Integer) ( (Object[]) ( (Vector) lines.elementAt ( line ) ).elementAt ( i ) )[3];
                        if ( target.intValue() >= 0 )
                        {
                            focus = target.intValue();
                            select();
                            break;
                        }
                    }
                }
            }
        }
        catch ( Exception e )
        {
            Viewer.instance.handleError ( e );
        }
        pressedLeft = pressedRight = false;
        repaint();
    }

    private void move ( int step )
    {
        int visible = getVisibleHeight();
        if ( mode == HOME )
        {
            if ( homeRows.size() > 0 )
            {
                // Home selection wraps around: stepping up from row 0 of 7 rows lands on row 6,
                // and the scroll keeps that row inside the visible height.
                homeIndex = ( homeIndex + step + homeRows.size() ) % homeRows.size();
                int top = homeIndex * homeRowHeight();
                if ( top < scrollY )
                {
                    scrollY = top;
                }
                else if ( top + homeRowHeight() > scrollY + visible )
                {
                    scrollY = top + homeRowHeight() - visible;
                }
            }
            return;
        }
        // the next target when it is on screen, else the page scrolls
        int next = focus + step;
        if ( next >= 0 && next < targets.size() )
        {
            int top = lineTop ( lineOf ( next ) );
            // The next target is only taken when its line lies between one screen above and two
            // screens below the current scroll, and it is then scrolled into view; a target
            // further off leaves the focus and the page scrolls instead.
            if ( top >= scrollY - visible && top <= scrollY + 2 * visible )
            {
                focus = next;
                if ( top < scrollY )
                {
                    scrollY = top;
                }
                else if ( top + textFont.getHeight() > scrollY + visible )
                {
                    scrollY = top + textFont.getHeight() - visible;
                }
                return;
            }
        }
        // Scrolls by a screen less one text line, clamped to the content; a page shorter than the
        // screen stays at 0. With 200 visible pixels and a 15-pixel font, a step scrolls 185.
        scrollY = Math.max ( 0, Math.min ( scrollY + step * ( visible - textFont.getHeight() ), getContentHeight() - visible ) );
    }

    /* ----- layout ----- */

    private void buildHomeRows()
    {
        Vector rows = new Vector();
        if ( reminderText != null )
        {
            // The reminder row always comes first, so keyPressed adds one to its row arithmetic
            // when reminderText is set.
            rows.addElement ( new int[] { -1, -1 } );
        }
        for ( int c = 0; c < 5; c++ )
        {
            rows.addElement ( new int[] { c, -1 } );
            // Entry rows are listed only when the open category is also the store's current
            // channel, so nothing shows between a finished sync and the next selectChannel.
            if ( c == expanded && c == WirkleStore.currentChannel )
            {
                for ( int i = 0; i < WirkleStore.getCount ( (byte) c ); i++ )
                {
                    rows.addElement ( new int[] { c, i } );
                }
                // an empty category's text, a row for each line
                String text = WirkleStore.getCount ( (byte) c ) == 1 && c != 1 ? emptyCategoryText ( (byte) c ) : "";
                for ( int start = 0, line = 0; start < text.length(); line++ )
                {
                    int end = text.length();
                    while ( textFont.substringWidth ( text, start, end - start ) > screenWidth - 16 )
                    {
                        // The line end moves back to the last space after start, or one character
                        // at a time when there is none, until the text fits 16 pixels inside the
                        // screen.
                        end = text.lastIndexOf ( ' ', end - 1 ) > start ? text.lastIndexOf ( ' ', end - 1 ) : end - 1;
                    }
                    rows.addElement ( new int[] { c, -2, start, end } );
                    start = end + 1;
                }
            }
        }
        homeRows = rows;
        // With rows removed, the highlight is kept on the last row.
        if ( homeIndex >= rows.size() )
        {
            homeIndex = rows.size() - 1;
        }
    }

    private int homeRowHeight()
    {
        // Rows are at least 16 pixels plus 4 of padding, so a 14-pixel font gives 20-pixel rows.
        return Math.max ( textFont.getHeight(), 16 ) + 4;
    }

    private synchronized void layoutPage()
    {
        lines = new Vector();
        lineHeights = new Vector();
        targets = new Vector();
        scrollY = 0;
        // One empty line is always present, so the add methods can append to the last line without
        // checking.
        newLine();
        if ( mode == PAGE && page != null )
        {
            title = page.title != null ? extractText ( page.title ) : "";
        }
        // On the message screen the message body from the reply comes first, followed by the
        // page's title, icon, detail, inputs and options.
        if ( mode == MESSAGES && parser != null && parser.content != null )
        {
            layoutMarkup ( parser.content.toString() );
            newLine();
        }
        if ( page != null )
        {
            if ( mode == MESSAGES && page.title != null )
            {
                addText ( extractText ( page.title ), 0x000000, true, -1 );
                newLine();
            }
            if ( page.icon != null )
            {
                addSegment ( page.icon, 0, false, -1, null );
                newLine();
            }
            if ( page.detail != null )
            {
                layoutMarkup ( page.detail );
            }
            if ( page.entries != null )
            {
                layoutEntries();
            }
            if ( page.options != null )
            {
                if ( page.selectLabel != null )
                {
                    newLine();
                    addText ( page.selectLabel, 0x000000, true, -1 );
                }
                for ( int i = 0; i < page.options.size(); i++ )
                {
                    FeedItem option = (FeedItem) page.options.elementAt ( i );
                    // Hidden options get no line and no target, so focus indexes only the visible
                    // ones.
                    if ( !option.hidden )
                    {
                        newLine();
                        addText ( option.link == null ? option.sender : option.link, 0x0000CC, false, addTarget ( option ) );
                    }
                }
            }
        }
        // A focus still in range is kept across relayouts; otherwise it goes to the first target,
        // or -1 when there is none.
        if ( focus >= targets.size() || focus < 0 )
        {
            focus = targets.size() > 0 ? 0 : -1;
        }
    }

    private void layoutEntries()
    {
        for ( int i = 0; i < page.entries.size(); i++ )
        {
            FeedItem entry = (FeedItem) page.entries.elementAt ( i );
            // Entries are laid out in page order: BR breaks the line, kind 6 is an image, kind 4 a
            // link, and hidden inputs are skipped. Buttons are bracketed, and other inputs become
            // label: value lines with an optional bold subject above.
            if ( "BR".equals ( entry.itemId ) )
            {
                newLine();
            }
            else if ( entry.kind == 6 )
            {
                addImage ( entry.attachment, -1 );
            }
            else if ( entry.kind == 4 )
            {
                newLine();
                // A link shows its footer text, or its attachment when it has none.
                addText ( entry.footer == null ? entry.attachment : entry.footer, 0x0000CC, false, addTarget ( entry ) );
            }
            else if ( "hidden".equals ( entry.itemId ) )
            {
                continue;
            }
            else if ( "button".equals ( entry.itemId ) )
            {
                newLine();
                addText ( "[ " + ( entry.link == null ? entry.title : entry.link ) + " ]", 0x0000CC, true, addTarget ( entry ) );
            }
            else
            {
                newLine();
                if ( entry.subject != null )
                {
                    addText ( entry.subject, 0x000000, true, -1 );
                    newLine();
                }
                String label = entry.link == null ? entry.title : entry.link;
                String value = entry.sender == null ? "" : entry.sender;
                if ( "password".equals ( entry.itemId ) )
                {
                    // At most 16 stars are shown, one for each character of the password.
                    value = "****************".substring ( 0, Math.min ( 16, value.length() ) );
                }
                if ( "checkbox".equals ( entry.itemId ) )
                {
                    value = "true".equals ( entry.thumbnail ) ? "[x]" : "[ ]";
                }
                addText ( label + ": " + value, 0x000000, false, addTarget ( entry ) );
            }
        }
    }

    private int addTarget ( Object target )
    {
        targets.addElement ( target );
        // The returned index is what segments store in segment[3] and what focus counts.
        return targets.size() - 1;
    }

    /**
     * Lays out WAML/HTML markup: text wrapped, BR and P breaks, B bold, font color, links (a with
     * href or waml_action) and IMG.
     */
    private void layoutMarkup ( String markup )
    {
        boolean bold = false;
        Vector colors = new Vector();
        int color = 0x000000;
        int link = -1;
        int at = 0;
        while ( at < markup.length() )
        {
            // Text between tags is laid out with the current style, and links are drawn in blue.
            // An unclosed < ends the layout, and anything after it is dropped.
            int open = markup.indexOf ( '<', at );
            if ( open == -1 )
            {
                open = markup.length();
            }
            if ( open > at )
            {
                addText ( decodeEntities ( markup.substring ( at, open ) ), link >= 0 ? 0x0000CC : color, bold, link );
            }
            if ( open >= markup.length() )
            {
                break;
            }
            int close = markup.indexOf ( '>', open );
            if ( close == -1 )
            {
                break;
            }
            String tag = markup.substring ( open + 1, close ).trim();
            at = close + 1;
            boolean end = tag.startsWith ( "/" );
            String tagName = ( end ? tag.substring ( 1 ) : tag );
            int space = tagName.indexOf ( ' ' );
            // Only the name before the first space counts, upper-cased, and a trailing slash is
            // dropped, so <br/> and <BR> both break the line.
            tagName = ( space == -1 ? tagName : tagName.substring ( 0, space ) ).toUpperCase();
            if ( tagName.endsWith ( "/" ) )
            {
                tagName = tagName.substring ( 0, tagName.length() - 1 );
            }
            if ( tagName.equals ( "BR" ) && !end )
            {
                newLine();
            }
            else if ( tagName.equals ( "P" ) )
            {
                // An opening P starts a new line; a closing P adds a second one for the paragraph
                // gap.
                newLine();
                if ( end )
                {
                    newLine();
                }
            }
            else if ( tagName.equals ( "B" ) || tagName.equals ( "STRONG" ) )
            {
                bold = !end;
            }
            else if ( tagName.equals ( "FONT" ) )
            {
                if ( end )
                {
                    color = colors.size() > 0 ? ( (Integer) colors.lastElement() ).intValue() : 0x000000;
                    if ( colors.size() > 0 )
                    {
                        colors.removeElementAt ( colors.size() - 1 );
                    }
                }
                else
                {
                    // The enclosing color is pushed on every opening FONT, even one without a
                    // usable color, so each closing FONT pops its own opener. <font
                    // color="#FF0000"> sets 0xFF0000 until its close.
                    colors.addElement ( new Integer ( color ) );
                    String value = attributeOf ( tag, "color" );
                    if ( value != null && value.startsWith ( "#" ) )
                    {
                        try
                        {
                            color = Integer.parseInt ( value.substring ( 1 ), 16 );
                        }
                        catch ( NumberFormatException e )
                        {
                        }
                    }
                }
            }
            else if ( tagName.equals ( "A" ) )
            {
                // Any A tag, opening or closing, ends the link before a new one is set.
                link = -1;
                if ( !end )
                {
                    String href = attributeOf ( tag, "href" );
                    String action = attributeOf ( tag, "waml_action" );
                    // A waml_action naming an item of the reply takes precedence over href; an
                    // opening A with neither leaves the text unlinked.
                    if ( action != null && parser != null && parser.attributes != null && parser.attributes.get ( action ) instanceof FeedItem )
                    {
                        link = addTarget ( parser.attributes.get ( action ) );
                    }
                    else if ( href != null )
                    {
                        link = addTarget ( href );
                    }
                }
            }
            else if ( tagName.equals ( "IMG" ) && !end )
            {
                // Images inside a link take the link's target, so they highlight and open with it.
                addImage ( attributeOf ( tag, "SRC" ), link );
            }
        }
    }

    private void addImage ( String source, int link )
    {
        if ( source == null )
        {
            return;
        }
        source = extractText ( source );
        Image img = null;
        try
        {
            // Element 0 of loadImage's result is the image. An image that cannot be loaded is
            // logged and adds nothing to the layout.
            img = (Image) ThreadManager.getInstance().loadImage ( source, parser == null ? new WamlParser() : parser ) [0];
        }
        catch ( Exception e )
        {
            Viewer.instance.logError ( "MS:addImage", e );
        }
        if ( img != null )
        {
            addSegment ( img, 0, false, link, source );
        }
    }

    // value of an attribute in a tag's text, matched without case
    private static String attributeOf ( String tag, String name )
    {
        // Matches name= anywhere in the tag without case, so there must be no spaces around the
        // equals sign. Quoted values run to the matching quote and are entity-decoded:
        // href="x&amp;y" gives x&y. Unquoted values end at the next space and are not decoded.
        int at = tag.toLowerCase().indexOf ( name.toLowerCase() + "=" );
        if ( at == -1 )
        {
            return null;
        }
        at += name.length() + 1;
        if ( at < tag.length() && ( tag.charAt ( at ) == '"' || tag.charAt ( at ) == '\'' ) )
        {
            int end = tag.indexOf ( tag.charAt ( at ), at + 1 );
            return decodeEntities ( tag.substring ( at + 1, end == -1 ? tag.length() : end ) );
        }
        int end = tag.indexOf ( ' ', at );
        return tag.substring ( at, end == -1 ? tag.length() : end );
    }

    private void newLine()
    {
        lines.addElement ( new Vector() );
        // Every line starts at the text font's height; only images make a line taller.
        lineHeights.addElement ( new Integer ( textFont.getHeight() ) );
    }

    private int lineWidth()
    {
        Vector line = (Vector) lines.lastElement();
        int width = 0;
        for ( int i = 0; i < line.size(); i++ )
        {
            width += segmentWidth ( (Object[]) line.elementAt ( i ) );
        }
        return width;
    }

    private int segmentWidth ( Object[] segment )
    {
        if ( segment[0] instanceof Image )
        {
            return ( (Image) segment[0] ).getWidth();
        }
        return ( ( (Boolean) segment[2] ).booleanValue() ? boldFont : textFont ).stringWidth ( (String) segment[0] );
    }

    private void addSegment ( Object content, int color, boolean bold, int target, String source )
    {
        Object[] segment = { content, new Integer ( color ), new Boolean ( bold ), new Integer ( target ), source };
        // Content always goes on the current line when that line is empty, so an image wider than
        // the screen gets a line of its own instead of looping.
        if ( lineWidth() > 0 && lineWidth() + segmentWidth ( segment ) > screenWidth - 8 )
        {
            newLine();
        }
        ( (Vector) lines.lastElement() ).addElement ( segment );
        if ( content instanceof Image )
        {
            // A taller image raises its line's height to the image height plus 2, and paintLines
            // draws it 1 pixel down.
            int height = ( (Image) content ).getHeight() + 2;
            if ( height > ( (Integer) lineHeights.lastElement() ).intValue() )
            {
                lineHeights.setElementAt ( new Integer ( height ), lineHeights.size() - 1 );
            }
        }
    }

    // text wrapped at spaces to the screen width
    private void addText ( String text, int color, boolean bold, int target )
    {
        Font f = bold ? boldFont : textFont;
        // Text gets the screen width less 8 pixels, matching the 4-pixel left inset used by
        // paintLines.
        int width = screenWidth - 8;
        while ( text.length() > 0 )
        {
            int room = width - lineWidth();
            int fit = text.length();
            // The fit shrinks to the last space before it, or one character at a time when there
            // is none. Of hello world, only hello is placed when the whole does not fit.
            while ( fit > 0 && f.substringWidth ( text, 0, fit ) > room )
            {
                int space = text.lastIndexOf ( ' ', fit - 1 );
                fit = space > 0 ? space : fit - 1;
            }
            // When nothing fits, the text moves to a fresh line; on a line that is already empty
            // one character is forced, so the loop always makes progress.
            if ( fit == 0 )
            {
                if ( lineWidth() > 0 )
                {
                    newLine();
                    continue;
                }
                fit = 1;
            }
            ( (Vector) lines.lastElement() ).addElement ( new Object[] { text.substring ( 0, fit ), new Integer ( color ), new Boolean ( bold ), new Integer ( target ), null } );
            text = text.substring ( fit );
            if ( text.length() > 0 )
            {
                newLine();
                // The space where the text was split is dropped, so the next line starts with the
                // following word.
                text = text.startsWith ( " " ) ? text.substring ( 1 ) : text;
            }
        }
    }

    private int lineTop ( int line )
    {
        int top = 0;
        // The top of a line is the sum of the heights before it; lineTop(lines.size()) is the full
        // content height.
        for ( int i = 0; i < line && i < lineHeights.size(); i++ )
        {
            top += ( (Integer) lineHeights.elementAt ( i ) ).intValue();
        }
        return top;
    }

    private int lineAt ( int y )
    {
        int top = 0;
        for ( int i = 0; i < lineHeights.size(); i++ )
        {
            top += ( (Integer) lineHeights.elementAt ( i ) ).intValue();
            // Returns the line containing y, or -1 below the last line, which pointerPressed then
            // ignores.
            if ( y < top )
            {
                return i;
            }
        }
        return -1;
    }

    private int lineOf ( int target )
    {
        for ( int i = 0; i < lines.size(); i++ )
        {
            Vector line = (Vector) lines.elementAt ( i );
            for ( int j = 0; j < line.size(); j++ )
            {
                if ( ( (Integer) ( (Object[]) line.elementAt ( j ) )[3] ).intValue() == target )
                {
                    return i;
                }
            }
        }
        return 0;
    }

    /* ----- painting ----- */

    public void paint ( Graphics g )
    {
        // the store's lock first, as the threads that change the store and then this screen take them
        synchronized ( WirkleStore.storeLock )
        {
            paintScreen ( g );
        }
    }

    private synchronized void paintScreen ( Graphics g )
    {
        // The content is drawn clipped between the title bar and the soft-key bar, and the title
        // bar, prompt, soft keys and menu are drawn afterwards on top.
        g.setColor ( 0xFFFFFF );
        g.fillRect ( 0, 0, screenWidth, screenHeight );
        g.setClip ( 0, titleHeight, screenWidth, getVisibleHeight() );
        if ( mode == HOME )
        {
            // the stores may have changed since the last paint
            buildHomeRows();
            // Rows are rebuilt before drawing, so a row index never points past the list even when
            // another thread changed the store.
            paintHome ( g );
        }
        else
        {
            paintLines ( g );
        }
        g.setClip ( 0, 0, screenWidth, screenHeight );

        // title bar
        g.setColor ( 0x8ECDFF );
        g.fillRect ( 0, 0, screenWidth, titleHeight );
        Image logo = WirkleStore.loadIcon ( (byte) 18 );
        int x = 2;
        if ( logo != null )
        {
            g.drawImage ( logo, 2, 2, Graphics.TOP | Graphics.LEFT );
            x += logo.getWidth() + 2;
        }
        g.setColor ( 0x000000 );
        g.setFont ( boldFont );
        String heading = mode == HOME ? "Home" : title;
        g.drawString ( heading == null ? "" : heading, x, 2, Graphics.TOP | Graphics.LEFT );
        // The position counter appears only while a message is shown, never on the empty text.
        if ( mode == MESSAGES && items != null && items.size() > 0 )
        {
            g.drawString ( ( itemIndex + 1 ) + "/" + items.size(), screenWidth - 2, 2, Graphics.TOP | Graphics.RIGHT );
        }

        if ( prompt != null )
        {
            paintPrompt ( g );
        }
        paintSoftKeys ( g, pending || loadingMore || sending, forceRefresh );
        paintMenu ( g );
    }

    private void paintHome ( Graphics g )
    {
        int height = homeRowHeight();
        // Every row advances y, even one skipped below, so rows keep their positions and tap
        // indexes stay aligned.
        int y = titleHeight - scrollY;
        for ( int r = 0; r < homeRows.size(); r++, y += height )
        {
            int[] row = (int[]) homeRows.elementAt ( r );
            if ( r == homeIndex )
            {
                g.setColor ( 0xD8ECFF );
                g.fillRect ( 0, y, screenWidth, height );
            }
            g.setColor ( 0x000000 );
            if ( row[0] == -1 )
            {
                g.setFont ( boldFont );
                g.setColor ( 0x0000CC );
                g.drawString ( reminderText, 4, y + 2, Graphics.TOP | Graphics.LEFT );
                continue;
            }
            byte c = (byte) row[0];
            if ( row[1] == -2 )
            {
                g.setFont ( textFont );
                g.setColor ( 0x808080 );
                g.drawString ( emptyCategoryText ( c ).substring ( row[2], row[3] ), 12, y + 2, Graphics.TOP | Graphics.LEFT );
                continue;
            }
            if ( row[1] == -1 )
            {
                g.setFont ( boldFont );
                String label = ( c == expanded ? "- " : "+ " ) + categoryNames[c];
                // A header shows its category's unread count once the message queues exist, and
                // nothing while there are none.
                int unread = WirkleStore.messageQueues == null ? 0 : WirkleStore.getUnreadCount ( c );
                g.drawString ( label + ( unread > 0 ? " (" + unread + ")" : "" ), 2, y + 2, Graphics.TOP | Graphics.LEFT );
                continue;
            }
            g.setFont ( textFont );
            Codec entry = (Codec) WirkleStore.getEntry ( new Long ( WirkleStore.getMessageId ( c, row[1] ) ) );
            if ( entry == null )
            {
                continue;
            }
            int x = 12;
            // An entry's count adds the stored unread value and WirkleStore.getMessageSize for its
            // row. Row 0 is drawn without an icon, and any other row's icon depends on the entry
            // and on whether the count is above 0.
            int unread = entry.unread + WirkleStore.getMessageSize ( c, row[1] );
            if ( row[1] > 0 )
            {
                Image icon = WirkleStore.loadIcon ( WirkleStore.mapMessageType ( c, entry.messageId, unread > 0 ) );
                if ( icon != null )
                {
                    g.drawImage ( icon, x, y + 2, Graphics.TOP | Graphics.LEFT );
                    x += icon.getWidth() + 4;
                }
            }
            g.drawString ( entry.title + ( unread > 0 ? " (" + unread + ")" : "" ), x, y + 2, Graphics.TOP | Graphics.LEFT );
        }
    }

    private static String emptyCategoryText ( byte c )
    {
        // buildHomeRows never asks for the Inbox, and any category other than 0, 2 and 3 gets the
        // communities text.
        if ( c == 0 )
        {
            return Viewer.noFriendsMessage;
        }
        if ( c == 2 )
        {
            return Viewer.noSubscriptionsMessage;
        }
        if ( c == 3 )
        {
            return Viewer.noBlogsMessage;
        }
        return Viewer.noCommunitiesMessage;
    }

    private void paintLines ( Graphics g )
    {
        int y = titleHeight - scrollY;
        for ( int i = 0; i < lines.size(); i++ )
        {
            Vector line = (Vector) lines.elementAt ( i );
            int height = ( (Integer) lineHeights.elementAt ( i ) ).intValue();
            int x = 4;
            for ( int j = 0; j < line.size(); j++ )
            {
                Object[] segment = (Object[]) line.elementAt ( j );
                int target = ( (Integer) segment[3] ).intValue();
                int width = segmentWidth ( segment );
                // Every segment of the focused target is highlighted, so a link wrapped over two
                // lines lights up on both.
                if ( target >= 0 && target == focus )
                {
                    g.setColor ( 0xD8ECFF );
                    g.fillRect ( x, y, width, height );
                }
                if ( segment[0] instanceof Image )
                {
                    String source = (String) segment[4];
                    Image img = (Image) segment[0];
                    g.drawImage ( img, x, y + 1, Graphics.TOP | Graphics.LEFT );
                    // advanceThumbProgress gives a percentage for the image's source, drawn as a
                    // grey bar along its bottom; 50 over an 80-pixel image draws 40 pixels.
                    int progress = ThreadManager.getInstance().advanceThumbProgress ( source );
                    if ( progress > 0 )
                    {
                        g.setColor ( 0x919191 );
                        g.fillRect ( x, y + img.getHeight() - 3, img.getWidth() * progress / 100, 3 );
                    }
                }
                else
                {
                    g.setFont ( ( (Boolean) segment[2] ).booleanValue() ? boldFont : textFont );
                    g.setColor ( ( (Integer) segment[1] ).intValue() );
                    g.drawString ( (String) segment[0], x, y, Graphics.TOP | Graphics.LEFT );
                    if ( target >= 0 )
                    {
                        // Links are underlined 1 pixel below the text font's baseline, across the
                        // segment's full width.
                        g.drawLine ( x, y + textFont.getBaselinePosition() + 1, x + width, y + textFont.getBaselinePosition() + 1 );
                    }
                }
                x += width;
            }
            y += height;
        }
    }

    private void paintPrompt ( Graphics g )
    {
        // The box sits one third down the screen, three text lines tall, with the question on its
        // middle line.
        int top = screenHeight / 3;
        g.setColor ( 0xFFFFE0 );
        g.fillRect ( 8, top, screenWidth - 16, textFont.getHeight() * 3 );
        g.setColor ( 0x000000 );
        g.drawRect ( 8, top, screenWidth - 16, textFont.getHeight() * 3 );
        g.setFont ( textFont );
        g.drawString ( prompt, screenWidth / 2, top + textFont.getHeight(), Graphics.TOP | Graphics.HCENTER );
    }

    /* ----- images ----- */

    /**
     * An image fetched for the page: cached and drawn, or the error icon when it failed.
     */
    public void showImage ( String tag, byte[] bytes, boolean ok )
    {
        Image img = null;
        try
        {
            // Missing bytes and bytes that do not decode both give the icon-9 image, so a failed
            // image is cached as that icon instead of being fetched again.
            if ( bytes != null )
            {
                img = Image.createImage ( bytes, 0, bytes.length );
            }
        }
        catch ( Exception e )
        {
            img = null;
        }
        if ( img == null )
        {
            img = WirkleStore.loadIcon ( (byte) 9 );
        }
        WirkleStore.cacheImage ( tag, img );
        // The home screen only repaints; other screens are laid out again, which also takes the
        // scroll back to the top.
        refreshDisplay ( mode != HOME );
    }

    public int getVisibleHeight()
    {
        return screenHeight - titleHeight - barHeight;
    }

    public int getContentHeight()
    {
        return lineTop ( lines.size() );
    }

    public int getScrollOffset()
    {
        return scrollY;
    }

    /* ----- text helpers ----- */

    /**
     * Markup reduced to its text: tags dropped, entities decoded.
     */
    public String extractText ( String markup )
    {
        if ( markup == null )
        {
            return null;
        }
        StringBuffer text = new StringBuffer();
        boolean inTag = false;
        for ( int i = 0; i < markup.length(); i++ )
        {
            char c = markup.charAt ( i );
            // Each tag is replaced by one space, so words on either side stay apart:
            // <b>Hi</b>there gives Hi there after trimming. An unclosed < drops the rest of the
            // text.
            if ( c == '<' )
            {
                inTag = true;
            }
            else if ( c == '>' && inTag )
            {
                inTag = false;
                text.append ( ' ' );
            }
            else if ( !inTag )
            {
                text.append ( c );
            }
        }
        return decodeEntities ( text.toString() ).trim();
    }

    private static String decodeEntities ( String text )
    {
        if ( text.indexOf ( '&' ) == -1 )
        {
            return text;
        }
        // &amp; is decoded last, so &amp;lt; becomes &lt; and is not decoded a second time into <.
        String[] names = { "&lt;", "&gt;", "&quot;", "&apos;", "&nbsp;", "&amp;" };
        String[] values = { "<", ">", "\"", "'", " ", "&" };
        for ( int i = 0; i < names.length; i++ )
        {
            // The search resumes one past each replacement, so a replaced character is never
            // matched again.
            for ( int at = text.indexOf ( names[i] ); at != -1; at = text.indexOf ( names[i], at + 1 ) )
            {
                text = text.substring ( 0, at ) + values[i] + text.substring ( at + names[i].length() );
            }
        }
        return text;
    }

    /**
     * Form encoding of a string's UTF-8 bytes.
     */
    public String urlEncode ( String text )
    {
        StringBuffer out = new StringBuffer();
        try
        {
            byte[] bytes = Codec.decode ( text );
            for ( int i = 0; i < bytes.length; i++ )
            {
                int b = bytes[i] & 0xFF;
                // Letters, digits and - _ . * pass through, a space becomes +, and every other
                // byte of the UTF-8 form is written as %XX. For example, a b&c becomes a+b%26c.
                if ( ( b >= 'a' && b <= 'z' ) || ( b >= 'A' && b <= 'Z' ) || ( b >= '0' && b <= '9' ) || b == '-' || b == '_' || b == '.' || b == '*' )
                {
                    out.append ( (char) b );
                }
                else if ( b == ' ' )
                {
                    out.append ( '+' );
                }
                else
                {
                    out.append ( '%' );
                    out.append ( "0123456789ABCDEF".charAt ( b >> 4 ) );
                    out.append ( "0123456789ABCDEF".charAt ( b & 15 ) );
                }
            }
        }
        catch ( Exception e )
        {
            Viewer.instance.handleError ( e );
        }
        return out.toString();
    }

    /**
     * Base64 as image pages carry it; characters outside the alphabet are skipped.
     */
    public static byte[] base64Decode ( String text )
    {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int bits = 0, count = 0;
        for ( int i = 0; i < text.length(); i++ )
        {
            // Padding, line breaks and any other character outside the alphabet are skipped
            // without ending the decode.
            int value = alphabet.indexOf ( text.charAt ( i ) );
            if ( value == -1 )
            {
                continue;
            }
            bits = ( bits << 6 ) | value;
            count += 6;
            // Each character adds six bits, and a byte is written whenever eight or more are held.
            // Values 19 and 16 make 12 bits: one byte, 77, is written and four bits stay over.
            // Bits shifted past the top of the int are never needed.
            if ( count >= 8 )
            {
                count -= 8;
                out.write ( ( bits >> count ) & 0xFF );
            }
        }
        return out.toByteArray();
    }
}
