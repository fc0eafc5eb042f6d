/*
 * MIDlet entry point that also holds app-wide state in statics: start-up flags, user-facing
 * message strings, display and alert handles, server URLs, fonts and log buffers. The constructor
 * stores the singleton and the display, then builds servlet URLs from a base URL that a system
 * property can override. The first startApp runs start-up: it shows MessageScreen, starts
 * ThreadManager, either rebuilds stores for login or reloads them, then opens the home screen and
 * sets startState. Later startApp calls only refresh the display. handleError maps a Throwable to
 * one of the message strings in errorMessage.
 */
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Midlet of the application
 */
public class Viewer extends MIDlet
{    
    // flag to indicate startup processing
    public static boolean startingUp = false;
    
    // startup state
    public static byte startState = 0;
    
    // global error and message vars
    public static String errorMessage;
    /**
     * Stays -1 until handleErrorCode stores a code.
     */
    public static short errorCode = -1;
    
    /**
     * Each of these six texts is compared with exception messages in handleError. The two "already
     * open" texts are matched so that they leave errorMessage unchanged.
     */
    public static String channelDbOpenError = "ChannelDb already open";
    public static String messageDbOpenError = "MessageDb already open";
    public static String invalidSyncError = "Invalid LastSyncTrans";
    public static String invalidPostIdError = "Invalid PostId";
    public static String httpIoError = "IOException occured in Http Request";
    public static String invalidWamlError = "Invalid waml content name";
    
    public static String connectionBusyError = "Request received to establist http connection , while previous still processing";
    public static String abortNotInProgressError = "ReqRes_LocalOp abort received when none  is in progress";
    
    public static String noSubscriptionsMessage = "No Subscriptions found.";
    public static String noBlogsMessage = "No Blogs found.";
    public static String noFriendsMessage = "You have not added a friend yet. Please go to \"My Friends\" to add a friend.";
    public static String noCommunitiesMessage = "You have not joined any community yet. Please go to \"My Communities\" to join a community.";
    public static String noEmailsMessage = "No email addresses found. As you start sharing with your friends, your email list will start showing up.";
    
    public static String inboxEmptyMessage = "Inbox empty. Please select \"Get New Messages\" from the options menu to fetch latest messages.";
    public static String outboxEmptyMessage = "Outbox empty.";
    public static String sentItemsEmptyMessage = "Sent Items empty.";
    public static String channelEmptyMessage = "Channel Empty. Please select \"Get New Messages\" from the options menu to fetch latest messages.";
    public static String blogEmptyMessage = "Blog empty. Please select \"Get New Messages\" from the options menu to fetch latest messages.";
    public static String communityEmptyMessage = "Community empty. Please select \"Get New Messages\" from the options menu to fetch latest messages.";
    public static String noLinkMessagesMessage = "No messages from this link. Please select \"Get New Messages\" from the options menu to fetch latest messages.";
    
    public static String fetchInProgressMessage = "Message fetching already in progress.";
    public static String fetchingMessage = "Fetching latest messages to your phone.";
    public static String noNewMessagesMessage = "No new messages";
    public static String fetchFailedMessage = "Unexpected error occured while getting new messages. Please try later.";
    public static String imageAttachedMessage = "Image is attached."; 
    public static String operationFailedMessage = "Operation failed, please try again.";
    public static String badResponseMessage = "Error in response from server, invalid page received.";
    public static String settingsRestoringMessage = "NetReader settings are now being restored from the server.";
    
    public static String noNewMessagesDotMessage = "No new messages.";
    public static String noMoreMessagesMessage = "No more messages.";
    public static String confirmDeleteMessage = "Are you sure you want to delete?";
    public static String fetchCountMessage = "The number of messages to be fetched must be";
    
    public static String messageSentMessage = "Message has been sent.";
    public static String messageNotSentMessage = "Message could not be sent.";
    
    public static String deletedMessage = "This channel, blog, community or link has been deleted.";

    public static String genericErrorMessage = "Error occured while performing operation.";
    /**
     * These are built from genericErrorMessage during class initialization, which works because it
     * is declared above. Reassigning genericErrorMessage later does not change them.
     */
    public static String arrayErrorMessage = Viewer.genericErrorMessage;
    public static String recordNotOpenErrorMessage = Viewer.genericErrorMessage;
    public static String outOfMemoryMessage = "Out of Memory. Restarting your phone is recommended.";
    public static String invalidRecordRestartMessage = Viewer.genericErrorMessage + " Restarting NetReader is recommended.";
    public static String reinstallMessage = Viewer.genericErrorMessage + " Re-installing NetReader is recommended. Please delete old data of the application when re-installing.";
    public static String phoneMemoryFullMessage = "Phone memory full, please make space by deleting messages.";
    public static String restartPhoneMessage = Viewer.genericErrorMessage + " Restarting your phone is recommended.";
    public static String restartAppMessage = Viewer.genericErrorMessage + " Please restart NetReader.";
    public static String noConnectionMessage = "Could not establish connection with server.";
    public static String ioErrorMessage = Viewer.genericErrorMessage;
    public static String serverConnectErrorMessage = "Error in connecting to the server.";
    public static String launchErrorMessage = "Error occured while launching application, please retry. If error still persists please contact support@netreader.example";
    public static String criticalErrorMessage = "Critical error while communicating with server, please restart NetReader. If the problem still persists re-install NetReader. Please delete old data of the application when re-installing.";
    public static String postErrorMessage = "Error occured while posting.";
    public static String badPageMessage = "Error in response from server, invalid page received.";
    
