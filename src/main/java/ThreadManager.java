/*
 * Runs the client's background network work on worker threads kept in numbered slots: slot 0
 * carries one pending request at a time, slot 1 polls the message screen every 800 ms, and slot 2
 * drains a bounded queue of image URLs. A request is an Object array whose first entry picks the
 * work: op 0 runs a general submission, 2 a message fetch, 3 a message post and 5 an SMS send. The
 * pendingRequest field is the shared busy marker. Callers set it before a slot-0 thread starts,
 * and the worker clears it before releasing the slot, so only one request runs at a time. HTTP
 * calls go through performHttpRequest, which stores the live connection and streams in fields so
 * that cancel() can close them from another thread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreFullException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Class that creates the requester thread, poller thread and image fetch thread.
 * The Poller thread always runs. 
 * User actions result in a pendingRequest 
 * being filled which then results in the Submission Thread being started 
 *
 */
public class ThreadManager  {
	
	/**
	 * buildMessage walks these keys in this order and relies on it to open and close tags across
	 * entries: "<to>" opens at to_user and closes at to_blog, "</waml_meta>" follows mesg_type_id,
	 * and "</waml_page>" follows content, so reordering the keys yields malformed XML.
	 */
	public final static String[] messageKeys = { "to_user", "to_group",
		                                         "to_email", "to_mesg", "to_blog", 
		                                   		"share_chan_id", "share_blog_id", "invite_comm_id",
		                                   		"mesg_type_id", "content", "editable_content", "from" };

	// Static data members used to make class an singleton
	private static ThreadManager instance = null;
	
	/**
	 * Indexed by slot: 0 submission, 1 poller, 2 image fetch. A null entry means the slot is free,
	 * and startThread only starts a thread into a free slot.
	 */
	private Thread threads[];

	/**
	 * One monitor per slot. startThread, releaseSlot, fetchImages and shutdown read or write
	 * threads[] and doStop[] for a slot under that slot's lock.
	 */
	private Object lock[];
	/**
	 * Per-slot stop request. Once set, startThread refuses to start the slot again; the poller and
	 * image loops check it to exit.
	 */
	private boolean doStop[];
	