    public static String deleteAllPrompt = "This will delete all messages in";
    public static String continuePrompt = "Do you wish to continue?";
    
    public static String sendingMessage = "Message sending in progress.";
    public static String deleteSuccessMessage = "Messages successfully deleted.";
    public static String deleteFailedMessage = "Messages could not be deleted.";
    public static String sentConfirmMessage = "Message has been sent.";
    public static String noUpdatesMessage = "No new updates.";

    //  info alert type
    public static AlertType infoAlertType = AlertType.INFO;


    /** Singleton instance */
    public static Viewer instance;

    /** The display for the MIDlet */
    public static Display display;
    
    // alert display
    public static AlertCanvas alertCanvas;
    
    // url for content provider
    public static String baseUrl;
    /**
     * Neither font is assigned in this class; CommandCanvas.reloadFont reads menuFont.
     */
    public static Font titleFont;
    public static Font menuFont;
    
    public static boolean restoring;
    
    // servlet urls built from the base url
    public static String reqResUrl;

    /**
     * Plain concatenation, so baseUrl has to end with '/'.
     */
    public static String fetcherUrl;
    public static String postUrl;
    public static String imageUrl;
    
    // system properties
    public static String profilesProp;
    /**
     * Standard MIDP properties; getProperty gives null for any the platform does not define.
     */
    public static String configProp;
    public static String localeProp;

    /** Started boolean */
    private boolean started;
    
    /**
     * Both buffers are created by the first startApp, so logError, clearLog and getLog require
     * startApp to have run.
     */
    private static StringBuffer logBuffer;
    private static StringBuffer debugLog;
    
    /**
     * Application constructor 
     */
    public Viewer()
    {
		// save instance
		instance = this;
		
		// store handle
		display = Display.getDisplay ( this );
		
		// alert display
		alertCanvas = new AlertCanvas ( display );
		
        // init
        started = false;
        
        // init base url
        baseUrl = "http://www.netreader.example/mcs/";
        // The viewer.baseUrl system property points the client at another server
        if ( System.getProperty ( "viewer.baseUrl" ) != null )
        {
        	baseUrl = System.getProperty ( "viewer.baseUrl" );
        }

        // Built after the override, so every servlet URL follows the chosen base. The request URL
        // ends in "op=", and callers append the operation.
        reqResUrl = baseUrl + "ReqResServlet?op=";
        postUrl = baseUrl + "PostServlet";
        fetcherUrl = baseUrl + "MsgFetcherServlet";
        imageUrl = baseUrl + "ImageRequestServlet";
        
        // get system properties
		
		profilesProp = System.getProperty ( "microedition.profiles" );
		configProp = System.getProperty ( "microedition.configuration" );
		localeProp = System.getProperty ( "microedition.locale" );

    }

    /*
     * Starts the application on first call, refreshes the display afterwards.
     */
    public void startApp()
    {
		// startApp also runs when the MIDlet resumes, so started limits the start-up work to the
		// first call.
		if ( !started )
		{
			try
			{
	  	  		// init logs
		    	logBuffer = new StringBuffer ();
	    	    debugLog = new StringBuffer ();

		    	// force display to show message screen canvas
		    	Display.getDisplay(instance).setCurrent(MessageScreen.getInstance());
		    	
				// kick off thread
				ThreadManager.getInstance();

				// load navigation icons
				WirkleStore.loadNavIcons();

				// set flag
				Viewer.startingUp = true;
				
		    	// do we need to log in
				boolean logIn = WirkleStore.needsLogin();
				
				// based on whether we are logging in, rebuild or reload stores
				if ( logIn )
				{
					// A login is needed, so the stores are rebuilt rather than reloaded.
					WirkleStore.rebuildStores ( -1L );
				}
				else
				{
					// reload channels, message store
					WirkleStore.reloadAll();
					
					// sync the display if the store has content
					if ( WirkleStore.hasCount() )
					{
						// A full sync runs only when the store already has content.
						MessageScreen.getInstance().syncFull();
					}
				}
				
				// clear startup flag
				Viewer.startingUp = false;
			
	    	    // open initial screen
	    	    MessageScreen.getInstance().open ( MessageScreen.HOME, (byte) -1, null, null, false );
	    	    
	    	    // update on status of feed
				if ( WirkleStore.hasCredentials() )
				{
		    	    // Refreshes the display only when credentials are present.
		    	    MessageScreen.getInstance().refreshDisplay ( true );
				}
				
				// clear icon hash
				WirkleStore.clearIcons();

				// startState 1 makes the progress bar in CommandCanvas read "Getting Updates"
				// instead of "Processing"; -1 marks a login in progress.
				if ( !logIn )
		 		{
					// got credentials, can check for content now
		 			Viewer.startState = 1;
		 			MessageScreen.getInstance().reload ( true );
		 		}
				else
				{
					// we are logging in - set starter
					Viewer.startState = -1;
				}
							
			}
			catch (Exception e)
			{
				// reset starter
				Viewer.startingUp = false;
				// Any Exception during start-up clears both flags and sets the launch message.
				// started still becomes true afterwards, so a later startApp only refreshes and
				// does not retry start-up.
				Viewer.startState = 0;
				errorMessage = Viewer.launchErrorMessage;
			}
				
	 		// set flag
			started = true; 				
		}
		else
		{
			// reload display
			MessageScreen.getInstance().refreshDisplay ( true );
			
		}
    }
 
    /**
     * Pause the application
     */
    public void pauseApp()
    {
    }
 
    /**
     * Terminate the application
     */
    public void destroyApp ( boolean unconditional )
    {
		// Exceptions from closing stores or from shutdown are swallowed, so such a failure does
		// not stop destroyApp from returning.
		try
		{
			// close all stores
			WirkleStore.closeAllStores();
			
			// kill background threads.
			ThreadManager.getInstance().shutdown();
			
		}
		catch ( Exception e ) { }
    }

    // methods to log info for trace
    public void logError ( String string, Throwable t )
    {
    	// Each entry is the given text and t's toString, ending with a newline.
    	logBuffer.append ( string + ": " + t + "\n" );
    }
    
    public void clearLog()
    {
    	logBuffer.delete ( 0, logBuffer.length() );
    }
    
    public String getLog()
    {
    	return logBuffer.toString();
    }

    // handles errors
    public void handleErrorCode ( Throwable t, short code )
    {
    	// set code
    	errorCode = code;
    	
    	// route to handle error
    	handleError ( t );
    }
  
    // maps an error to the message shown to the user
    public void handleError ( Throwable t )
    {
        // The order matters. The specific record-store exceptions are tested before
        // RecordStoreException, ConnectionNotFoundException before its superclass IOException, and
        // plain Exception last. The OutOfMemoryError branch sets no message; it only collects
        // garbage and refreshes the screen. Throwables matching no branch leave errorMessage as it
        // was.
        if (t instanceof NullPointerException)
		{
			errorMessage = Viewer.genericErrorMessage;
		}
        else if (t instanceof ArrayIndexOutOfBoundsException)
		{
	        errorMessage = Viewer.arrayErrorMessage;
		}
	    else if (t instanceof RecordStoreNotOpenException)
	    {
			errorMessage = Viewer.recordNotOpenErrorMessage;
	    }
        else if (t instanceof OutOfMemoryError)
		{
 		   	Runtime.getRuntime().gc();
			MessageScreen.getInstance().refreshDisplay ( true );
		}
	    else if (t instanceof InvalidRecordIDException)
	    {
	        errorMessage = Viewer.invalidRecordRestartMessage;
	    }
	    else if (t instanceof RecordStoreFullException)
	    {
	        errorMessage = Viewer.phoneMemoryFullMessage;
	    }
	    else if (t instanceof RecordStoreNotFoundException)
	    {
			errorMessage = Viewer.restartPhoneMessage;
		}
	    else if (t instanceof RecordStoreException)
	    {
	    	errorMessage = Viewer.restartAppMessage;
	    }
        else if (t instanceof ConnectionNotFoundException)
	    {
        	errorMessage = Viewer.noConnectionMessage;
	    }
	    else if (t instanceof IOException)
	    {
	        errorMessage = Viewer.ioErrorMessage;
	    }
        else if ( t instanceof Exception )
        {
    		// A null message, either "already open" text, or an unknown text leaves errorMessage
    		// unchanged. The HTTP I/O and busy-connection texts both map to the server-connect
    		// message.
    		String msg = ( ( Exception ) t ).getMessage();
    		if ( msg != null && !msg.equals ( Viewer.channelDbOpenError ) && !msg.equals ( Viewer.messageDbOpenError ) )
    		{
    	   		if ( msg.equals ( Viewer.invalidSyncError ) )
           		{
    	   			errorMessage = Viewer.criticalErrorMessage;
        		}
           		else if ( msg.equals ( Viewer.invalidPostIdError ) )
           		{
           			errorMessage = Viewer.postErrorMessage;
           		}
           		else if ( msg.equals ( Viewer.httpIoError ) )
           		{
           			errorMessage = Viewer.serverConnectErrorMessage;
           		}
           		else if ( msg.equals ( Viewer.invalidWamlError ) )
           		{
           			errorMessage = Viewer.badPageMessage;
           		}
           		else if ( msg.equals ( Viewer.connectionBusyError ) )
           		{
           			errorMessage = Viewer.serverConnectErrorMessage;
           		}
    		}
        }
    }
}