	// List of month names
	private final String[] monthNames = { "Jan", "Feb", "Mar", "Apr", "May", "Jun",
		                                  "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
	
	/**
	 * The single in-flight request, or null when idle. submit, trySubmit and buildMessage refuse
	 * new work while it is set; the worker clears it when done, and releaseSlot restarts slot 0 if
	 * it is found set again.
	 */
	private Object[] pendingRequest;

	// List of image URL's queued to be fetched
	private static Vector imageQueue;
	
	private int sequence = 0;
	
	private int retryCount = 0;

	// HTTP Connection 
	private HttpConnection httpConnection;
	
	// POST output stream
	private OutputStream postOutput;
	
	// Binary input stream
	private DataInputStream binaryInput;
	
	// XML text reader
	private Utf8Reader textReader;
	
	// POST writer
	private OutputStreamWriter postWriter;
	
	// cancelled flag
	private boolean cancelled;
	
	// closing flag
	private boolean closing;
	
	// download percentage 
	private int downloadPercent = -1;
	
	// max progress
	private int maxProgress = -1;
	
	// image URL being fetched
	private String currentUrl;

	// image fetch progress reported to progress bar
	private int thumbProgress = 0;

	// fetch progress reported to progress bar
	private int fetchProgress = -1;
		
	/**
	 * Lazily builds the single instance; the constructor also starts the poller thread, so the
	 * first call begins polling.
	 */
	public static synchronized ThreadManager getInstance(){
		if (instance != null){
			return instance;
		}
		instance = new ThreadManager();
		return instance;
	}
	
	/**
	 * Clears the singleton so the next getInstance builds a fresh manager, then raises the stop
	 * flags. Slots 0 and 2 are flagged under their locks, so a concurrent startThread sees the
	 * flag and starts nothing; the poller exits on its next wake-up, within about 800 ms.
	 */
	public void shutdown(){
		instance = null;
		doStop[1] = true;
		
		synchronized (lock[0]) {
			doStop[0] = true;
			
			if (threads[0] != null){
			}
		}
		
		synchronized (lock[2]) {
			doStop[2] = true;
			
			if (threads[2] != null){
			}
		}
		
	}
		
	/**
	 * Accepts a request only when none is pending, otherwise throws the busy error. Progress is
	 * reset before the thread starts so readers don't see the previous request's values.
	 */
	public void submit(Object[] request) throws Exception{
		
		if (pendingRequest != null){
			throw new Exception(Viewer.connectionBusyError);
		}
		
		// Reset progress
		downloadPercent = -1;
		maxProgress = 0;
		
		int type = ((Integer)request[0]).intValue();
		
		// Type 5 (SMS) shows no pending indicator; type 0 and type 1 each set a different pending
		// flag on the screen.
		if (type != 5){
			// Set the pending flag
			if (((Integer)request[0]).intValue() == 0){
				MessageScreen.getInstance().setPending(true, false);
			}
			else if (((Integer)request[0]).intValue() == 1){
				MessageScreen.getInstance().setPending(false, true);
			}
		}
		
		pendingRequest = request;
		// Always runs op 0 (runSubmission), whatever the request type; runSubmission itself
		// branches on type 5.
		startThread(0, 0);
	}
	
	/**
	 * Throws when nothing is pending. Poller requests (type 1) are ignored. For others it marks
	 * the request cancelled and closes the connection and streams stored by performHttpRequest,
	 * which makes a blocked read or write on the worker thread fail.
	 */
	public void cancel() throws Exception{
		
		if (pendingRequest == null){
			throw new Exception(Viewer.abortNotInProgressError);
		}
		
		int type = ((Integer)pendingRequest[0]).intValue();
		
		if (type == 1){
			// Ignore cancels for POLLER thread
			return;
		}
		// Set the cancelled flag
		cancelled = true;
		
		// Attempt to cancel any HTTP operation in progress by closing streams
		closeQuietly("THM:Cancel", httpConnection, binaryInput, postOutput, textReader, postWriter);
		
		// Clears the screen flag that the matching submit path set: pending for 0, force-refresh
		// for 2 (trySubmit) and loading-more for 3 (buildMessage).
		if (type == 0){
			MessageScreen.getInstance().setPending(false, false);
		}
		else if (type == 2){
			MessageScreen.getInstance().setForceRefresh(false);
		}
		else if (type == 3){
			MessageScreen.getInstance().setLoadingMore(false);
		}
		 
	}
	
	/**
	 * True only when cancel() has flagged the current request and the op is 0, 2 or 3, the ops
	 * whose connection is held in fields; performHttpRequest uses it to abandon work after a
	 * cancel.
	 */
	public boolean isCancellable(int type){
		if (
			((type == 0) || (type == 2) || (type == 3)) && 
		     cancelled
		   ){
			return true;
		}
		return false;
	}

	public void clearImageQueue(){
		if (imageQueue != null && imageQueue.size() > 0){
			imageQueue.removeAllElements();
		}
	}

	/**
	 * Builds the post XML and queues it as an op-3 request. With resultType -1 it builds a full
	 * waml_page from the merged "key=value" params; otherwise it loads a stored message by
	 * resultType and swaps in a new <to> section. Throws the busy error if a request is already
	 * pending once the XML is built.
	 */
	public void buildMessage(Vector[] params, Vector countList,
			int paramIndex, int resultType) throws Exception {

		String messageStr = null;
		if (resultType == -1) {
			Hashtable hash = parseParams(params,
					paramIndex);
			int i = 0;
			StringBuffer strBuf = new StringBuffer("<waml_page version=\"1.0\">");
			strBuf.append("<waml_meta>");
			strBuf.append("<" + "date" + ">");
			Calendar cal = Calendar.getInstance();
			StringBuffer sb = new StringBuffer();
			// Calendar.MONTH is zero-based, which matches monthNames' indexing. Calendar.HOUR is
			// the 12-hour value, which is why AM or PM is appended.
			sb.append(monthNames[cal.get(Calendar.MONTH)] + " ");
			sb.append(cal.get(Calendar.DAY_OF_MONTH) + ",");
			sb.append(cal.get(Calendar.YEAR) + " ");
			sb.append(cal.get(Calendar.HOUR) + ":");
			sb.append(cal.get(Calendar.MINUTE));
			if (cal.get(Calendar.AM_PM) == Calendar.AM)
				sb.append("AM");
			else
				sb.append("PM");

			strBuf.append(sb.toString() + "</" + "date" + ">");
			// i and j advance together, so each key in messageKeys is visited once, in order.
			for (int j = 0; i < messageKeys.length; i++, j++) {
				String mesgKey = messageKeys[j];
				String mesgValue;
				mesgValue = (String) hash
						.get(mesgKey);
				if (mesgKey.equals(messageKeys[0]))  {
					strBuf.append("<to>");
					strBuf.append(buildUserTags(mesgValue));
				} else if (mesgKey.equals(messageKeys[1])) {
					strBuf.append(buildCountTags(mesgValue, countList));
				} else if (mesgKey.equals(messageKeys[2])) {
					strBuf.append(buildEmailTags(mesgValue));
				} else if (mesgKey.equals(messageKeys[3])) {
					// A value "id:label" splits at the first colon. For example "42:Friends" emits
					// <m name="Friends">42 </m>; with no colon the label is empty and the whole
					// value becomes the body.
					if (mesgValue != null){
					        String label="";
						int prefixIndex=-1;
						if ( (prefixIndex=mesgValue.indexOf(":",0))!=-1){
							label=mesgValue.substring(prefixIndex+1);
						}else 
							prefixIndex=mesgValue.length();
						strBuf.append("<m name=\""+escapeXml(label)+"\">");
						strBuf.append(mesgValue
							.substring(0, prefixIndex)+" "+"</" + "m" + ">");
					}
				} else if (mesgKey.equals(messageKeys[4])) {
					if (mesgValue != null){
						String label="";
						int prefixIndex=-1;
						if ( (prefixIndex=mesgValue.indexOf(":",0))!=-1){
							label=mesgValue.substring(prefixIndex+1);
						}else 
							prefixIndex=mesgValue.length();
						strBuf.append("<b name=\""+escapeXml(label)+"\">");
						strBuf.append(mesgValue
							.substring(0, prefixIndex)+" "+"</" + "b" + ">");
					}
					// Closes the <to> element opened at to_user, whether or not a to_blog value
					// was present.
					strBuf.append("</to>");
				} else if (mesgKey.equals(messageKeys[5])) {
					if (mesgValue != null){
						String label="";
						String type="";
						int prefixIndex=-1;
						// A colon marks a local share with a label; a plain id is emitted with
						// type "global". For example "17:News" gives name="News" type="local" and
						// body 17.
						if ( (prefixIndex=mesgValue.indexOf(":",0))!=-1){							
							label=mesgValue.substring(prefixIndex+1);
							type="local";
						}
						else {
							prefixIndex=mesgValue.length();
							type="global";
						}
						strBuf.append("<share_chan name=\""+escapeXml(label)+"\" type=\""+type+"\">");
						strBuf.append(mesgValue
							.substring(0, prefixIndex)+"</" + "share_chan" + ">");
					}
				} else if (mesgKey.equals(messageKeys[6])){
					if (mesgValue != null) {
						String label="";
						String type="";
						int prefixIndex=-1;
						if ((prefixIndex=mesgValue.indexOf(":", 0))!=-1){
							label=mesgValue.substring(prefixIndex+1);
							type="local";
						}else {						
							prefixIndex=mesgValue.length();
							type="global";
						}
						strBuf.append("<share_blog name=\""+escapeXml(label)+"\" type=\""+type+"\">");
						strBuf.append(mesgValue.substring(0,prefixIndex)+"</share_blog>");
					}
				} else if (mesgKey.equals(messageKeys[7])){
					if (mesgValue != null) {
						String label="";
						int prefixIndex=-1;
						if ((prefixIndex = mesgValue.indexOf(":")) != -1){
							label=mesgValue.substring(prefixIndex+1);
						}else
							prefixIndex=mesgValue.length();
						strBuf.append("<invite_comm name=\""+escapeXml(label)+"\">");
						strBuf.append(mesgValue.substring(0,prefixIndex)+"</invite_comm>");
					}
				} else if (mesgKey.equals(messageKeys[8])){
					// The value must hold at least two colons, as "type:id:name". For example
					// "x:7:Reply" emits <mesg_id type="x" name="Reply">7</mesg_id>. With fewer
					// colons, substring throws and buildMessage fails.
					if (mesgValue != null){
						String[] mesgType= new String[3];
						int startIndex,endIndex;
						startIndex=mesgValue.indexOf(":",0);
						mesgType[0]=mesgValue.substring(0,startIndex);
						endIndex=mesgValue.indexOf(":",startIndex+1);
						mesgType[1]=mesgValue.substring(startIndex+1,endIndex);
						mesgType[2]=mesgValue.substring(endIndex+1);
						strBuf.append("<mesg_id type=\""+escapeXml(mesgType[0])+"\" "+"name=\""+escapeXml(mesgType[2])+"\">"+mesgType[1]+"</mesg_id>");
					}
					strBuf.append("</waml_meta>");					 
				} else if (mesgKey.equals(messageKeys[9])){
				    // Turning null into "" means the waml_content element and the closing
				    // waml_page are still written when there is no body.
				    if (mesgValue == null)
						mesgValue = ""; /* Null not Handled Separately */
					if (mesgValue != null) {
						strBuf.append("<waml_content name=\"main\" parsetype=\"html\">");
						strBuf.append(escapeXml(mesgValue));
						String from=(String)hash.get(messageKeys[11]);
						String quotedContent=(String)hash.get(messageKeys[10]);
						// The quoted content is inserted as markup without escaping, while the
						// author name is escaped. Quotes longer than 1024 characters are shortened
						// by truncateHtml, which keeps the tags balanced.
						if (quotedContent!=null){
							if (quotedContent.length()>1024)
								quotedContent=truncateHtml(quotedContent);
							strBuf.append("<BR/><B><font color=\"#87197D\">"+escapeXml(from)+" wrote : "+"</font></B><BR/>"+quotedContent+" ");							
						}
						strBuf.append("</waml_content>");
					}
					strBuf.append("</waml_page>");
				}
			}
			messageStr = strBuf.toString();
			strBuf = null;
		} else if (params != null && paramIndex != -1) {
			StringBuffer strBuf = new StringBuffer("<to>");
			Hashtable hash =parseParams(params,paramIndex);
			String xmlData=WirkleStore.loadMessage(resultType).title; 
			strBuf.append(buildUserTags((String)hash.get(messageKeys[0])));
			strBuf.append(buildCountTags((String)hash.get(messageKeys[1]),countList));
			strBuf.append("</to>");
			messageStr = replaceToSection(xmlData,strBuf.toString());
			strBuf = null;
		}
		// Request layout for performHttpRequest: [0] op 3 (routes to sendMessage), [1] 0 to parse
		// the reply as WAML, [2] URL, [3] body. sendMessage later replaces [3] with the encoded
		// form.
		Object[] request = new Object[4];
		request[0] = new Integer(3);
		request[1] = new Integer(0);
		request[2] = Viewer.postUrl;
		request[3] = messageStr;
		if (pendingRequest != null) {
			throw new Exception(Viewer.connectionBusyError);
		}
		pendingRequest = request;
		// Reset progress
		downloadPercent = -1;
		maxProgress = 0;
		MessageScreen.getInstance().setLoadingMore(true);
		startThread(0, 3);
		request = null;
	}
	 
	/**
	 * Non-throwing variant of submit: returns false when busy. Otherwise it raises the
	 * force-refresh flag and starts op 2, the message fetch in runDeliveryTask.
	 */
	public boolean trySubmit(Object[] request){
		
		if (pendingRequest != null){
			return false;
		}
		
		pendingRequest = request;
		
		// Reset progress
		downloadPercent = -1;
		maxProgress = 0;
		MessageScreen.getInstance().setForceRefresh(true);
		startThread(0, 2);
		return true;
	}
	
	/**
	 * Queues and starts the image thread only when setting 3 reads true; otherwise the URL is
	 * dropped.
	 */
	public void queueImage(String url){
		if (((Boolean)(WirkleStore.getSetting((byte) 3))).booleanValue()){
			queueUrl(url);
			startThread(2, -1);
		}
	}
	
	/**
	 * Returns {image, tag}. The tag is "default" when images are off or the image isn't cached yet
	 * (the URL is then queued), "img" for a cache hit, "error" when an exception was caught and
	 * the error icon loaded, and "null" when even that failed. When the parser's attributes hold
	 * the link, the tag stays null.
	 */
	public Object[] loadImage(String link, WamlParser parser) throws Exception{
		
		Image img = null;
		String tag = null;

		try {
			if (!((Boolean)(WirkleStore.getSetting((byte) 3))).booleanValue()){
				// Images off
				img = WirkleStore.loadIcon((byte) 12);
				tag = "default";
			}
			else{
				if (parser.attributes.containsKey(link)){
					ChannelInfo info = (ChannelInfo)(parser.attributes.get(link));
					img = info.icon;
				}
				else{
					img = WirkleStore.getCachedImage(link);
					tag = "img";
				}
				
				// Covers both a cache miss and a ChannelInfo whose icon is null: a placeholder is
				// shown now and the fetch thread replaces it later.
				if (img == null){
					img = WirkleStore.loadIcon((byte) 12);
					tag = "default";

					// Queue request for processing
					queueUrl(link);
					startThread(2, -1);
				}
			}
		}
		catch(Exception e){
			img = null;
			
			try{
				// Load error icon
				img = WirkleStore.loadIcon((byte) 9);
				tag = "error";

				// Caching the error icon under the link makes later calls for the same link hit
				// the cache instead of failing again.
				if (img != null){
					WirkleStore.cacheImage(link, img);
				}
			}
			catch(Exception ex){ 
				tag = "null";
				img = null; 
			}
		}

		Object[] ret = new Object[2];
		ret[0] = img;
		ret[1] = tag;
		tag = null;
		img = null;
		return ret;
	}
	
	/**
	 * Adds the sync parameters to a form body. Any earlier last_sync_trans pair is deleted up to,
	 * but not including, the next '&', and a fresh one with the stored sequence is appended.
	 * version, the stored credentials and device id are URL-encoded and appended, and time is
	 * appended only when absent.
	 */
	public StringBuffer appendSyncParams(StringBuffer buffer) throws Exception{
		
		if (buffer.length() != 0){
			buffer.append("&");	
		}

		// Clean up any old parameter first
		int paramStart = buffer.toString().indexOf("last_sync_trans");
		int paramEnd = -1;

		if (paramStart != -1){
			paramEnd = buffer.toString().indexOf("&", paramStart);

			if (paramEnd == -1){
				paramEnd = buffer.length()-1; 
			}
			buffer = buffer.delete(paramStart, paramEnd);
		}

		// Add latest time , userid, password, deviceID
		long ts = WirkleStore.getSequence();
		buffer.append("last_sync_trans"+"="+ts);
		
		// Check if Version string param already set, if not add
		if (buffer.toString().indexOf("version") == -1){
			buffer.append("&version=1.3");
		}
		
		// Append the stored user id
		if ((buffer.toString().indexOf(0)
				== -1)
			&& (WirkleStore.settings[0]
					!= null)) {
			String userid = (String) (WirkleStore.settings[0]);
			buffer.append("&userid="+ MessageScreen.getInstance().urlEncode(userid));
		}

		// Append the stored password
		if ((buffer.toString().indexOf(1)
				== -1)
			&& (WirkleStore.settings[1]
					!= null)) {
			String pwd = (String) (WirkleStore.settings[1]);
			buffer.append("&passwd="+ MessageScreen.getInstance().urlEncode(pwd));
		}

		// Append the stored device id
		if ((buffer.toString().indexOf(6)
				== -1)
			&& (WirkleStore.settings[6]
					!= null)) {
			String deviceId = (String) (WirkleStore.settings[6]);
			buffer.append("&deviceid="+ MessageScreen.getInstance().urlEncode(deviceId));
		}
		
		// Ensure request URL is always unique
		if (buffer.toString().indexOf("&time") == -1){
			buffer.append("&time=" + System.currentTimeMillis());
		}
		
		return buffer;
	}
	
	// Escapes the XML special characters
	public String escapeXml(String mesgStr) {
		
		// Null becomes "" so callers can concatenate without checks. Each of the five XML special
		// characters maps to its entity; for example a<"b" becomes a&lt;&quot;b&quot;.
		if (mesgStr == null)
			return ""; 
		StringBuffer escaped = new StringBuffer();
		char ch;
		int size=mesgStr.length();
		for (int i=0;i<size;i++) {
		    switch( ch = mesgStr.charAt(i)) {
			case '"': escaped.append("&quot;");
			          break;
			case '\'': escaped.append("&apos;");
				       break;
			case '&': escaped.append("&amp;");
				      break;
			case '<': escaped.append("&lt;");
			          break;
		    case '>': escaped.append("&gt;");
		    		  break;
			default: escaped.append(ch);
					 break;
		    }
		 }
		 return escaped.toString();
	}
	
	/**
	 * Safe to call before any URL is queued, returning 0.
	 */
	public int getQueueSize() {
		if (imageQueue != null){
			return imageQueue.size();
		}
		return 0;		
	}
	
	/**
	 * True while fetchImages is working on a URL; fetchImages resets currentUrl to null between
	 * items.
	 */
	public boolean isFetching() {
		if (currentUrl != null){
			return true;
		}
		return false;
	}
	
	/**
	 * request[2] is a Vector of numbers and request[3] the text. A failed send, whether it
	 * returned false or threw, puts the number on failList, and the whole list goes to
	 * showRecipients; with no recipients an empty list is shown with the second flag false.
	 */
	private void sendPendingSms(Object[] request){
		
		Vector list = (Vector)(request[2]);
		String alert = (String)(request[3]);
		int i = 0;
		int size = 0;
		String msisdn = null;
		boolean retval = false;
		Vector failList = new Vector();
		
		if ((list != null) && (list.size() > 0)){
			size = list.size();
			for (i = 0; i < size; i++){
				msisdn = (String)(list.elementAt(i));
				
				try{
					retval = sendSms(msisdn, alert, null);
				}
				catch(Exception e){ retval = false; }
				
				if (retval == false){
					failList.addElement(msisdn);
				}
			}
			
			MessageScreen.getInstance().showRecipients(failList, true, false);
		}
		else{
			// No recipients
			MessageScreen.getInstance().showRecipients(failList, false, false);
		}
	}
	
	/**
	 * Returns true when send completes; any failure surfaces as an exception. The optional from
	 * address is set on the message only when given.
	 */
	private boolean sendSms(String msisdn, String msg, String from) throws Exception{
		
		 MessageConnection mc = null;
		 TextMessage smsMsg = null;

		 mc =(MessageConnection)Connector.open("sms://" + msisdn);
		 smsMsg = (TextMessage)mc.newMessage("text");
		 
		 if (from != null){
			 smsMsg.setAddress(from);
		 }
		 smsMsg.setPayloadText(msg);
		 mc.send(smsMsg);
		 
		 mc.close();
		 return true;
	}
	
	/**
	 * Creates the queue, slot arrays and locks before starting the poller, because startThread
	 * reads lock[] and doStop[] and the poller immediately reads the screen.
	 */
	private ThreadManager(){

		// Set the pending request object to null
		pendingRequest = null;
		
		// Set the image queue to an empty vector
		imageQueue = new Vector();
		
		// 0: submission thread
		// 1: poller thread
		// 2: image fetch thread
		threads = new Thread[6];

		// Lock objects
		lock = new Object[6];
		for (int i = 0; i < 6; i++){
			lock[i] = new Object();
		}
		
		// Stop flags for each lock
		doStop = new boolean[6];
		
		// Start the poller thread
		startThread(1, -1); 
	}

	/**
	 * Builds a Runnable that captures op and type (via the instance initializer) and dispatches on
	 * op first: 0 submission, 2 delivery, 3 send. Any other op falls back to the slot type: 1
	 * poller, 2 image fetch.
	 */
	private void startThread(final int type, final int op) {
		Runnable runnable = new Runnable() {
			private final int operation;
			private final int threadType;

			public void run() {
				if (operation == 0){
					invokeSubmission(ThreadManager.this);
				}
				else if (operation == 2){
					invokeDelivery(ThreadManager.this);
				}
				else if (operation == 3){
					invokeSendMessage(ThreadManager.this);
				}
				else{
					if (threadType == 1){
						invokePolling(ThreadManager.this);
					}
					else if (threadType == 2){
						invokeImageFetch(ThreadManager.this);
					}
					else if (threadType == 3 || threadType == 4 || threadType == 5) {
					}
				}
			}
			{
				operation = op;
				threadType = type;
			}
		};
		// A slot starts a thread only when none is running in it and no stop was requested.
		// Further calls while one is running do nothing; that thread starts the new work as it
		// ends (releaseSlot).
		synchronized(lock[type]){
			if ((threads[type] == null)
					&& (doStop[type] == false)){
				threads[type] = new Thread(runnable);
				threads[type].start();
			}
		}
	}
	
	/**
	 * Keeps the highest value reported, so progress never moves backwards within a request; submit
	 * and its siblings reset it to 0.
	 */
	public void updateProgress(int done){
		if (done > maxProgress){
			maxProgress = done;	
		}
	}
	
	public int getProgress(){
		return maxProgress;
	}
	
	/**
	 * Returns -1 when no download is active. Each call also advances downloadPercent by 10 up to
	 * 90 as a visible tick, then blends it 60/40 with maxProgress. For example downloadPercent 50
	 * and maxProgress 30 give 60 after the tick, and (3600 + 1200) / 100 = 48.
	 */
	public int getDownloadPercent(){
		
		if (downloadPercent == -1){
			return -1;
		}
		
		if (downloadPercent < 90){
			downloadPercent += 10;
		}
		return (((60*downloadPercent) + (40*maxProgress))/100);
	}
	
	/**
	 * Steps 10 per call while below 90, so 80 goes to 90 and then stays there, while 85 goes to
	 * 95.
	 */
	public int getFetchProgress(){
		if (fetchProgress == -1){
			return -1;
		}
		if (fetchProgress < 90){
			fetchProgress += 10;
		}
		return fetchProgress;
	}
	
	/**
	 * Advances by 5 per call, capped near 90, only for the image currently being fetched; any
	 * other tag gets 0. For example 88 goes to 93, and 93 stays.
	 */
	public int advanceThumbProgress(String imgTag){
		int ret = 0;
		if (currentUrl != null){
			if (currentUrl.equals(imgTag)){
				ret = thumbProgress;
				
				if (ret < 90){
					ret += 5;
				}
				thumbProgress = ret;
			}
		}
		return ret;
	}
	
	/**
	 * Runs a slot-0 op-0 request. Type 5 sends SMS; otherwise the HTTP reply is parsed and
	 * dispatched on the first populated parser field: transactionResult, itemValues, failReason,
	 * then attributes. pendingRequest is cleared before the screen calls, so releaseSlot does not
	 * run the same request again.
	 */
	private void runSubmission(){
		
		WamlParser parser = null;
		// 0: success, 1: cancelled, -1: error
		int status = 0;
		boolean isForward = false;
		Object[] request = null;
		
		try
		{			
			request = pendingRequest;
			
			if (((Integer)(request[0])).intValue() == 5){
				// Send SMS alerts
				sendPendingSms(request);
				
				pendingRequest = null;
				MessageScreen.getInstance().setPending(false, false);
				return;	
			}
			
			// The cancelled flag is read and reset here whether the call returned or threw. A
			// cancel gives status 1 and suppresses error reporting; any other failure gives status
			// -1 and is reported.
			try{
				parser = (WamlParser)(performHttpRequest(request));
				
				if (cancelled){
					status = 1;
				}
				cancelled = false;
			}
			catch(Throwable t){
				parser = null;
				if (cancelled){
					status = 1;
				}
				cancelled = false;
		
				if (status == 0){
					status = -1;
					Viewer.instance.handleError(t);
				}
			}
			
			// Determine if forward is set
			isForward = ((Boolean)pendingRequest[4]).booleanValue();
			
			// Parser will be null if operation cancelled or connection error
			if (parser == null){
				pendingRequest = null;
				MessageScreen.getInstance().onHide(isForward, (byte)status);
			}
			else if (parser.transactionResult != null){
				
				pendingRequest = null;
				MessageScreen.getInstance().applyChunk(parser.transactionResult);
				parser.transactionResult = null;
			}
			else if (parser.itemValues != null){
				
				// Apply the server times
				pendingRequest = null;
				WirkleStore.applyServerTimes(parser.itemValues);
			}
			else if (parser.failReason != null){
				pendingRequest = null;
				MessageScreen.getInstance().showError(parser.failReason);
			}
			else{
				String link = (String)pendingRequest[5];
				
				if (parser.attributes == null){
					pendingRequest = null;
					MessageScreen.getInstance().onHide(isForward, (byte)status);
				}
				else{
					pendingRequest = null;
					try{ 
						MessageScreen.getInstance().open(MessageScreen.PAGE, (byte) -1, parser, link, isForward); 
					}
					catch(Exception e){
						Viewer.instance.handleError(e);
					}
					
					MessageScreen.getInstance().refreshDisplay(true);
				}
			}
			
			MessageScreen.getInstance().setPending(false, false);
		}
		finally{
			// This runs even after the SMS early return.
			releaseSlot();
		}	 
 
		// Nullify list - free memory
		request = null;
		parser = null;
		return;
	}
	
	/**
	 * Loops until doStop[1] is set by shutdown or by an interrupt. Each pass sleeps 800 ms, then
	 * asks the screen for updates. Errors are reported without ending the loop.
	 */
	private void pollStatus(){
		
		// This method will always be INVOKED from a unique thread
		while (true){
			try{
				Thread.sleep(800);
			}
			catch(InterruptedException ie){
				doStop[1] = true;
			}
			
			if (doStop[1] == true){
				break;
			}
			try{
				MessageScreen.getInstance().pollUpdates();
			}
			catch(Exception e){
				Viewer.instance.handleError(e);
			}
		}
	}
	
	/**
	 * A Byte option means a message fetch, skipped if the request was cancelled. As it ends,
	 * the slot is released and a request that is waiting is started (releaseSlot).
	 */
	private void runDeliveryTask(){
		
		// Reads index 1 of the pending request: a Byte there is the message category that
		// fetchMessages sends.
		try{
			Object[] request;
			Object option = null;
			
			if (pendingRequest != null){
				request = pendingRequest;
				option = request[1];
				
				if (option instanceof Byte){
					if (!cancelled){
						fetchMessages();
					}
				}
				else if (option instanceof String){
				}
				
				pendingRequest = null;
				cancelled = false;
			}
		}
		catch(RecordStoreFullException rfe){
			// A full record store is reported with code 7. Other exceptions show the failure
			// choice only when the fetch wasn't cancelled, and every path clears pendingRequest
			// and, except the record-store one, the cancel flag.
			pendingRequest = null;
			Viewer.instance.handleErrorCode(rfe, (short) 7);
		}
		catch(Exception e){
			pendingRequest = null;
			// A fetch that failed, not one that was cancelled, is reported.
			if (!cancelled){
				MessageScreen.getInstance().handleChoice(-2, false);
			}
			cancelled = false;
		}
		catch(Throwable t){
			pendingRequest = null;
			cancelled = false;
			Viewer.instance.handleErrorCode(t, (short) 7);
		}
		// Clears the force-refresh flag that trySubmit raised, on success and on failure.
		MessageScreen.getInstance().setForceRefresh(false);
		
		// Thread will always die on its own. It will only be restarted if a new pending request is found
		releaseSlot();
	}
	
	/**
	 * Frees slot 0 as its thread ends. A request submitted while the thread was finishing found
	 * the slot taken and started nothing, so it is started here.
	 */
	private void releaseSlot(){
		// Reading pendingRequest under the same lock that startThread uses means a request that
		// arrived after the slot was marked free is either picked up here or starts its own
		// thread, not lost.
		Object[] next;
		synchronized(lock[0]){
			threads[0] = null;
			next = pendingRequest;
		}
		if (next != null){
			int type = ((Integer)next[0]).intValue();
			// Maps request type to the op to run: 2 and 3 keep their own ops (delivery, send) and
			// anything else runs op 0. For example type 3 restarts sendMessage.
			startThread(0, (type == 2 || type == 3) ? type : 0);
		}
	}
	
	/**
	 * Posts the XML at request[3] as a form body "...&postmessage=<encoded>" after the sync
	 * params, then passes the server's failReason (null on success) to onSendResult along with the
	 * original XML.
	 */
	private void sendMessage(){

		String sentPost = null;
		Object[] request = null;
		StringBuffer strBuf = null;
		WamlParser parser = null;

		if (pendingRequest != null){
			request = pendingRequest;
			
			try{
				
				sentPost = (String)(request[3]);
				// Encode the XML string
				String postData = WirkleStore.buildPostRequest((String)request[3]);
				
				strBuf = appendSyncParams(new StringBuffer(""));
				strBuf.append("&postmessage=" + MessageScreen.getInstance().urlEncode(postData));
				// The XML at index 3 is replaced by the URL-encoded form body. sentPost keeps the
				// original for onSendResult.
				request[3] = strBuf.toString();
				
				parser = (WamlParser)(performHttpRequest(request));
				
				String statusString = parser.failReason;
				strBuf = null;
				parser = null;
				
				// Perform screen update
				MessageScreen.getInstance().onSendResult(sentPost, statusString);
			}
			catch(RecordStoreFullException rfe){
				Viewer.instance.handleErrorCode(rfe, (short) 7);
			}
			catch(Throwable t){
				
		        // Memory deplete error - immediate close
		        if (t instanceof OutOfMemoryError){
		        	Viewer.instance.handleError(t);
		        }
				
				if (!cancelled){
					
					String fault = "Error occured while sending message.";
					
					try{
						MessageScreen.getInstance().onSendResult(sentPost, fault);
					}
					catch(Exception e){}
					
				}
			}
			// Runs on success and failure so the next request can be accepted and the loading
			// indicator is cleared.
			cancelled = false;
			pendingRequest = null;
			MessageScreen.getInstance().setLoadingMore(false);
		}

		// Thread will always die on its own. It will only be restarted if a new pending request is found
		releaseSlot();

		return;
	}
	
	/**
	 * Takes one URL per pass from the head of the queue, skipping ones already cached, fetches its
	 * bytes as an op-4 raw request and hands them to showImage. After each pass it exits only
	 * when, under lock[2], the queue is empty or a stop was requested. Clearing threads[2] under
	 * that lock lets the next queueImage start a new thread.
	 */
	private void fetchImages(){
		
		String imgTag = null;

		while (true){
			
			try{
				while (true){
					currentUrl = null;
					
					if ((imageQueue == null) || (imageQueue.size() <= 0)){
						break;
					}
					
					// Pick up the first item from the queue
					imgTag = (String)(imageQueue.elementAt(0));
					
					// Remove the image from the queue
					imageQueue.removeElementAt(0);
					byte[] imageBytes = null;

					// Skip images that are already in the runtime cache
					if (WirkleStore.getCachedImage(imgTag) != null){
						continue;
					}
					
					if (imageBytes != null){
						MessageScreen.getInstance().showImage(imgTag, imageBytes, false);
						break;					
					}
					
					currentUrl = imgTag;
					thumbProgress = 0;
					try{
						
						// Retrieve the icon using a HTTP request
						int height = MessageScreen.getInstance().getVisibleHeight();
						int width = MessageScreen.getInstance().getContentHeight();
						int offset = MessageScreen.getInstance().getScrollOffset();
						
						Object[] request = new Object[5];
						request[0] = new Integer(4);
						request[1] = new Integer(1);
						
						// The query carries the encoded URL plus the screen's visible height,
						// content height and scroll offset under the names height, width and
						// color.
						StringBuffer strBuf = new StringBuffer("url=" + MessageScreen.getInstance().urlEncode(imgTag) +
														       "&height=" + height +
														       "&width=" + width + 
														       "&color=" + offset);
						request[2] = Viewer.imageUrl + "?" + strBuf.toString();
						imageBytes = (byte[])performHttpRequest(request);
						
						// Display the image on canvas
						MessageScreen.getInstance().showImage(imgTag, imageBytes, true);
						
						request = null;
						imageBytes = null;
					}
					catch(OutOfMemoryError oome){ 
						// re-throw the error to be caught in the outer catch parameter
						throw oome;
					}
					catch(Throwable t){

						// A failed fetch still notifies the screen with null bytes, so the
						// placeholder can be replaced, and the error is logged; the loop then goes
						// on with the next URL.
						try{
							// Error retrieving the image from the network
							MessageScreen.getInstance().showImage(imgTag, null, false);
						}
						catch(Exception ie){}
						
						Viewer.instance.logError("THM:ImgFetchProcesss", t);
					}
					currentUrl = null;
					break;
				}
			}
			catch(Exception e){
				// Clear out the image queue so that this method is not recalled repeatedly
				try{ imageQueue.removeAllElements(); }
				catch(Exception ie){
					doStop[2] = true;
				}
			}
			catch(OutOfMemoryError oome){
				// Out of memory frees the image cache before reporting, so the loop can continue
				// with memory reclaimed.
				try{ 
					WirkleStore.clearImageCache(); 
					Viewer.instance.handleError(oome);
				}
				catch(Throwable t){
				}
			}
			
			synchronized(lock[2]){
				if ((imageQueue == null) || (imageQueue.isEmpty()) || (doStop[2] == true)){
			    	threads[2] = null;
			    	break;
				}
			};
		}
		return;
	}
	
	/**
	 * Caps the queue at 10. When full, index 9, the most recently added entry, is dropped before
	 * the new URL is appended, so the oldest nine keep their place.
	 */
	private void queueUrl(String url){
		// Add the image URL to the fetch queue
		if (imageQueue == null){
			imageQueue = new Vector();
		}
		
		if (imageQueue.size() >= 10){
			// Remove one of the items
			imageQueue.removeElementAt(9);
		}
		imageQueue.addElement(url);
	}
	
	/**
	 * Performs one HTTP exchange: GET when request[3] is null, otherwise a UTF-8 form POST of that
	 * body. request[1] picks the result: 0 parses WAML and returns the parser, 1 returns the raw
	 * bytes. Returns null when the request was cancelled, and turns IO errors into the HTTP IO
	 * error.
	 */
	private Object performHttpRequest(Object[] request) throws Throwable{
		
		int op = ((Integer)request[0]).intValue();
		int type = ((Integer)request[1]).intValue();
		String urlStr = (String)request[2];
		String body = (String)request[3];
		
		if (op == -1){
			throw new Exception("Method ThreadManager:HTTP Request received invalid op");
		}
		
		HttpConnection con = null;
		OutputStream os = null;
		InputStream in = null;
		Utf8Reader cin = null;
		OutputStreamWriter osw = null;
		byte[] buf = null;
		String response = null;
		
		try {
			// Create the connection
			if ((op == 0) ||
				(op == 2) ||
				(op == 3)){
				
				// For ops 0, 2 and 3 the connection and streams are also stored in fields so
				// cancel() can close them from another thread and abort a blocked call.
				httpConnection = (HttpConnection)(Connector.open(urlStr, Connector.READ_WRITE, false));
				con = httpConnection;
			}
			else{
				con = (HttpConnection)(Connector.open(urlStr, Connector.READ_WRITE, false));
			}
			
			// Set up the request properties
			if (body == null){
				con.setRequestMethod(HttpConnection.GET);
			}
			else{
				con.setRequestMethod(HttpConnection.POST);
			}
			
			// Set headers for request
			con.setRequestProperty("User-Agent", "Profile/" + Viewer.profilesProp +
					" Configuration/" + Viewer.configProp);
			
			con.setRequestProperty("Accept-Language", Viewer.localeProp);
			con.setRequestProperty("Connection", "close");
			
			if (body != null){
				con.setRequestProperty("Content-Length", String.valueOf(body.length()));
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				os = con.openOutputStream();
				osw = new OutputStreamWriter(os, "UTF-8");
				// Save any new output reference
				if ((op == 0) ||
					(op == 2) ||
					(op == 3)){
					
					postOutput = os;
					postWriter = osw;
				}
				
				osw.write(body);
				osw.flush();
			}
			
			// Checked after the body is sent and before waiting for the reply, so a cancel that
			// came in during the upload skips the response entirely.
			if (isCancellable(op)){
				// Operation cancelled
				return null;
			}			
			
			in = con.openInputStream();
				
			int responseCode = con.getResponseCode();
			// Any status other than 200 is treated as a failure, whatever the body holds.
			if (responseCode != HttpConnection.HTTP_OK) {
				throw new Exception(Viewer.httpIoError);
			}
			
			// If it's a binary transfer, do not read it into a string buffer
			if (op == 4){

				DataInputStream dis = new DataInputStream(in);

				if ((op == 0) ||
					(op == 2) ||
					(op == 3)){
					
					binaryInput = dis;
				}
				
				// Get the number of bytes to read
				int total = 0;
				int read = 0;
				int length = (int)(con.getLength());
				ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
				byte[] chunk = new byte[1024];
				
				// When the length is unknown (negative), chunks are read until end of stream;
				// otherwise it reads exactly length bytes or stops early at end of stream.
				while ((length < 0) || (total < length)){
					int want = (length < 0) ? chunk.length : Math.min(chunk.length, length - total);
					read = dis.read(chunk, 0, want);
					if (read == -1){
						break;
					}
					bytesOut.write(chunk, 0, read);
					total += read;
				}
				buf = bytesOut.toByteArray();
			}
			else{
				cin = new Utf8Reader(in,"UTF-8");
				// Save any new output references
				if ((op == 0) ||
					(op == 2) ||
					(op == 3)){
					
					textReader = cin;
				}
				int length = (int)(con.getLength());
				// With a known length, bytes are read raw and downloadPercent tracks them; for
				// example 1024 of 2048 bytes gives 50. Without a length the body is decoded as
				// UTF-8 text into response, and it is converted back to bytes with Codec before
				// parsing.
				if (length > 0){
					// Known length: read the bytes and track the download percentage
					ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
					byte[] chunk = new byte[1024];
					int read = 0;
					int total = 0;
					downloadPercent = 0;
					while (total < length){
						read = in.read(chunk, 0, Math.min(chunk.length, length - total));
						if (read == -1){
							break;
						}
						bytesOut.write(chunk, 0, read);
						total += read;
						downloadPercent = (int)(((long)total * 100) / length);
					}
					buf = bytesOut.toByteArray();
				}
				else{
					int rd=0;
					int size1=1024;
					char[] buff1=new char[1024];
					StringBuffer str=new StringBuffer();
					while((rd=cin.read(buff1,0, size1))!=-1){
						in.available();
						str.append(new String(buff1,0,rd));
					}
					response=str.toString();
				}
			}
		}
		catch (ConnectionNotFoundException cnfe){
			throw cnfe;
		}
		catch (IOException ioe){
			// Report IO errors as an HTTP IO error
			throw new Exception(Viewer.httpIoError);
		}
		catch(Exception e){
			throw e;
		}
		catch(OutOfMemoryError ome){
			throw ome;
		}
		finally{
			// Close streams and connection
			closeQuietly("HTTPREQUEST", con, in, os, cin, osw);
		}
		
		// A second check catches a cancel that arrived during the read, so partial data is not
		// parsed.
		if (isCancellable(op)){
			return null;
		}
		
		try{
			WamlParser parser = null;
			
			switch(type){
			case 0:
				
				// Parse the data as Waml
				if (buf == null){	
					buf = Codec.decode(response);
				}
				
				parser = new WamlParser();
				parser.ready = false;
				
				if(buf==null)
					parser.parseStream(in); 
				else 
					parser.parseBytes(buf);
				
				response = null;
				in = null;
				
				return parser;
			case 1:
				
				// Return the raw bytes
				return buf;
			}
		}
		catch(Exception e){
			throw e;
		}
		catch(OutOfMemoryError ome){
			throw ome;
		}
		return null;
	}
	
	/**
	 * Closes each resource in its own try, so one failure doesn't stop the rest. The closing flag
	 * makes a call that arrives while another is under way return at once without closing
	 * anything.
	 */
	private void closeQuietly(String type, HttpConnection con, InputStream istream, 
			OutputStream ostream, Utf8Reader treader, OutputStreamWriter owriter){
		
		// Guard against re-entrant closing
		if (closing){
			return;
		}
		
		closing = true;
		
		try{
			if (ostream != null){
				ostream.close();
				ostream = null;
			}
		}
		catch(Throwable t){}
		
		try{
			if (owriter != null){
				owriter.close();
				owriter = null;
			}
		}
		catch(Throwable t){}
		
		try{
			if (istream != null){
				istream.close();
				istream = null;
			}
		}
		catch(Throwable t){}
		
		try{
			if (treader != null){
				treader.close();
				treader = null;
			}
		}
		catch(Throwable t){}
		
		try{
			if (con != null){
				con.close();
				con = null;
			}
		}
		catch(Exception e){}
		
		closing = false;
	}
	
	/**
	 * Builds a mirage fetch from the pending request: [1] category byte, [2] start item, [3] order
	 * key, [4] end time, [5] type, [6] page count. The page size comes from setting 4. Results are
	 * stored only when the server gave no failReason and no errors; the row count then goes to
	 * handleChoice, and -2 signals failure.
	 */
	private void fetchMessages() throws Throwable{
		
		String key = (String)(pendingRequest[3]);
		short len = ((Short)(WirkleStore.settings[4])).
						shortValue();
		boolean doSync = false;
		boolean isAsc = true;
		
		int returnResults = 1;
		
		Object[] request = new Object[5];
		request[0] = new Integer(2);
		request[1] = new Integer(0);
		request[2] = Viewer.fetcherUrl;
	    request[3] = buildMirageRequest(
	    		    ((Long)(pendingRequest[2])).longValue(), 
	    		    ((Long)(pendingRequest[4])).longValue(),
	    		    len, 
	    		    ((Byte)(pendingRequest[1])).byteValue(), 
	    		    key);

	    WamlParser parser = (WamlParser)(performHttpRequest(request));
		int errors = 0;
		
		errors += parser.messageCount;
		
		// Server operation
		if (parser.failReason != null){
			
			// failReason is placed at the front of the errors list, so any error, server-level or
			// per-item, sets returnResults to 0.
			if (parser.errors == null){
				parser.errors = new Vector();
			}
			parser.errors.insertElementAt(parser.failReason, 0);
			
			returnResults = 0;
		}
	
		if ((parser.errors != null)
			&& (parser.errors.size() > 0)){
			returnResults = 0;
		}

		// The latest-page key also asks syncMessages to sync; the next-page key stores in
		// descending order.
		if (key.equals(MessageScreen.latestPage)){
			doSync = true;
		}
		else if (key.equals(MessageScreen.nextKey)){
			isAsc = false;
		}
		
		int pageCount = ((Integer)(pendingRequest[6])).intValue();
		
		// Only sync the data to the database if there are results
		if (returnResults == 1){
			byte category = ((Byte)(pendingRequest[1])).byteValue();
			int type = ((Integer)pendingRequest[5]).intValue();
			int rows =0;
			// An empty result skips the database call and reports 0 rows as a success.
			if(parser.resultItems.size()<=0){
				rows = 0;
			}else {
				rows = WirkleStore.syncMessages(
						type, category, parser.resultItems, doSync, isAsc, pageCount);
			}
			MessageScreen.getInstance().handleChoice(
				rows, 
				true);
		}
		else{
			MessageScreen.getInstance().handleChoice(
				-2, 
				false);
		}
		request = null;
		parser = null;
	}
	
	/**
	 * Maps category 0 to contacts, 1 inbox, 2 channel, 3 blog and 4 community; any other value
	 * returns null.
	 */
	private String getRequestTag(byte type){
		
		if (type == 2){
			return "<mesg_chan_req";
		}
		else if (type == 3){
			return "<mesg_blog_req";
		}
		else if (type == 4){
			return "<mesg_community_req";
		}
		else if (type == 1){
			return "<mesg_inbox_req";
		}
		else if (type == 0){
			return "<mesg_contact_req";
		}
		
		return null;
	}
	
	/**
	 * Wraps a single request element in <mirage_request>. For example inbox, start 10, end 20, len
	 * 15 gives <mesg_inbox_req item="10" time="20" num="15" order="key"/>. This is URL-encoded as
	 * msgfetchreq after the sync params.
	 */
	private String buildMirageRequest(long start, long end, int len, int type, String key)
	throws Exception{
		
		StringBuffer xmlBuf = new StringBuffer(
				"<mirage_request>");
		
		String reqStr = getRequestTag((byte)(type));
		
		// Add query
		xmlBuf.append(reqStr + " item=\"" + start + "\" time=\"" + end + "\"");
		xmlBuf.append(" num=\"" + len + 
					  "\"" +
				      " order=\"" + key + "\"" + 
				      "/>");
		xmlBuf.append("</mirage_request>");

		StringBuffer response = appendSyncParams(new StringBuffer(""));
		response.append("&msgfetchreq=" + MessageScreen.getInstance().urlEncode(xmlBuf.toString()));
		
		xmlBuf = null;
		reqStr = null;
		
		return response.toString();
	}
	
	/**
	 * Merges Vectors 0 through i of "key=value" strings into one table, splitting at the first '='
	 * so values may contain '='. Entries without '=' are skipped, later entries overwrite earlier
	 * ones with the same key, and null Vectors are skipped.
	 */
	private Hashtable parseParams(Vector params[],int i) throws Exception{

		String key=null,value=null;
		Hashtable hash=new Hashtable();
		Vector v;
		for(int l=0;l<=i;l++){
			if (params[l]!=null) {
				v=params[l];
				int k=v.size();
				String str=null;
				for(int j=0;j<k;j++){
					str=(String)v.elementAt(j);
					int paramStart=str.indexOf("=");
					if (paramStart!=-1){
						key=str.substring(0,paramStart);	
						value=str.substring(paramStart+1);
						hash.put(key,value);
					}
				}
			}
		}
		return hash;
	}
	
	/**
	 * Splits a comma list into <u> tags with each name escaped; "ann,bob" gives <u
	 * name="ann">ann</u><u name="bob">bob</u>. A trailing comma adds no empty entry, but an empty
	 * middle entry such as "a,,b" does.
	 */
	private String buildUserTags(String names) {
		// Function to build user Tag
		int start, length;
		String name = null;
		StringBuffer retBuf = new StringBuffer();

		if ((names == null) || (names.length() == 0)) {
			return retBuf.toString();
		}
		start = 0;

		length = names.length();
		while (start < length) {
			int commaIndex = names.indexOf(',', start);
			if (commaIndex == -1) {
				name = names.substring(start);
				start = length;
			} else {
				name = names.substring(start, commaIndex);
				start = commaIndex + 1;
			}
			retBuf.append("<u name=\"" + escapeXml(name) + "\">"
					+ escapeXml(name) + "</" + "u" + ">");
		}
		return retBuf.toString();	
		}

	/**
	 * Pairs the n-th name with the n-th entry of counts, which must hold at least as many Long
	 * values as there are names. For example "x,y" with counts 3 and 5 gives <c name="x">3 </c><c
	 * name="y">5 </c>.
	 */
	private String buildCountTags(String names, Vector counts) {
		// Function to build count tags
		int start, length;
		int i = 0;
		String name=null;
		Long count=null;
		StringBuffer retBuf = new StringBuffer();

		if ((names == null) || (names.length() == 0)) {
			return retBuf.toString();
		}
		start = 0;
		length = names.length();
		
		while (start < length) {
			int commaIndex = names.indexOf(',', start);
			if (commaIndex == -1) {
				name = names.substring(start);
				start = length;
			} else {
				name = names.substring(start, commaIndex);
				start = commaIndex + 1;
			}
			count=(Long)counts.elementAt(i);
			retBuf.append("<c name=\"" + escapeXml(name) + "\">"
					+ count.longValue() + " " + "</" + "c" + ">");
		   i++;
		}
		return retBuf.toString();
	}

	/**
	 * Same splitting as buildUserTags, producing <e> tags; each address is also saved through
	 * WirkleStore.addAddress as a side effect.
	 */
	private String buildEmailTags(String addresses) {
		// Function to build email tags
		int start, length;
		String address = null;
		StringBuffer retBuf = new StringBuffer();
		if ((addresses == null) || (addresses.length() == 0)) {
			return retBuf.toString();
		}
		start = 0; 
		length = addresses.length();
		while (start < length) {
			int commaIndex = addresses.indexOf(',', start);
			if (commaIndex == -1) {
				address = addresses.substring(start);
				start = length;
			} else {
				address = addresses.substring(start, commaIndex);
				start = commaIndex + 1;
			}
			retBuf.append("<e name=\"" + escapeXml(address) + "\">" + 
					escapeXml(address) + "</" + "e" + ">");
			// Store the address
			WirkleStore.addAddress(address);
		}
		return retBuf.toString();
	}
	
	/**
	 * Replaces everything from the first "<to>" through the first "</to>", inclusive, with
	 * newToData. If either marker is missing, the stored XML is returned unchanged.
	 */
	private String replaceToSection(String xmlData,String newToData){
		
		 StringBuffer buff = new StringBuffer(xmlData);
		 int startToIndex,endToIndex=-1;
		 if (xmlData!=null){
			 startToIndex=xmlData.indexOf("<to>");
			 endToIndex=xmlData.indexOf("</to>");
			 if (startToIndex!=-1 && endToIndex!=-1){
				 buff.delete(startToIndex,endToIndex+"</to>".length());
				 buff.insert(startToIndex,newToData);	 
			 }
		 }
		 return buff.toString();
	}	
	
	// Truncates the html to about 1024 characters, closing any open tags
	private String truncateHtml(String html) throws Exception{
		
		// Holds the names of open start tags. The loop stops at the size limit, at an end tag that
		// doesn't match the innermost open tag, or when a text run would pass 1024 characters. The
		// tags still open are then closed in reverse order, so the result stays well nested.
		Vector stack = new Vector();
		StringBuffer truncated = new StringBuffer("");
		// convert to byte array
		byte[] outBytes = Codec.decode(html);
		// do the parsing
		ByteArrayInputStream is = new ByteArrayInputStream(outBytes);
		Utf8Reader r = new Utf8Reader(is,"UTF-8");
		LineInfo l = new LineInfo(r);
		l.relaxed = true;
		l.lenient = true;
		// Event types: 1 end of document, 2 start tag, 3 end tag, 4 text
		while (l.getEventType() != 1 && 
					truncated.length() <= 1024){
			
			int tok=l.next();
				if (tok == 2) {
					String tag = l.getName();
					appendStartTag(l,tag,truncated,false);
					stack.addElement(tag);
				} else if (tok == 3) {
					String s = l.getName();
					if (!stack.isEmpty() && s.equals(stack.lastElement())) {
						stack.removeElementAt(stack.size() - 1);
						truncated.append("</" + s +">");
					} else {
						break;
					}
				} else if (tok == 4) {
	                String s = l.getText();
	                if (s == null) continue;
	                // When text won't fit, it is cut to the room left and then back to the last
	                // space, so no word is split. If that space is at position 0 or absent,
	                // nothing of the run is kept. For example at 1000 characters, a 50-character
	                // run is cut to 24 and then to its last space.
	                if (truncated.length() + s.length() < 1024)
	                    truncated.append(s);
	                else {
	                	String sub = s.substring(0,1024 - truncated.length());
	                	int nearestSpaceIndex = sub.lastIndexOf(' ');
	                	if (nearestSpaceIndex>0)
	                		truncated.append(sub.substring(0,nearestSpaceIndex));
	                   break;
	                }
	            }
		}
		
		while (stack.size() >0){
			truncated.append("</"+ stack.lastElement() + ">");
			stack.removeElementAt(stack.size()-1);
		}
		
		return truncated.toString();
	}
	
	/**
	 * Rebuilds a start tag from the parser's current attributes. With escape false, as
	 * truncateHtml calls it, the values are copied as read.
	 */
	private void appendStartTag(LineInfo l, String tag, StringBuffer buff, boolean escape) {
		int count;
		buff.append("<");
		buff.append(tag);
		count = l.getAttributeCount();
		if (count == 0) {
			buff.append(">");
		} else {
			int index = 0;
			for (index = 0; index < count; index++) {
				buff.append(" ");
				buff.append(l.getAttributeName(index)+"=");
				if (escape)
					buff.append("\""+getInstance().escapeXml(l.getAttributeValue(index))+"\"");
				else
					buff.append("\""+l.getAttributeValue(index)+"\"");
			}
			buff.append(">");
		}
	}
	


/**
 * Static trampolines that the Runnable in startThread calls to reach the private worker methods of
 * the given manager.
 */
static void invokeSubmission(ThreadManager o){ o.runSubmission(); } 
static void invokeDelivery(ThreadManager o){ o.runDeliveryTask(); }
static void invokeSendMessage(ThreadManager o){ o.sendMessage(); }
static void invokePolling(ThreadManager o){ o.pollStatus(); }
static void invokeImageFetch(ThreadManager o) { o.fetchImages(); }

}
