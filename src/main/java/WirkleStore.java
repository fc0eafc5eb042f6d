/*
 * Keeps the client's persistent state in three MIDP record stores and mirrors it in memory. The
 * channel store holds list entries, with a header at record 1 that holds the sync sequence. The
 * message store holds message bodies, with a header at record 1 that holds the post id counter.
 * The cache store holds typed settings, named pages and addresses. On load, each channel record
 * becomes a row (channel record id, message id, count) in one of five queues, each queue gets a
 * placeholder row at position 0, and unread totals are summed per category. Updates that carry a
 * sequence number apply only when it equals the stored sequence plus one modulo 1024, after which
 * the new value is written back into the channel header. Selecting a category decodes its entries
 * into a map keyed by message id and sorts its queue by title; the class also builds the XML
 * request strings and keeps small image and icon caches.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Instances carry no state of their own. matches and compare read the static filterRecord and
 * compareMode, so a caller sets those before passing new instances to enumerateRecords, as
 * listRecordIds and trimMessages do.
 */
public class WirkleStore implements RecordComparator, RecordFilter
{
    /**
     * Held by the public methods that read or write the channel and message stores, the queues,
     * entriesById and sequence.
     */
    public static Object storeLock = new Object();
    /**
     * Held by the public methods that read or write the cache store, settings, recordIdsByName and
     * the address book.
     */
    public static Object cacheLock = new Object();
    
    public static String channelsStoreName = "wirkle_channels";
    public static String messagesStoreName = "wirkle_messages";
    public static String cacheStoreName = "wirkle_cache";
    
    /**
     * Ten slots filled by loadSettings from type 1 cache records: 0 userid, 1 passwd, 2 phone, 3
     * image switch as Boolean, 4 message count as Short, 5 element count as Short, 6 deviceid, 7
     * the "num" value as String. Null until initSettings runs.
     */
    public static Object[] settings;
    /**
     * One Vector per category 0 to 4. Each row is a long[3] of channel record id, message id and
     * count; position 0 holds the placeholder row from insertSentinels, so real rows start at 1.
     */
    public static Vector[] messageQueues;
    /**
     * Category whose entries are decoded in entriesById; -1 means none has been selected, and
     * getCount returns -1 for it.
     */
    public static byte currentChannel = -1;
    /**
     * Last page size that storeMessages wrote into the message header record. storeMessages
     * compares against it so an unchanged size skips the store write. Starts at 0 and is not read
     * back from the store.
     */
    public static int pageSize = 0;
    /**
     * Holds the decoded channel entries of currentChannel only, keyed by Long message id;
     * selectChannel rebuilds it on each change of category.
     */
    private static Hashtable entriesById;
    /**
     * Maps a cache record label to its record id for types 2, 3 and 4, so saveNamedRecord can
     * overwrite in place and getNamedRecord can read without scanning.
     */
    private static Hashtable recordIdsByName;
    private static Vector addressBook;
    /**
     * Maps a message id, as a String, to the Long timestamp of its channel record.
     * loadChannelState fills it and each buildRequest drops it at the end, so the next request
     * rebuilds it from the store.
     */
    private static Hashtable serverTimes;
    /**
     * Last applied sequence number, 0 to 1023, mirrored in the timestamp of channel store record
     * 1. Guarded updates accept only a seqNum equal to (sequence + 1) % 1024, so after 1023 the
     * next accepted value is 0.
     */
    private static long sequence;
    /**
     * Loaded from the channel header flags, where flags 1 gives false. buildPostRequest attaches
     * the address book only while this is false, and adding a new address sets it false through
     * setAddressBookFlag(1).
     */
    private static boolean sendAddressBook;
    private static int syncState;
    /**
     * Per-category totals of the count column plus entry unread values; the unread value of Sent
     * Items (message id -2) is left out. Stored as short, so totals past 32767 wrap.
     */
    private static short[] unreadCounts;
    /**
     * For each queue, the last position sortQueue has already sorted, so later calls only place
     * rows added after it. Starts at 0, the placeholder row.
     */
    private static int[] sortedUpTo;
    private static RecordStore messageStore;
    private static RecordStore channelStore;
    private static RecordStore cacheStore;
    private static Vector cachedImages;
    private static Vector cachedImageKeys;
    /**
     * Indexed by icon number. loadIcon fills a slot lazily from "/<n>.png", and loadIcons and
     * scaleHeaderIcon overwrite slots with scaled copies.
     */
    private static Image[] icons = new Image[29];
    /**
     * searchByLetter polls this value: cancelSearch sets it to -1 to stop a running search, and
     * findFirstWithLetter resets it to 0 before starting.
     */
    public static int searchState = 0;
    /**
     * Shared by every WirkleStore instance used as a filter or comparator. matches keeps records
     * whose int at bytes 8 to 11 equals filterRecord, and compareMode picks the ordering in
     * compare.
     */
    private static int filterRecord;
    private static byte compareMode = -1;
    static int maxEntries = 50;

    /**
     * Deletes and recreates all three stores, cache first, then reloads memory state from them.
     * With seqNum -1, closing is skipped and writeDefaultSettings draws a random device id. Any
     * other value closes the open stores first and is written as the device id. Close failures are
     * ignored, so a store that is already closed does not block the rebuild.
     */
    public static void rebuildStores(long seqNum) throws Exception {
		synchronized(cacheLock) {
			try {
			    if(seqNum != -1) {
		    		closeCacheStore();
			    }
			}
			catch(Exception e) {

			}
			
			try {
			    // Cache settings must be loaded before loadAll below, because trimMessages reads
			    // settings[4] as the number of Sent Items messages to keep.
			    recreateCacheStore();
                writeDefaultSettings(cacheStore, seqNum);
			    initSettings();
			}
			finally {
				endCacheOp();
			}
		}
		
    	synchronized(storeLock) {
    		try {
        		try {
                    if(seqNum != -1) {
        		        closeChannelStores();
                    }
        		}
        		catch(Exception e) {

        		}
        		
    			// Each new store gets a header in record 1: the channel header holds the sequence,
    			// starting at 0, and the message header holds the post id counter.
    			recreateChannelStores();
    			writeStoreHeaders(channelStore);
    			writeMessageHeader(messageStore);
    			loadAll();
    		}
    		finally {
				endOperation(true,false);
    		}
    	}
    }
	
    /**
     * Opens the cache store and loads its settings into memory. Returns true when the store does
     * not exist yet or when userid or password is missing. On success the store stays open, so a
     * second call throws in openCacheStore.
     */
    public static boolean needsLogin() throws Exception {
		synchronized(cacheLock) {
			boolean isOk = true;
			try {
				openCacheStore();
				beginCacheOp();
				initSettings();
			}
			catch(RecordStoreNotFoundException e) {
				isOk = false;
				return true;
			}
			finally {
				if(isOk) {
					endCacheOp();
				}
			}
			return (settings[0] == null || settings[1] == null);
		}
    }

    /**
     * Opens the existing channel and message stores and rebuilds queues and totals from them. Both
     * stores must be closed beforehand and settings already loaded, since loadAll ends in
     * trimMessages reading settings[4].
     */
    public static void reloadAll() throws Exception {
    	synchronized(storeLock) {
    		try {
    			openChannelStores();
				beginOperation(true,true);
    			loadAll();
    		}
    		finally {
				endOperation(true,false);
    		}
    	}
    }

    /**
     * Channel and message stores are closed under storeLock before the cache store under
     * cacheLock. Each close logs instead of failing when its store is already null.
     */
    public static void closeAllStores() throws RecordStoreException {
    	synchronized(storeLock) {
    		closeChannelStores();
    	}
    	synchronized(cacheLock) {
    		closeCacheStore();
    	}
    }

    public static boolean hasCredentials() {
    	synchronized(cacheLock) {
    		if((settings[1] == null) || (settings[0] == null)) {
    			return false;
    		}

    		return true;
    	}
    }

    /**
     * saveAccount and loadSettings set settings[7] and commitSequence clears it, so this is true
     * between a saveAccount and the matching commitSequence.
     */
    public static boolean hasCount() {
        synchronized(cacheLock) {
            if(settings[7] == null) {
                return false;
            }

            return true;
        }
    }
    
    /**
     * Ignored unless seqNum is the next sequence. Overwrites cache record 1, which saveAccount
     * turned into the "num" record, with a blank type -1 header again. Then clears settings[7] and
     * advances and persists the sequence.
     */
    public static void commitSequence(long seqNum) throws Exception {
    	if((sequence + 1) % 1024 != seqNum) {
    		return;
    	}
        synchronized(cacheLock) {
            try {
	            beginCacheOp();
	            // Type -1, timestamp -1 and an empty label and value: the same header layout that
	            // writeDefaultSettings puts in record 1.
	            byte[] encodedRecord = WirkleStore.encodeRecord((byte)-1, -1, "", "", null);
	            cacheStore.setRecord(1, encodedRecord, 0, encodedRecord.length);
	            encodedRecord = null;
            }
            finally {
				WirkleStore.endCacheOp();
            }
    	}
    	
        synchronized(storeLock) {
    		// advanceSequence checks seqNum against sequence again; sequence has not moved since
    		// the check above.
    		settings[7] = null;
        	advanceSequence(seqNum);
        }
    }
    
    /**
     * Percent of the settings[7] message count reached so far, computed as sequence * 100 / count:
     * with sequence 3 and "12" stored, the result is 25. Returns -1 when no count is stored, and
     * throws NumberFormatException if the stored value is not a short.
     */
    public static byte getProgressPercent() {
        synchronized(cacheLock) {
            if(settings[7] != null) {
                short numMessages = Short.parseShort((String)settings[7]);
                return (byte)((sequence * 100) / numMessages);
            }

            return -1;
        }
    }
    
    /**
     * Element 0 of messages only names the target entry (category, message id, sync). Elements
     * from 1 on are stored as message records linked to that entry's channel record id. Returns
     * the new message record ids in reverse input order. For example, 4 elements with two of them
     * flagged 1 store 3 records, add 3 to the entry's count and add 2 to its unread value.
     */
    public static Vector storeMessages(Vector messages, String num) throws Exception {
        Vector rids;
    	Integer recIds;
	    Codec mess;
	    long maxTS;

        synchronized(storeLock) {
        	rids = null;
		    mess = null;

		    mess = new Codec((byte) 1);

        	int mrid = 1;

        	// recId is the channel record id, not a queue position, since indexOfMessageId returns
        	// column 0 of the row; it is -1 when the entry has no row.
        	Codec single = (Codec)messages.elementAt(0);
        	int recId = indexOfMessageId(single.category, single.messageId);

        	beginOperation(true,false);

            // A num that differs from pageSize is written into the recordId field of message
            // header record 1 and remembered, so equal values skip the store write.
            if(num != null && Integer.parseInt(num) != pageSize) {
        		mess = readMessageRecord(1);
        		mess.recordId = Integer.parseInt(num);
        		byte[] encodedMess = mess.encode();
        		messageStore.setRecord(1, encodedMess, 0, encodedMess.length);
        		encodedMess = null;
        		pageSize = Integer.parseInt(num);
        	}
	    
        	int unread = 0;
        	int size = 0;

        	int total = messages.size();
        	maxTS = 0;
        	if(messages.size() > 0) {
        		rids = new Vector();
        	}
        	byte[] encodedMessage;

		    try {
        		mess = null;

        		// mrid starts at 1, so element 0 is never stored. maxTS collects the newest
        		// timestamp, unread counts messages with flags 1, and size counts the stored ones.
        		for(int x = mrid; x < total; x++) {
        			mess = (Codec)messages.elementAt(x);

        			if(maxTS < mess.timestamp) {
        				maxTS = mess.timestamp;
        			}

        			if(mess.flags == 1) {
        				unread++;
        			}

        			size++;

        			// This field ties each stored message to its channel entry; deleteRecordsFor,
        			// listRecordIds and displayMessages select or check messages by it.
        			mess.recordId = recId;

        			encodedMessage = mess.encode();

			recIds = new Integer(messageStore.addRecord(encodedMessage,
								    0,
								    encodedMessage.length));

        			// Inserting at 0 reverses the order, so the last stored record id comes first.
        			rids.insertElementAt(recIds, 0);
        		}

        		mess = null;
		    }
		    finally {
				endOperation(false,true);
				beginOperation(false,true);
				endOperation(true,false);
		    }

        	boolean isChannelMessage = (single.category == currentChannel);

        	// The decoded entry exists only when its category is selected. Its timestamp and sync
        	// move forward only if a stored message is newer.
        	if(isChannelMessage) {
        		Long recordIdOfFirstElement = new Long(single.messageId);
        		Codec entry = (Codec)entriesById.get(recordIdOfFirstElement);

        		entry.unread += unread;
        		entry.count += size;

        		if(entry.timestamp < maxTS) {
        			entry.timestamp = maxTS;
        			entry.sync = single.sync;
        		}

        		entriesById.put(new Long(entry.messageId), entry);
        		entry = null;
        	}

        	// Resets the entry's queue count to 0 and takes the old count out of the category
        	// total. The new unread messages are added afterwards, for entries other than Sent
        	// Items.
        	updateEntrySize(single.category, single.messageId, 0);

        	if(single.messageId != -2) {
	        	unreadCounts[single.category] += unread;
        	}

		    mess = null;
		    recIds = null;
        	
        }
        return rids;
    }

    /**
     * Creates a channel record for messId in category when seqNum is the next sequence and the id
     * is not yet queued, then advances and persists the sequence. The new row gets the count from
     * counted, or 0 when counted is null, and that count is added to the category total. The
     * decoded entry goes into entriesById only when category is selected. The row is appended at
     * the end, unsorted.
     */
    public static void addChannelMessage(short seqNum, long messId, String desc, String title, byte flag, byte category, String counted) throws Exception {
	    Codec channel = new Codec((byte) 0);
	    Codec mess = new Codec((byte) 0);

        synchronized(storeLock) {
        	int recId = -1;
		    
		    // Both checks run before any write, so a stale or repeated seqNum or a known id leaves
		    // the store and memory untouched.
		    if(((sequence + 1) % 1024) != seqNum) {
		    	return;
		    }

		    if(indexOfMessageId(category, messId) != -1) {
		        return;
		    }
		    
	    	try {
			    beginOperation(true,false);
			    
			    mess.messageId = messId;
			    mess.category = category;
			    mess.flags = flag;
			    mess.title = desc;
			    mess.name = title;

			    byte[] enc = mess.encode();
			    recId = channelStore.addRecord(enc, 0, enc.length);
			    
		        // The sequence is advanced and written into the header only after the record is
		        // added; a failed addRecord leaves it unchanged.
		        sequence = (sequence + 1) % 1024;
		        channel.decode(channelStore.getRecord(1));
		        channel.timestamp = sequence;
		        enc = channel.encode();
		        channelStore.setRecord(1, enc, 0, enc.length);
			    enc = null;
	    	}
	    	finally {
			    endOperation(true, false);
	    	}
	    	 
	        Vector mesList = messageQueues[category];
	        long[] entry = new long[3];
	        entry[0] = recId;
	        entry[1] = messId;
	        // counted must parse as a long. Otherwise NumberFormatException is thrown after the
	        // record and sequence have been written.
	        if(counted == null) {
	            entry[2] = 0;
	        }
	        else {
	            long count = Long.parseLong(counted);
	            entry[2] = count;
	            unreadCounts[category] += count;
	        }
	        mesList.addElement(entry);
	        
	        if(currentChannel == category) {
	            mess.recordId = recId;
				    Long recordIdOfMessage = new Long(mess.messageId);
	        	entriesById.put(recordIdOfMessage, mess);
	        }
        }
    }

    /**
     * Reads the message id at position index of category 4's queue and returns the flags of its
     * decoded entry. Returns -1 when index is negative or entriesById holds no entry for that id.
     */
    public static byte getMessageKind(int index) {
    	
    	if(index < 0) {
    		return -1;
    	}
    	
        long messageId = getMessageId((byte)4, index);
        synchronized(storeLock) {
            Codec entry = (Codec)entriesById.get(new Long(messageId));
            if(entry != null) {
            	byte flags = entry.flags;
                entry = null;
                return flags;
            }
            
            return -1;
        }
    }

    /**
     * Ignored when seqNum is out of order or the entry is unknown. Removes the entry's messages,
     * its channel record and its queue row, and advances sequence. Its unread and queued counts
     * are subtracted from its category's total.
     */
    public static void deleteMessage(short seqNum, long messageId, byte category) throws Exception {
	    
    	synchronized(storeLock) {
    		int size = 0;
            Codec current = new Codec((byte) 0);
    	    // recId is the channel record id from the queue row; -1 means no row, and the call
    	    // then ends with nothing changed.
    	    int recId = indexOfMessageId(category, messageId);

    	    if(((sequence + 1) % 1024) != seqNum || recId == -1) {
                return;
            }
            
            deleteRecordsFor(recId);

    	    if(category == currentChannel) {
    		    Codec mess = (Codec)entriesById.get(new Long(messageId));
                // The unread value of Sent Items (-2) is not part of the category total, so
                // nothing is subtracted for it.
                if(messageId != -2) {
    		    	size = mess.unread;
    		    }
    	        mess.unread = 0;
    	        mess.count = 0;
    	        entriesById.put(new Long(messageId), mess);
    	        mess = null;
    	    }
	    
    		try {
    		    beginOperation(true, false);
	    
    		    channelStore.deleteRecord(recId);
    		    sequence = (sequence + 1) % 1024;
    		    current = readChannelEntry(1);
    		    current.timestamp = sequence;
    		    byte[] enc = current.encode();
    		    channelStore.setRecord(1, enc, 0, enc.length);
    		    enc = null;
    		}
    		finally {
    			endOperation(true,false);
    		}

    	    if(currentChannel == category) {
    	    	entriesById.remove(new Long(messageId));
    	    }
    	    
            Vector mesList = messageQueues[category];
            // Only the first row with this record id is removed, and its count is added to the
            // amount subtracted: unread 2 and count 3 lower the total by 5.
            for(int i = 0; i < mesList.size(); i++) {
        		long[] entry = (long[])mesList.elementAt(i);
        		if(entry[0] == recId) {
        			size += entry[2];
        		    mesList.removeElementAt(i);
        		    break;
        		}
        		entry = null;
            }
            mesList = null;
            current = null;

    		unreadCounts[category] -= size;
    	}
    }

    /**
     * index is a channel record id, and position is the entry's position in the selected queue.
     * Deletes the entry's stored messages and writes the entry back with unread and count set to
     * 0.
     */
    public static void clearUnread(int index, int position) throws Exception {
        synchronized(storeLock) {
            deleteRecordsFor(index);

            // entriesById is keyed by message id, so the record id is first mapped back through
            // the current queue; the lookup gives -1 when no row has this record id.
            long recordId = messageIdForRecord(currentChannel, index);

		    Long longRecordId = new Long(recordId);
            Codec entry = (Codec)entriesById.get(longRecordId);

            // Sent Items is not part of the unread total, so its unread value is not subtracted.
            if(recordId != -2) {
                unreadCounts[currentChannel] -= entry.unread;
            }

            entry.unread = 0;
            entry.count = 0;
		    
            entriesById.put(longRecordId, entry);

            writeEntry(entry.recordId, entry);
            // position must be the row for index in the current queue; its count is set to 0 and
            // taken out of the total.
            updateEntrySizeAt(currentChannel, position, 0);
            entry = null;
        }
    }

    /**
     * Deletes one message record by record id. Ids up to 1 are ignored, so the message header
     * survives.
     */
    public static void removeEntry(int index) throws Exception {
        synchronized(storeLock) {
            deleteMessageRecord(index);
        }
    }

    /**
     * When seqNum is the next sequence, rewrites the flags of messageId's channel record through
     * applyFlags. The decoded entry is refreshed if its category is selected. The sequence
     * advances and is persisted even when no record matches.
     */
    public static void updateMessage(short seqNum, long messageId, String attachment, String queued, String seen, String error, String sync, byte category) throws Exception {
	    
    	synchronized(storeLock) {
    		if(((sequence + 1) % 1024) != seqNum) {
    		    return;
    		}

    		try {
				beginOperation(true, false);
	    
				// index is a channel record id, -1 when the message has no row in this category.
				int index = indexOfMessageId(category, messageId);

				if(index != -1) {
				    Codec channel = new Codec((byte) 0);
				    channel.decode(channelStore.getRecord(index));
				    byte[] enc;

    			    Codec modified = applyFlags(channel, attachment, queued, seen, error, sync);

			        enc = modified.encode();
				    channelStore.setRecord(index, enc, 0, enc.length);

			        if(currentChannel == category) {
			        	modified.recordId = index;
					    
					    Long objectMessageId = new Long(messageId);
			        	entriesById.put(objectMessageId, modified);
			        }
			        modified = null;
				    enc = null;
			    }		
			    
			    sequence = (sequence + 1) % 1024;
    	        Codec current = new Codec((byte) 0);
    	        current.decode(channelStore.getRecord(1));
    	        current.timestamp = sequence;
    	        byte[] enc = current.encode();
    	        channelStore.setRecord(1, enc, 0, enc.length);
    	    }
    		finally {
    			endOperation(true,false);
    		}
    	}
    }

    /**
     * Each non-null argument rewrites one bit: attachment 1, queued 2, error 4, seen 8, sync 16.
     * "true" sets the bit, any other text clears it, and null leaves it alone. Flags 3 with queued
     * "false" and seen "true" become 9. The passed Codec is changed and returned.
     */
    private static Codec applyFlags(Codec channel, String attachment, String queued, String seen, String error, String sync) {
        if(attachment != null) {
            channel.flags &= (byte)~1;
            if(attachment.equals("true")) {
                channel.flags |= 1;
            }
        }

        if(queued != null) {
            channel.flags &= (byte)~2;
            if(queued.equals("true")) {
                channel.flags |= 2;
            }
        }

        if(error != null) {
            channel.flags &= (byte)~4;
            if(error.equals("true")) {
                channel.flags |= 4;
            }
        }

        if(seen != null) {
            channel.flags &= (byte)~8;
            if(seen.equals("true")) {
                channel.flags |= 8;
            }
        }

        if(sync != null) {
            channel.flags &= (byte)~16;
            if(sync.equals("true")) {
                channel.flags |= 16;
            }
        }

        return channel;
    }

    /**
     * When both credentials are null in memory, two new records are appended. Otherwise the
     * existing userid and passwd records are found by scanning and overwritten in place, and the
     * scan stops once both are seen. Memory is updated only after the store writes.
     */
    public static void saveCredentials(String username, String password) throws Exception {
	    
    	synchronized(cacheLock) {
    		try {
    			beginCacheOp();
	
    			if(settings[0] != null || settings[1] != null) {
    				boolean passwordRecordFound = false;
    				boolean usernameRecordFound = false;
		    
    				RecordEnumeration records = cacheStore.enumerateRecords(null,null,false);
    				while(records.hasNextElement()) {
    					if(passwordRecordFound && usernameRecordFound) {
    						break;
    					}
    					int recordId = records.nextRecordId();
    					byte[] dbRecord = cacheStore.getRecord(recordId);
    					// decodeRecordFields reads type, timestamp, label and, for type 1 only,
    					// the value, so type 3 image records are not read as text.
    					Vector entry = decodeRecordFields(dbRecord);
    					byte recordType = ((Byte)entry.elementAt(0)).byteValue();
    					if(recordType == 1) {
    						String name = (String)entry.elementAt(2);
    						if(name.equals("userid")) {
    							byte[] enc = encodeRecord((byte)1, -1, "userid", username, null);
    							cacheStore.setRecord(recordId, enc, 0, enc.length);
    		    				usernameRecordFound = true;
    						} else if(name.equals("passwd")) {
    							byte[] enc = encodeRecord((byte)1, -1, "passwd", password, null);
    							cacheStore.setRecord(recordId, enc, 0, enc.length);
    		    				passwordRecordFound = true;
    						}
    					}
    				}
    				records.destroy();
    				records = null;
    			} else {
    				byte[] enc = encodeRecord((byte)1, -1, "userid", username, null);
    			    cacheStore.addRecord(enc, 0, enc.length);

    				enc = encodeRecord((byte)1, -1, "passwd", password, null);
    			    cacheStore.addRecord(enc, 0, enc.length);
    			}

    			if(settings == null) {
    			    throw new Exception("function could not initialize properly");
    			}

    			settings[0] = username;
    			settings[1] = password;
    		}
    		finally {
    			endCacheOp();
    		}
    	}
    }
    
    /**
     * Applies only when seqId is the next sequence, which is advanced first. It then appends
     * userid and passwd records and overwrites cache record 1, normally the blank header, with a
     * "num" record. loadSettings reads that record back into settings[7], and commitSequence
     * blanks it again.
     */
    public static void saveAccount(long seqId, String username, String password, String numToFetch) throws Exception {
        synchronized(storeLock) {
            if(((sequence + 1) % 1024) != seqId) {
                return;
            }

            advanceSequence(seqId);
        }

        synchronized(cacheLock) {
            try {
                beginCacheOp();
                
                byte[] encodedRecord = WirkleStore.encodeRecord((byte)1, -1, "userid", username, null);
                cacheStore.addRecord(encodedRecord, 0, encodedRecord.length);
                encodedRecord = WirkleStore.encodeRecord((byte)1, -1, "passwd", password, null);
                cacheStore.addRecord(encodedRecord, 0, encodedRecord.length);
                // Using setRecord on record 1 rather than addRecord keeps a single "num" record
                // however often accounts are saved.
                encodedRecord = WirkleStore.encodeRecord((byte)1, -1, "num", numToFetch, null);
                cacheStore.setRecord(1, encodedRecord, 0, encodedRecord.length);
                encodedRecord = null;

                if(settings == null) {
                    throw new Exception("function could not initialize properly");
                }

                settings[0] = username;
                settings[1] = password;
                settings[7] = numToFetch;
            }
            finally {
		        endCacheOp();
            }
        }
    }
    
    /**
     * Switching to another category rebuilds entriesById from that queue by decoding each channel
     * record, with placeholder rows built by makeSpecialEntry. The queue is then sorted by title.
     * Selecting the current category again returns without reloading.
     */
    public static void selectChannel(byte channel) throws Exception {
    	synchronized(storeLock) {
    		if(channel == currentChannel) {
    			return;
    		}

    		currentChannel = channel;
    		Vector mesList = messageQueues[channel];
    		entriesById = new Hashtable();

	    	try {
				beginOperation(true,false);

	    		for(int x = 0, size = mesList.size(); x < size; x++) {
	    			int recordId = WirkleStore.getRecordIndexAt(channel, x);
	    			Codec current;
	    			// A row with record id -1 has no channel record behind it; the placeholder at
	    			// position 0 is such a row.
	    			if(recordId == -1) {
	    				current = makeSpecialEntry(channel, x);
	    			}
	    			else {
	    				current = new Codec((byte) 0);
		
	    				byte[] dbRecord = channelStore.getRecord(recordId);
	    				current.decode(dbRecord);
	    				dbRecord = null;
	    			}
		    
	    			// recordId is set after decoding so the entry can be written back to the same
	    			// record, as clearUnread and updateUnread do.
	    			current.recordId = recordId;
				Long messageId = new Long(current.messageId);
	    			entriesById.put(messageId,current);
	    		}
	    	}
	    	finally {
			endOperation(true, false);
	    	}

	    	// Sort it
	    	sortQueue(channel);
    	}
    }

    public static void addAddressList(String addList) {
    	
    	if(addList == null || addList.length() == 0) {
	    return;
    	}
    	
    	int start = 0;
    	int length = addList.length();
    	int pos;
    	
    	while(start < length) {
    		pos = addList.indexOf(',', start);
    		String address;
    	
    		if(pos == -1) {
    			address = addList.substring(start);
    			start = length;
    		} 
    		else {
    			address = addList.substring(start, pos);
    			start = pos+1;
    		}

    		WirkleStore.addAddress(address);
    	}
    }

    /**
     * Adds the address to the book in memory and as a type 5 cache record, unless it is malformed
     * or already present. Exceptions are caught and dropped, so callers see no error.
     */
    public static void addAddress(String address) {
        int recordId = -1;

        try {
            synchronized(cacheLock) {
                int atIndex = address.lastIndexOf('@');
                int dotIndex = address.lastIndexOf('.');

                if(atIndex <= 0 || dotIndex < atIndex) {
                    return;
                }

                loadAddressBookRecords();

                if (addressBook==null) {
                    return;
                }

                int addressRecordIndex = addressBook.indexOf(address);

                if(addressRecordIndex != -1) {
                    return;
                }

                // The in-memory book is not re-sorted here; sortAddressBook runs only when
                // loadAddressBookRecords reads the store.
                addressBook.addElement(address);

                try {
			beginCacheOp();
			byte[] enc = encodeRecord((byte) 5, -1, "", address, null);
			recordId = cacheStore.addRecord(enc, 0, enc.length);
			enc = null;
                }
		finally {
			endCacheOp();
		}
	    }

	    // Only a newly stored address changes the flag, setting sendAddressBook false, which makes
	    // the next buildPostRequest attach the book.
	    if(recordId != -1 && sendAddressBook == true) {
	    	setAddressBookFlag((byte) 1);
            }
        }
        catch(Exception e) {

        }
    }

    /**
     * flag 1 clears sendAddressBook and any other value sets it; buildPostRequest appends the
     * address book only while it is false.
     */
    public static void setAddressBookFlag(byte flag) throws Exception {
    	
        synchronized(storeLock) {
        	
    	    try {
    	        if(flag == 1) {
    	            sendAddressBook = false;
    	        }
    	        else {
    	            sendAddressBook = true;
    	        }
    	    }
    	    finally {
	
    	    }
        }
    }

    /**
     * Loads the book from the cache store unless a non-empty copy is already in memory.
     */
    public static void ensureAddressBook() throws Exception {
        synchronized(cacheLock) {
            loadAddressBookRecords();
        }
    }
    
    /**
     * The next loadAddressBookRecords reads the book from the store again.
     */
    public static void clearAddressBook() {
        synchronized(cacheLock) {
            addressBook = null;
        }
    }
    
    public static long getSequence() {
        synchronized(storeLock) {
            return sequence;
        }
    }
    
    /**
     * When seqNum is the next sequence, stores value under name as a type 2 cache record. It
     * overwrites the record that recordIdsByName points to, or adds a new one and remembers its
     * id. The sequence is then advanced through advanceSequence, which checks seqNum again.
     */
    public static void saveNamedRecord(short seqNum, String name, String value) throws Exception {
    	synchronized(cacheLock) {
	        if(((sequence + 1) % 1024) == seqNum) {
		    try {
				beginCacheOp();
				byte[] enc = encodeRecord((byte)2, -1, name, value, null);
				Object recIndObj = recordIdsByName.get(name);

				if(recIndObj == null) {
					int recNum = cacheStore.addRecord(enc, 0, enc.length);
					recordIdsByName.put(name, new Integer(recNum));
				} else {
					int recNum = ((Integer)recIndObj).intValue();
					cacheStore.setRecord(recNum, enc, 0, enc.length);
				}

				enc = null;
				recIndObj = null;
		    }
		    finally {
				endCacheOp();
		    }
		}
    	}

    	// Runs after cacheLock is released, so the two locks are not held together here.
    	synchronized(storeLock) {
	    advanceSequence(seqNum);
    	}
    }

    /**
     * Returns the stored String for a type 2 record, or an InputStream for a type 4 record: the
     * bundled resource named by the value, loaded through the class of Viewer.instance. Returns
     * null when the name is unknown or the record has another type.
     */
    public static Object getNamedRecord(String pageName) throws Exception {
	synchronized(cacheLock) {

	    Object ret = null;
	    Integer recIndObj = (Integer)recordIdsByName.get(pageName);
	    if(recIndObj != null) {
		byte[] dbRecord = readRawRecord(recIndObj.intValue());
		Vector entry = decodeRecord(dbRecord);
		dbRecord = null;
		// Element 3 is the value written by encodeRecord; for type 4 it is a resource path such as
		// "/PostForm.xml".
		if(((Byte)entry.elementAt(0)).byteValue() == 4) {
		    String fileName = (String)entry.elementAt(3);
		    ret = Viewer.instance.getClass().getResourceAsStream(fileName);
		}
		else if(((Byte)entry.elementAt(0)).byteValue() == 2) {
		    ret = entry.elementAt(3);
		}
		entry = null;
	    }

	    return ret;
	}
    }
    
    public static long getMessageId(byte category, int mesIndex) {
    	synchronized(storeLock) {
    		return getEntryMessageId(category, mesIndex);
    	}
    }
    
    /**
     * Returns the channel record id at a queue position, not a message id.
     */
    public static int getRecordIndex(byte category, int mesIndex) {
        synchronized(storeLock) {
    		return getRecordIndexAt(category,mesIndex);
    	}
    }
    
    public static int getMessageSize(byte category, int mesIndex) {
    	return getEntrySize(category, mesIndex);
    }
    
    /**
     * The size includes the placeholder row at position 0, so a category with no entries reports
     * 1.
     */
    public static int getCount(byte channel) {
    	
	int ret = -1;
    	if(channel != -1) {
    		synchronized(storeLock) {
    			ret = messageQueues[channel].size();
    		}
    	}
    	
    	return ret;
    }
    
    /**
     * Decodes one channel record into a fresh Codec under storeLock.
     */
    public static Codec loadEntry(int recordId) throws Exception {
        Codec ret = null;
        synchronized(storeLock) {
            try {
                beginOperation(true,false);
                ret = readChannelEntry(recordId);
            }
            finally {
                endOperation(true,false);
            }
        }
        return ret;
    }
	
    /**
     * Decodes one message record; an unknown id surfaces as the RecordStore exception.
     */
    public static Codec loadMessage(int recordId) throws Exception {
        Codec ret = null;
        
        synchronized(storeLock) {
            try { 
                byte[] dbRecord = messageStore.getRecord(recordId);
                ret = new Codec((byte) 1);
                ret.decode(dbRecord);
                dbRecord = null;
            }
            finally {
            		
            	}
        	}
        return ret;
    }
    
    /**
     * Although it takes a message id, it returns the channel record id from that message's row, or
     * -1.
     */
    public static int findRecordIndex(byte category, long messageId) {
    	
    	int ret;
    	
        synchronized(storeLock) {
    		ret = indexOfMessageId(category, messageId);
    	}
		
    	return ret;
    } 

    /**
     * Returns the first message id in category 1 that is 0 or more, which skips the placeholder
     * (-4) and Sent Items (-2). Returns -1 when there is none.
     */
    public static long getFirstMessageId() {
    	
        synchronized(storeLock) {

		    Vector mesList = messageQueues[1];
    		long[] entry = null;
    		long id = -1;

    		for(int i = 0; i < mesList.size(); i++) {
        		entry = (long[])mesList.elementAt(i);

        		if(entry[1] >= 0) {
        		    id = entry[1];
        		    break;
        		}
        	}

		    entry = null;
		    mesList = null;

        	return id;
		}
    }
    
    public static Vector getList(byte channel) {
    	return messageQueues[channel];
    }
    
    public static Vector getAddressBook() {
        return addressBook;
    }
    
    public static Object getEntry(Object key) {
    	synchronized(storeLock) {
    		return entriesById.get(key);
    	}
    }
    
    public static Object peekEntry(Object key) {
    	return entriesById.get(key);
    }
    
    public static short getUnreadCount(int category) {
    	return unreadCounts[category];
    }
    
    /**
     * Builds the sync request. For categories 1, 2 and 4, it lists each positive message id that
     * has a stored timestamp, with one tag per category that has any. replyOnly adds a reminder
     * tag. serverTimes is cleared at the end, so each call reads timestamps from the store afresh
     * unless loadChannelState has just filled it.
     */
    public static String buildRequest(boolean replyOnly) throws Exception {
        StringBuffer packet = null;
        StringBuffer messageIdList;
        StringBuffer messageTimeList;
        Long serverTime;

        synchronized(storeLock) {

		    // Listing the entries stored on disk
		    // to build the request.
		    
            if(serverTimes == null) {
                // Rebuilt from every channel record, header included; the header's message id -1
                // never matches a positive row id.
                serverTimes = new Hashtable();
                beginOperation(true, false);
                RecordEnumeration records = channelStore.enumerateRecords(null, null, false);
                Codec temp = new Codec((byte) 0);
                byte[] dbRecord = null;
                while(records.hasNextElement()) {
                    int index = records.nextRecordId();
                    dbRecord = channelStore.getRecord(index);
                    temp.decode(dbRecord);
                    dbRecord = null;
                    serverTimes.put(String.valueOf(temp.messageId),new Long(temp.timestamp));
                }
                endOperation(true, false);
		    dbRecord = null;

                records.destroy();
                records = null;
                temp = null;
            }
            
            packet = new StringBuffer("<mirage_request>");
            for(int x = 0; x < 5; x++) {
		    
                // Categories 0 and 3 are never reported, so x effectively runs over 1, 2 and 4.
                if(x == 3 || x == 0) {
	                    continue;
	            }
		    
		        Vector mesList = messageQueues[x];
		        messageIdList = new StringBuffer("item=\"");
		        messageTimeList = new StringBuffer("time=\"");
		    
		        int mesListSize = mesList.size();
		        boolean dormant = true;

		        for(int y = 0; y < mesListSize; y++) {
		        	long mesId = getEntryMessageId((byte)x, y);
		            serverTime = (Long)serverTimes.get(String.valueOf(mesId));
			     
		            // Rows without a known timestamp, and rows with non-positive ids such as the
		            // placeholder and Sent Items, are left out.
		            if(serverTime != null && mesId > 0) {
		                dormant = false;
		                messageIdList.append(mesId + ",");
		                messageTimeList.append(serverTime.longValue() + ",");
		            }
		        }
		    
		        if(dormant == false) {
		            // Drops the trailing comma. For example, an inbox with ids 12 and 15 at times
		            // 300 and 410, with settings[4] at 5, gives <mesg_inbox_unread_count_req
		            // item="12,15" time="300,410" num="5"/>.
		            messageIdList.deleteCharAt(messageIdList.length() - 1);
		            messageTimeList.deleteCharAt(messageTimeList.length() - 1);
		            messageIdList.append("\"");
		            messageTimeList.append("\"");

		            packet.append(getUnreadTag((byte)x));
		            packet.append(" " + messageIdList + " " + messageTimeList);
                
		            // settings[4] must hold a Short, as loadSettings and setImageAndNumSettings
		            // store it.
		            short num = ((Short)settings[4]).shortValue();
                
		            packet.append(" num=\"" + num + "\"/>");
		        }

			mesList = null;
			messageIdList = null;
			messageTimeList = null;
	    	}
	    
	    	if(replyOnly) {
                packet.append("<reminder_req/>");
	    	}
            
            serverTimes.clear();
            serverTimes = null;

            packet.append("</mirage_request>");
	    }

    	 return packet.toString();
    }
    
    /**
     * times maps "messageId:category" to a new count. Each matching row takes that count, and the
     * category total moves by the difference: a row at 3 given "7" raises the total by 4. Values
     * must parse as long.
     */
    public static void applyServerTimes(Hashtable times) {
    	
        synchronized(storeLock) {
		    String time;
		    long[] entry;
		    Vector mesList;
		    long previousCount;
		    long newCount;

		    for(int x = 0; x < 5; x++) {
			    mesList = messageQueues[x];

	    		for(int y = 0, size = mesList.size(); y < size; y++) {
	    			entry = (long[])mesList.elementAt(y);
	    			time = (String)times.get(entry[1] + ":" + x);

	    			if(time != null) {
	    				previousCount = entry[2];
	    				newCount = Long.parseLong(time);
	    				entry[2] = newCount;
	    		    // Cast to short, so totals past 32767 wrap.
	    		    unreadCounts[x] = (short)(unreadCounts[x] - previousCount + newCount);
	    			}
	    		    entry = null;
	    		}
	    		
	    		mesList = null;
		    }
		}
    }

    /**
     * Trims the message list for row parentIndex to settings[4] entries and displays it. With
     * msgBuilt, the list is the entry's stored message record ids, newest first. Otherwise it is
     * the list on screen, with messages appended to it. Returns 1 after displaying, 0 for an empty
     * list, and -1 after logging any exception.
     */
    public static byte syncMessages(int parentIndex, byte category, Vector messages, boolean msgBuilt, boolean previous, int topIndex) {
        synchronized(storeLock) {
		    try {
				Vector mesIndexes;
				int parentRecordIndex = -1;
				int newTopIndex = 0;
				int topItemIndex = 0;
				Vector messageIndexes;

	    		// settings[4] is the page length: the number of messages kept and shown.
	    		short num = ((Short)settings[4]).shortValue();
		    
	    		if(msgBuilt) {
	    			parentRecordIndex = getRecordIndexAt(currentChannel, parentIndex);

	    			mesIndexes = listRecordIds(parentRecordIndex);
	    			// Each pass deletes and removes the element at position num, so every element
	    			// from num on goes: with 8 ids and num 5 the loop runs three times and leaves
	    			// ids 0 to 4. Record deletion failures are ignored, but the element is still
	    			// dropped from the list.
	    			for(int y = num, size = mesIndexes.size(); y < size; y++) {
	    			    try {
	    			    	deleteMessageRecord(((Integer)mesIndexes.elementAt(num)).intValue());
	    			    }
	    			    catch(Exception e) {

	    			    }
	    			    mesIndexes.removeElementAt(num);
	    			}
	    			
	    			messageIndexes = mesIndexes;
	    			newTopIndex = 1;
	    			topItemIndex = 0;
	    		}
	    		else {
	    			// The on-screen list is trimmed and then extended in place, so MessageScreen's
	    			// own Vector changes.
	    			messageIndexes = MessageScreen.getInstance().getItems();

	    			for(int y = num, size = messageIndexes.size(); y < size; y++) {
	    			    try {
	    			    	deleteMessageRecord(((Integer)messageIndexes.elementAt(num)).intValue());
	    				    }
	    				    catch(Exception e) {
	
	    				    }
	    				    messageIndexes.removeElementAt(num);
	    			}

	    			// If we are fetching previous items then
	    			// calculate the topIndex and number of messages to go back
	    			if(previous) {
	    				// For previous items, the top index grows by num and the messageCount
	    				// passed on is 1. Otherwise the top index shrinks by num and messageCount
	    				// is the number of new messages.
	    				topItemIndex = topIndex+num;
	    				newTopIndex = 1;
	    			}
	    			else {
	    				topItemIndex = topIndex - num;
	    				newTopIndex = messages.size();
	    			}

	    			for(int x = 0, size2 = messages.size(); x < size2; x++) {
	    				messageIndexes.addElement(messages.elementAt(x));
	    			}
	    		}
		    
			   	// displayMessages receives newTopIndex as its messageCount and uses topItemIndex
			   	// to pick the last item to show.
			   	if(messageIndexes.size() > 0) {
			   		WirkleStore.displayMessages(messageIndexes, topItemIndex, newTopIndex, parentIndex, "_dbmessage", MessageScreen.friendlyName, category);
			   		return 1;
			   	}
		    
		    }
		    catch(Exception e) {
		    	Viewer.instance.logError("GC:buildMessCacheAndSetParam", e);
		    	return -1;
		    }

		    return 0;
		}
    }

    /**
     * Wraps displayMessages in storeLock.
     */
    public static void refreshMessages(Vector messages, int topItemIndex, int numToFetch, int parentIndex, String command, String friendlyName, byte category) throws Exception {
        synchronized(storeLock) {
		    try {
			    displayMessages(messages, topItemIndex, numToFetch, parentIndex, command, friendlyName, category);
		    }
		    finally {
    		
            	}
        	}
    }

    /**
     * Stores an outgoing message under the Sent Items entry and returns its message record id. The
     * message id is the negative current time in milliseconds, so it is negative, unlike the
     * positive ids that buildRequest reports. Flags 2 and the send time are set, and a blank
     * recipient is stored as null.
     */
    public static int addOutgoingMessage(String desc, String messageTo) throws Exception {
        Codec mess = new Codec((byte) 1);
        int recordId;
    
        synchronized(storeLock) {
            try {
                mess = new Codec((byte) 1);
				    mess.messageId = -System.currentTimeMillis();
            // Channel record id of the Sent Items row (message id -2) in category 1, which links
            // the message to that entry just as storeMessages links its records.
            mess.recordId = indexOfMessageId((byte)1, -2);
            mess.title = desc;
            mess.flags = 2;
            mess.timestamp = System.currentTimeMillis();
            if(messageTo != null && messageTo.trim().length() > 0) {
                mess.name = messageTo;
            }
	    else {
                mess.name = null;
            }
	    
            byte[] enc = mess.encode();
            recordId = messageStore.addRecord(enc, 0, enc.length);
            }
            finally {
		        endOperation(false,true);
		        beginOperation(false,true);
		    }
        }
        
		mess = null;      

        return recordId;
    }
    
    /**
     * Increments the post id counter in message header record 1 and wraps the edited form XML as a
     * post with that id. Text before "<to>" is dropped. The meta close tag and the opening tag
     * after it become "<content>", and name attributes are stripped from the header part. The
     * content and page close tags are removed. "<to>a</to></waml_meta><waml_content
     * name="m">hi</waml_content></waml_page>" becomes "<to>a</to><content>hi</content>".
     */
    public static String buildPostRequest(String packet) throws Exception {
		StringBuffer request;
		String mirageRequest = null;
		long messageId = -1;

        Codec current = new Codec((byte) 1);
		synchronized(storeLock) {
			try {
			    // The header timestamp counts posts from 0, as written by writeMessageHeader, so
			    // the first post gets id 1.
			    current.decode(messageStore.getRecord(1));

			    messageId = current.timestamp + 1;
			    current.timestamp = messageId;

				byte[] enc = current.encode();

			    messageStore.setRecord(1, enc, 0, enc.length);
			    enc = null;
			}
			finally {
				endOperation(false,true);
				beginOperation(false,true);
			}
		}

		request = new StringBuffer(packet);

		// Removing Meta data
		int tagIndex = request.toString().indexOf("<to>",0);
		request.delete(0,tagIndex);

		tagIndex = request.toString().indexOf("</waml_meta>",0);
		// "waml_meta".length() + 3 is 12, the length of "</waml_meta>".
		request.delete(tagIndex,tagIndex+"waml_meta".length()+3);

		int insertAt = tagIndex;
		// Deletes from where the meta close tag was through the next '>', which removes the
		// opening tag that followed it, and puts "<content>" in its place.
		tagIndex = request.toString().indexOf(">", insertAt);
		request.delete(insertAt,tagIndex+1);
		request.insert(insertAt,"<content>");

		// Only the part before insertAt, the header fields, passes through stripNameAttributes;
		// the body keeps its name attributes.
		StringBuffer removeName = new StringBuffer(request.toString().substring(0,insertAt));
		removeName = stripNameAttributes(removeName);
		
		request.delete(0,insertAt);
		request.insert(0,removeName.toString());
		removeName = null;

		// Removing xml tags
		int contentTagEnd = request.toString().indexOf("<content>")+"<content>".length();
		// Both close tags are searched from after "<content>", so matching text in the header is
		// not hit.
		int endTag = request.toString().indexOf("</waml_content>", contentTagEnd);
		request.delete(endTag,endTag+("waml_content".length()+3));

		endTag = request.toString().indexOf("</waml_page>", contentTagEnd);
		request.delete(endTag,endTag+("waml_page".length()+3));

		request.append("</content>");

		// Appending address book if applicable.
		StringBuffer addressBook = new StringBuffer();
		synchronized(cacheLock) {
		    if (sendAddressBook == false) {
		        loadAddressBookRecords();

		        addressBook.append("<address_book>");
		        for(int i=0;i<WirkleStore.addressBook.size();i++) {
		            addressBook.append((String)WirkleStore.addressBook.elementAt(i));
		            if(i != WirkleStore.addressBook.size() -1) {
			            addressBook.append(",");
		            }
		        }
		        addressBook.append("</address_book>");
		    }
		}
	
		if (addressBook!=null) {
            mirageRequest = "<mirage_request>"+"<post postid=\""+messageId+"\">"+request.toString()+
		    "</post>"+ addressBook +"</mirage_request>";
		}
		else {	
	    	mirageRequest="<mirage_request>"+"<post postid=\""+messageId+"\">"+request.toString()+
			"</post>"+"</mirage_request>";
		}
	
		current = null;
		request = null;
		addressBook = null;

		return mirageRequest;
    }

    public static void cancelSearch() {
    	searchState = -1;
    }
    
    /**
     * Resets searchState first, so a cancel from an earlier search does not stop this one.
     */
    public static int findFirstWithLetter(byte category, char letter) {
    	synchronized(storeLock) {
    		searchState = 0;
    		return searchByLetter(category, letter);
    	}
    }
    
    /**
     * Slot meanings are those filled by loadSettings; no lock is taken.
     */
    public static Object getSetting(byte index) {
	return settings[index];
    }

    /* ----- RecordFilter: keeps records whose record id field equals filterRecord ----- */
	
    public boolean matches (byte[] byRecord) {
		
		boolean result = true;
		
		byte[] temp = new byte[4];
	    // The four bytes at offset 8 are read as a big-endian int by decodeInt; a decode failure
	    // drops the record.
	    System.arraycopy(byRecord,8,temp,0,4);
	    
	    try {
	        int recordId = WirkleStore.decodeInt(temp);
	        if(recordId != filterRecord) {
	            result = false;
	        }
	    }
	    catch(IOException e) {
			
	    	result = false;
		}

	    return result;
    }

    /* ----- RecordComparator ----- */
	
    public int compare(byte[] record1,byte[] record2) {
	
	// Mode 0 decodes both records as cache records and orders them by the Long timestamp field,
	// ascending. A -1 timestamp sorts first, and two -1 values give PRECEDES rather than
	// EQUIVALENT. A record that cannot be decoded is placed first.
	if(compareMode == 0) {
	    Vector rec1;
	    Vector rec2;

	    try {
    		rec1 = decodeRecord(record1);
    	}
	    catch(IOException e) {
			Viewer.instance.logError("DBC:compare", e);
			return RecordComparator.PRECEDES;
		}

	    try {
    		rec2 = decodeRecord(record2);
    	}
	    catch(IOException e) {
			Viewer.instance.logError("DBC:compare", e);
			return RecordComparator.FOLLOWS;
		}

	    long id1 = ((Long)rec1.elementAt(1)).longValue();
	    long id2 = ((Long)rec2.elementAt(1)).longValue();
	    rec1 = null; rec2 = null;

	    if(id1 == -1 || id2 == -1) {
		if(id1 > id2) {
		    return RecordComparator.FOLLOWS;
		} else {
		    return RecordComparator.PRECEDES;
		}
	    }

	    if(id1 < id2) {
		    return RecordComparator.PRECEDES;
	    } else if(id1 > id2) {
		    return RecordComparator.FOLLOWS;
	    } else {
		    return RecordComparator.EQUIVALENT;
	    }
	}

	if(compareMode == 1) {
	    // Mode 1 reads the longs at bytes 12 to 19 and orders newest first: a larger value gives
	    // PRECEDES. If the first value cannot be read it counts as -1; if the second cannot be
	    // read, the result is FOLLOWS.
	    byte[] tempStamp1 = new byte[8];
	    byte[] tempStamp2 = new byte[8];
	    System.arraycopy(record1, 12, tempStamp1, 0, 8);
	    System.arraycopy(record2, 12, tempStamp2, 0, 8);
	    
	    long timestamp1 = -1;
	    long timestamp2 = -1;
	    
	    try {
	        timestamp1 = WirkleStore.decodeLong(tempStamp1);
	    }
	    catch(IOException e) {

	    }
	    
	    try {
	        timestamp2 = WirkleStore.decodeLong(tempStamp2);
	    }
	    catch(IOException e) {
	    	return RecordComparator.FOLLOWS;
	    }
	    
	    if(timestamp1 > timestamp2) {
	        return RecordComparator.PRECEDES;
	    }
	    else if(timestamp1 < timestamp2) {
	         return RecordComparator.FOLLOWS;
	    }

	    return RecordComparator.EQUIVALENT;
	}
		
	// Any other mode treats all records as equal.
	return RecordComparator.EQUIVALENT;
    }

    /**
     * Looks up link in the image cache. On a hit, the image moves to the front, so the least
     * recently used images sit at the end. Returns null on a miss.
     */
    public static Image getCachedImage(String link) {

	if(WirkleStore.cachedImages == null || WirkleStore.cachedImageKeys == null) {
	    WirkleStore.cachedImages = new Vector();
	    WirkleStore.cachedImageKeys = new Vector();
	}

	int numOfImages = WirkleStore.cachedImageKeys.size();
	String currentKey = null;
	Image imageFound = null;
	Image actualImage = null;

	for(int i = 0; i < numOfImages; i++) {
	    currentKey = (String)WirkleStore.cachedImageKeys.elementAt(i);

	    if(currentKey.equals(link)) {
		imageFound = (Image)WirkleStore.cachedImages.elementAt(i);

		WirkleStore.cachedImageKeys.removeElementAt(i);
		WirkleStore.cachedImages.removeElementAt(i);

		WirkleStore.cachedImageKeys.insertElementAt(currentKey,0);
		WirkleStore.cachedImages.insertElementAt(imageFound,0);

		actualImage = imageFound;
		break;
	    }
	}

	return actualImage;
    }

    /**
     * Stores image under link at the front, replacing an existing entry with the same link. A new
     * link evicts the last entry once 11 are held, so the cache stays at 11 images.
     */
    public static void cacheImage(String link, Image image) {
	if(WirkleStore.cachedImages == null || WirkleStore.cachedImageKeys == null) {
	    WirkleStore.cachedImages = new Vector();
	    WirkleStore.cachedImageKeys = new Vector();
	}

	int numOfImages = WirkleStore.cachedImageKeys.size();
	String currentKey = null;
	boolean imageFound = false;

	int i = 0;
	for(; i < numOfImages; i++) {
	    currentKey = (String)WirkleStore.cachedImageKeys.elementAt(i);

	    if(currentKey.equals(link)) {
		imageFound = true;

		WirkleStore.cachedImageKeys.removeElementAt(i);
		WirkleStore.cachedImages.removeElementAt(i);

		WirkleStore.cachedImageKeys.insertElementAt(currentKey,0);
		WirkleStore.cachedImages.insertElementAt(image,0);
		break;
	    }
	}
	    
	if(imageFound == false) {
	    // After a miss, i equals the cache size, so i - 1 is the oldest entry: with 11 held, one
	    // is removed and the new image makes 11 again.
	    if(i > 10) {
		WirkleStore.cachedImageKeys.removeElementAt(i-1);
		WirkleStore.cachedImages.removeElementAt(i-1);
	    }

	    WirkleStore.cachedImageKeys.insertElementAt(link,0);
	    WirkleStore.cachedImages.insertElementAt(image,0);
	}
    }

    public static void clearImageCache() {
	WirkleStore.cachedImageKeys = null;
	WirkleStore.cachedImages = null;
    }
    
    /**
     * Maps a type code to an icon slot filled by loadIcons. Code 1 gives 2 without an attachment,
     * 17 with one on Sent Items (-2), and 15 otherwise. Codes 2, 3, 4 and 0 give 3, 4, 5 and 6,
     * and anything else gives -1.
     */
    public static byte mapMessageType(int relMessageType, long messageId, boolean attachment) {
    	
    	if(relMessageType == 1) {
			if(!attachment) {
                return 2;
            }
            else if (messageId == -2) {
                return 17;
            }
            else {
			    return 15;
            }
    	}
    	else if(relMessageType == 2) {
    		return 3;
    	}
    	else if(relMessageType == 3) {
    		return 4;
    	}
    	else if(relMessageType == 4) {
    		return 5;
    	}
    	else if(relMessageType == 0) {
    		return 6;
    	}

    	return -1;
    }
    
    /**
     * Loads "/<index>.png" once and caches it in icons. A missing resource returns null and leaves
     * the slot empty, so a later call tries again.
     */
    public static Image loadIcon(byte index) {
        try {
	    if(icons[index] == null) {
		    icons[index] = Image.createImage("/" + index + ".png");
	    }
	    return icons[index];
        }
        catch(IOException e) {
            return null;
        }
    }
    
    /**
     * Slots 27 and 28 are menu-sized copies of icons 0 and 1. The strip is icon 24, or 25 when
     * width is 100. Slots 2 to 6, 15 and 17 are cut from strip frames 1 to 6 and 8, and the strip
     * slot is cleared afterwards.
     */
    public static void loadIcons(int width, int height, int xIconScale, int yIconScale, int xMenuScale, int yMenuScale) {

	Image icon = WirkleStore.loadIcon((byte)0);
	icons[0] = WirkleStore.scaleImage(icon, width, height, -1);
	icons[27] = WirkleStore.scaleImage(icon, xMenuScale, yMenuScale, -1);

	Image selectedIcon = WirkleStore.loadIcon((byte)1);
	icons[1] = WirkleStore.scaleImage(selectedIcon, width, height, -1);
	icons[28] = WirkleStore.scaleImage(selectedIcon, xMenuScale, yMenuScale, -1);
	selectedIcon = null;

	int strip;
	if (width != 100) {
	            strip = 24;
	} else {
	            strip = 25;
	}
	
	// -1 for both sizes is not 100, so scaleImage does not return the strip itself and instead
	// cuts out the frame.
	int scaledXSize = -1;
	int scaledYSize = -1;

	// Cut the single icons out of the icon strip
	icon = WirkleStore.loadIcon((byte)strip);
	icons[2] = WirkleStore.scaleImage(icon,scaledXSize, scaledYSize, 1);
	icons[3] = WirkleStore.scaleImage(icon,scaledXSize, scaledYSize, 2);
	icons[4] = WirkleStore.scaleImage(icon,scaledXSize, scaledYSize, 3);
	icons[5] = WirkleStore.scaleImage(icon,scaledXSize, scaledYSize, 4);
	icons[6] = WirkleStore.scaleImage(icon,scaledXSize, scaledYSize, 5);
	icons[15] = WirkleStore.scaleImage(icon,scaledXSize, scaledYSize, 6);
	icons[17] = WirkleStore.scaleImage(icon,scaledXSize, scaledYSize, 8);
	icons[strip] = null;
	icon = null;

	int minHeight;
	// The larger of the two scales becomes the target height in pixels.
	if(xIconScale > yIconScale) {
	    minHeight = xIconScale;
	}
	else {
	    minHeight = yIconScale;
	}

	icon = WirkleStore.loadIcon((byte)18);
	// Passing the percent as scaleX with 100 as scaleY keeps the width and sets the height, as
	// scaleImage swaps them. Height 20 with target 30 gives 150 and a 30-pixel icon. Integer
	// division rounds down, so height 7 with target 10 gives 142 and 9 pixels.
	int scaleFactor = ((minHeight*100)/icon.getHeight());
	icons[18] = WirkleStore.scaleImage(icon,scaleFactor, 100, -1);
    }
	
	/**
	 * Rescales header icon 18 to the larger of width and height in pixels, using the same percent
	 * trick as loadIcons. The icon comes from its slot, which may already hold a scaled copy from
	 * an earlier call.
	 */
	public static void scaleHeaderIcon(int width, int height) {
        synchronized(cacheLock) {
            Image headerLogo = loadIcon((byte)18);
            int minHeight, scaleFactor;
            
            if(width > height) {
                minHeight = width;
            }
            else {
                minHeight = height;
            }
            
            scaleFactor = ((minHeight*100)/headerLogo.getHeight());
            
            icons[18] = scaleImage(headerLogo,scaleFactor,100,-1);
            headerLogo = null;
        }
    }

    public static void doNothing() {

    }

    /**
     * Frees the two navigation icons; loadNavIcons loads them again on demand.
     */
    public static void clearIcons() {
    	synchronized(cacheLock) {
            icons[10] = null;
            icons[11] = null;
    	}
    }

    /**
     * Loads icons 10 and 11 only if missing. Load failures are swallowed and leave the slot null.
     */
    public static void loadNavIcons() {

        try {
            if(icons[10] == null) {
                icons[10] = Image.createImage("/10.png");
            }
            if(icons[11] == null) {
                icons[11] = Image.createImage("/11.png");
            }
        }
        catch(Exception e) {

        }
    }

    /**
     * Returns an error text when num is outside 1 to 10. Otherwise it saves the image switch and
     * message count to the cache store and memory, and returns null. Only the exact text "true"
     * turns images on.
     */
    public static String setMessageOptions(String getImages, String num) throws Exception {
	boolean image = false;
	short maxMessages = 10;
    short minMessages = 1;

	if(getImages.equals("true")) {
	    image = true;
	}

	// A non-numeric num throws NumberFormatException before the range check.
	short numOfMessages = Short.parseShort(num);

	if(numOfMessages < minMessages || numOfMessages > maxMessages) {
	    return Viewer.fetchCountMessage + " between " + minMessages + " and " + maxMessages + ".";
	} else {
	    synchronized(cacheLock) {
		try {
		    beginCacheOp();
		    setImageAndNumSettings(image, numOfMessages);
		}
		finally {
		    endCacheOp();
		}
	    }
	}
	
	return null;
    }

    /**
     * When seqNum is the next sequence, stores mess as a new message record and raises the unread
     * and count of channel record viewId by one. It moves that record's timestamp forward if mess
     * is newer, then advances and persists the sequence.
     */
    public static void commitEntry(long seqNum, Codec mess, int viewId) throws Exception {
        synchronized(storeLock) {
        	if(((sequence + 1) % 1024) == seqNum) {
		    	try {
            		byte[] enc = mess.encode();
            		messageStore.addRecord(enc, 0, enc.length);
				    enc = null;
		    	}
		    	finally {
					endOperation(false,true);
					beginOperation(false,true);
		    	}

	            try {
                    beginOperation(true, false);

			    	byte[] enc = channelStore.getRecord(viewId);
			    	Codec channelEntry = new Codec((byte) 0);
			    	channelEntry.decode(enc);
			    	channelEntry.unread += 1;
			    	channelEntry.count += 1;

                    if(channelEntry.timestamp < mess.timestamp) {
            		channelEntry.timestamp = mess.timestamp;
                    }

			    	enc = null;

			    	enc = channelEntry.encode();
			    	channelStore.setRecord(viewId, enc, 0, enc.length);
                    sequence = (sequence + 1) % 1024;
                    Codec current = new Codec((byte) 0);
                    current.decode(channelStore.getRecord(1));
                    current.timestamp = sequence;
                    enc = current.encode();
                    channelStore.setRecord(1, enc, 0, enc.length);
				}
				finally {
		    		endOperation(true, false);
				}

		        // The category 1 total is raised whatever category viewId belongs to; entriesById
		        // and the queue row are not updated.
		        unreadCounts[1] += 1;
         	}
        }
    }
    
    /* ----- Private methods ----- */
    
    private static void loadAll() throws Exception {

    	// initQueues must run first, since loadChannelState appends rows to the queues and adds to
    	// unreadCounts. insertSentinels then puts a placeholder at position 0 of each filled
    	// queue.
    	initQueues();
		loadChannelState();
		insertSentinels();
    }

    /**
     * Replaces settings and the name map with empty ones before reading, so values from a previous
     * store do not survive.
     */
    private static void initSettings() throws Exception {

		settings = new Object[10];
		recordIdsByName = new Hashtable();
	
    	loadSettings();
    }
    
    /**
     * Resets all five queues, totals and sort positions. sortedUpTo starts at 0, so sortQueue
     * leaves the placeholder at position 0 alone.
     */
    private static void initQueues() {

	//Creating the vectors and the unread count arrays

	messageQueues = new Vector[5];
	unreadCounts = new short[5];
	sortedUpTo = new int[5];
	
	for(int x = 0; x < 5; x++) {
	    // Initial capacity 10, growing by 3.
	    messageQueues[x] = new Vector(10,3);
	}
    }

    /**
     * Writes the channel header into record 1: message id -1, timestamp 0 as the starting
     * sequence, flags 0 so sendAddressBook loads as true, and sync 3. It then appends the Sent
     * Items entry, with message id -2, in category 1.
     */
    private static void writeStoreHeaders(RecordStore db) throws IOException, Exception {
		byte[] byRec;
		int recId;

	    Codec channel = new Codec((byte) 0);

        channel.messageId = -1;
        channel.timestamp = 0;
        channel.title = "lastSyncTrans";
        channel.flags = 0;
		channel.sync = 3;

        byRec = channel.encode();

        recId = db.addRecord(byRec,0,byRec.length);

    	// Record ids in a new RecordStore start at 1. If another id comes back, that record is
    	// deleted and record 1 is overwritten, so readers find the header at record 1.
    	if(recId != 1) {
            db.deleteRecord(recId);
            db.setRecord(1, byRec, 0, byRec.length);
        }

        channel = new Codec((byte) 0);

        // hardcoded initial Sent Items entry
        channel.category = 1;
        channel.messageId = -2;
        channel.title = "Sent Items";
        channel.sync = 0;

        byRec = channel.encode();
        recId = db.addRecord(byRec, 0, byRec.length);

        byRec = null;
		channel = null;
    }

    /**
     * Writes the message header into record 1. Its timestamp 0 is the post id counter used by
     * buildPostRequest, and its recordId field is the page size that storeMessages later sets.
     */
    private static void writeMessageHeader(RecordStore db) throws IOException, Exception { 
		Codec currentEntry = new Codec((byte) 1);
		currentEntry.messageId = -1;
		currentEntry.title = "postid";
			
		long timestamp = 0;
	
		currentEntry.timestamp = timestamp;
		currentEntry.recordId = 0;
			
		//Writing the header record as record 1 of the message database
		byte[] encMes = currentEntry.encode();
	            
		int recId = db.addRecord(encMes, 0, encMes.length);
			
		if (recId!=1) {
                db.deleteRecord(recId);
                db.setRecord(1, encMes, 0, encMes.length);
            }
	
			
		currentEntry=null;
		encMes=null;
    }
	
    /**
     * Writes a blank type -1 header into record 1 and type 1 settings: 5 elements, 5 messages,
     * images on and the device id. It also adds four type 4 records that map page names to bundled
     * XML resources for getNamedRecord.
     */
    private static void writeDefaultSettings(RecordStore db, long deviceId) throws Exception, IOException {
		
	/**
         * Writes the header record to the cache store
	 * and all the default settings that are kept
	 * in persistent memory.
	 */

    	int recordId = 0;

	byte[] encodedRecord = WirkleStore.encodeRecord((byte)-1, -1, "", "", null);
	recordId = db.addRecord(encodedRecord, 0, encodedRecord.length);
	
    if(recordId != 1) {
    	db.deleteRecord(recordId);
    	db.setRecord(1, encodedRecord, 0, encodedRecord.length);
    }
	
	encodedRecord = WirkleStore.encodeRecord((byte)1, -1, "numOfElements", String.valueOf(5),null);	
	recordId = db.addRecord(encodedRecord, 0, encodedRecord.length);

	encodedRecord = WirkleStore.encodeRecord((byte)1, -1, "numOfMessage", String.valueOf(5),null);
	recordId = db.addRecord(encodedRecord, 0, encodedRecord.length);
	    
	encodedRecord = WirkleStore.encodeRecord((byte)1, -1, "imageOnOffSwitch", String.valueOf(true), null);
    recordId = db.addRecord(encodedRecord, 0, encodedRecord.length);
	
	// Write the deviceId.
    if(deviceId == -1) {
		// A deviceId of -1 is replaced by a random long.
		deviceId = (new Random()).nextLong();
    }
	encodedRecord = WirkleStore.encodeRecord((byte)1, -1, "deviceid", String.valueOf(deviceId), null);
    recordId = db.addRecord(encodedRecord, 0, encodedRecord.length);
	
	// Create the File records.
    encodedRecord = WirkleStore.encodeRecord((byte)4, -1, "./ReqResServlet?op=get_login_form", "/login_form.xml", null);
    recordId = db.addRecord(encodedRecord, 0, encodedRecord.length);
	
	encodedRecord = WirkleStore.encodeRecord((byte)4, -1, "_post", "/PostForm.xml", null);
    recordId = db.addRecord(encodedRecord, 0, encodedRecord.length);

	encodedRecord = WirkleStore.encodeRecord((byte)4, -1, "_post2", "/PostForm2.xml", null);
    recordId = db.addRecord(encodedRecord, 0, encodedRecord.length);
	
	encodedRecord = WirkleStore.encodeRecord((byte)4, -1, "_changesetting", "/change_setting.xml", null);
    recordId = db.addRecord(encodedRecord, 0, encodedRecord.length);
    
    encodedRecord = null;
    }
    
    /**
     * Reads every type 5 record into a fresh Vector and sorts it. A non-empty book in memory is
     * reused, but an empty one is read from the store again on each call.
     */
    private static void loadAddressBookRecords() throws Exception {

	    // Check if we have the address book keys cached
	    // if not read from database
	    if(addressBook != null && addressBook.size() > 0) {
	        		return;
	    }
	    
	    String currentAddress = null;
	    Vector entry = null;
	    addressBook = new Vector(5,2);
	
	    try {
            beginCacheOp();

            RecordEnumeration records = cacheStore.enumerateRecords(null, null, false);
            byte[] byRecord = null;
	    
            while(records.hasNextElement()) {
                byRecord = records.nextRecord();

                // Byte 0 is the type that encodeRecord writes first, so other records are skipped
                // without decoding.
                if(byRecord[0] == 5) {
                    entry = WirkleStore.decodeRecord(byRecord);
                    currentAddress = (String)entry.elementAt(3);
                    addressBook.addElement(currentAddress);
                    entry = null;
                }
            }
            byRecord = null;
            currentAddress = null;
            entry = null;
        }
	    finally {
		    endCacheOp();
        }

        sortAddressBook();
    }
    
    /**
     * Decodes message record viewId with a type 1 Codec. It takes no lock; its callers already
     * hold storeLock.
     */
    private static Codec readMessageRecord(int viewId) throws Exception, IOException {
    	Codec ret = null;
	byte[] dbRecord = null;
    	dbRecord = messageStore.getRecord(viewId);
    	ret = new Codec((byte) 1);
    	ret.decode(dbRecord);
    	dbRecord = null;
    	return ret;
    }
    
    private static void deleteMessageRecord(int recordId) throws Exception {
	
	try {
	    // Record 1 is the message header, so ids up to 1 are ignored rather than deleted.
	    if(recordId <= 1) {
			return;
	    }
	    
	    messageStore.deleteRecord(recordId);
	    
	}
	finally {
	    endOperation(false,true);
	    beginOperation(false,true);
	}
    }
    
    /**
     * Returns the ids of message records whose record id field equals messageRecordId, newest
     * first through the comparator's mode 1, with the header excluded. filterRecord is reset to -1
     * afterwards.
     */
    private static Vector listRecordIds(int messageRecordId) throws Exception {
	
	Vector mesIndexes = new Vector();
	
	// Both statics must be set before enumerateRecords, since the new instances read them instead
	// of fields.
	filterRecord = messageRecordId;
	compareMode = 1;
	WirkleStore comp = new WirkleStore();
	WirkleStore filter = new WirkleStore();
	
	RecordEnumeration records = messageStore.enumerateRecords(comp, filter, false);
	comp = null;
	filter = null;
	
	while(records.hasNextElement()) {
	    int recordId = records.nextRecordId();
	    
	    if(recordId != 1) {
		mesIndexes.addElement(new Integer(recordId));
	    }
	}
	
	records.destroy();
	records = null;
	
	filterRecord = -1;

	return mesIndexes;
    }
	
    /**
     * Shows one page of messages. The record at the last item index is read, parsed by WamlParser
     * and displayed on MessageScreen. Unreadable or unparsable records are replaced by a built-in
     * error page. When that record belongs to another entry, only a notice is shown. A record with
     * flags 1 clears the entry's unread value.
     */
    private static void displayMessages(Vector messageIds, int topItemIndex, int messageCount, int parentIndex, String command, String friendlyName, byte category) throws IOException, Exception {
	
        Codec message = null;
        ThreadManager imageThread = ThreadManager.getInstance();
        
        imageThread.clearImageQueue();

        int messageIndexToCheck, lastItemIndex;
	short num;	
        
        num = ((Short)settings[4]).shortValue();
	
		// With a top item past 0, the last index is num + messageCount - 1; otherwise it is
		// messageCount - 1. num 5, messageCount 3 and topItemIndex 2 give 7, while topItemIndex 0
		// gives 2.
		if(topItemIndex > 0) {
	    	lastItemIndex = num + messageCount - 1;
		}
		else {
	    	lastItemIndex = messageCount - 1;
		}
        
        if(messageIds != null && messageIds.elementAt(lastItemIndex) != null) {
            int messageDbId = ((Integer)messageIds.elementAt(lastItemIndex)).intValue();
	    //get the last record in the vector to be displayed...

            try {
                message = readMessageRecord(messageDbId);
            }
            catch(IOException ioe) {
                Viewer.instance.logError("DBC:setMessParam", ioe);
                message = WirkleStore.makeErrorEntry(getRecordIndexAt(category, parentIndex));
		//if the record can't be read, show an error message instead
            }
	    
            messageIndexToCheck = getRecordIndexAt(category, parentIndex);

            // A message's recordId is its owning channel record. Error pages are given the
            // parent's id, so they pass this check.
            if(messageIndexToCheck != message.recordId) {
	        	MessageScreen.getInstance().showNotice();
                return;
            }

            WamlParser parser = null;

            try {
		parser = new WamlParser();
		parser.preserveSpace = false;
		parser.parseReader(Codec.toReader(message.title));
            }
            catch(Throwable e) {
                // fall back to the error page if the message can't be parsed
                message = WirkleStore.makeErrorEntry(getRecordIndexAt(category, parentIndex));
                parser = new WamlParser();
                parser.parseReader(Codec.toReader(message.title));
            }
            
            // Only in category 1 is the message name, when present, shown as a status line above
            // the content.
            if(WirkleStore.currentChannel == 1 && parser.content != null && message.name != null && message.name.length() > 0) {
                    parser.content.insert(0,"<BR/><B><font color=\"#87197D\">Status:" + message.name + "</font></B>");
            }
            //display the message record

            MessageScreen.getInstance().showPage(parser, messageIds, topItemIndex, messageCount, command, friendlyName);

            // Only a message with flags exactly 1 marks the entry read; whether the store is also
            // written depends on lastItemIndex (see updateUnread).
            if (message.flags==1) {
                updateUnread(parentIndex,category,lastItemIndex);
            }
	    
            message = null;
        }
    }
	
    /**
     * Zeros the unread value of the entry at position index in entriesById. The value is taken out
     * of the current channel's total unless the entry is Sent Items. The channel record is
     * rewritten only when something was unread and messageNum is 0; otherwise only memory changes.
     * Write failures are printed and swallowed.
     */
    private static void updateUnread(int index, byte category, int messageNum) throws Exception {
        Codec listEntry = null;
        long messageId = getEntryMessageId(category, index);
        Long messId = new Long(messageId);
        listEntry = (Codec)entriesById.get(messId);
        
        if(listEntry == null) {
            return;
        }

        int previousCount = listEntry.unread;

        listEntry.unread = 0;
        entriesById.put(new Long(listEntry.messageId), listEntry);
        
        // Sent Items is not counted in the unread total, so nothing is subtracted for it.
        if(messageId != -2) {
            unreadCounts[currentChannel] -= previousCount;
        }

        if(previousCount > 0) {
            if(messageNum == 0) {
                try {
                    byte[] enc = listEntry.encode();
                    beginOperation(true, false);
                    channelStore.setRecord(listEntry.recordId, enc, 0, enc.length);
                    enc = null;
                }
                catch(Exception e) {
                   e.printStackTrace();
                }
                finally {
                   endOperation(true,false);
                   listEntry = null;
                }
            }
        }
        
        listEntry = null;
    }

    private static void deleteRecordsFor(int index) throws Exception {
        try {
            RecordEnumeration records = messageStore.enumerateRecords(null, null, false);
            Codec entry = new Codec((byte) 1);

            while(records.hasNextElement()) {
                int recordId = records.nextRecordId();

                // Record 1 is the message header and is never removed.
                if(recordId == 1) {
                    continue;
                }
                
                byte[] byRecord = messageStore.getRecord(recordId);

                entry.decode(byRecord);

                // Deletes every message whose record id field equals index, the channel record id
                // of the owning entry.
                if(entry.recordId == index) {
                    messageStore.deleteRecord(recordId);
                }
            }

            records.destroy();
            records = null;
            entry = null;
        }
        finally {
			endOperation(false,true);
			beginOperation(false,true);
        }
    
    }

    /**
     * Only "true" and "false" are accepted; anything else, including "TRUE", throws
     * NumberFormatException.
     */
    private static Boolean parseBoolean (String value) throws NumberFormatException{
        Boolean result = null;
        if(value.equals("true")){
            result = new Boolean(true);
        } else if (value.equals("false")) {
            result = new Boolean(false);
        } else {
            throw new NumberFormatException("Parsing error for boolean");
        }

        return result;
    }
    
    /**
     * Scans every cache record once. Type 1 records fill settings slots by label, and type 2, 3
     * and 4 records are indexed by label in recordIdsByName. The blank type -1 header matches
     * neither. When two records share a label, the one enumerated later wins.
     */
    private static void loadSettings() throws IOException, Exception {
		RecordEnumeration records = cacheStore.enumerateRecords(null, null, false);

		int index = 0;
		byte[] byRecord = null;
		String attributeName = null;
		Vector entry = null;
		Boolean imageSwitch;

		while(records.hasNextElement()) {
	    	index = records.nextRecordId();
	    	byRecord = cacheStore.getRecord(index);
	    	entry = decodeRecordFields(byRecord);

	    	if(((Byte)entry.elementAt(0)).byteValue() == 1) {
		 		
	    		attributeName = (String)entry.elementAt(2);

	        	if(attributeName.equals("userid")) {
	        		String userId = (String)entry.elementAt(3);
	            	settings[0] = userId;
	            	continue;
	        	}
            
	        	if(attributeName.equals("passwd")) {
	        		String password = (String)entry.elementAt(3);
	            	settings[1] = password;
	            	continue;
	        	}

	        	if(attributeName.equals("phone")) {
	        		String phone = (String)entry.elementAt(3);
	            	settings[2] = phone;
	            	continue;
	        	}

	        	if(attributeName.equals("imageOnOffSwitch")) {
	        		String imageStatus = (String)entry.elementAt(3);
	                // A stored value other than "true" or "false" aborts the whole load with
	                // NumberFormatException.
	                imageSwitch = parseBoolean (imageStatus);
					settings[3] = imageSwitch ;
					continue;
	        	}
            
	        	if(attributeName.equals("numOfMessage")) {
	        		String presetValue = (String)entry.elementAt(3);
                    short messageNumber = Short.parseShort(presetValue);
					settings[4] = new Short(messageNumber);
	            	continue;
	        	}
            
	        	if(attributeName.equals("numOfElements")) {
	        		String presetValueElement = (String)entry.elementAt(3);
                    short elementNumber = Short.parseShort(presetValueElement);
					settings[5] = new Short(elementNumber);
                	continue;
	        	}
		
	        	if(attributeName.equals("deviceid")) {
	        		String deviceIdString = (String)entry.elementAt(3);
	            	settings[6] = deviceIdString;
	            	continue;
	        	}

	        	if(attributeName.equals("num")) {
            		String numMsg = (String)entry.elementAt(3);
	            	settings[7] = numMsg;
            	}
	    	} 
	    	else {
    			attributeName = (String)entry.elementAt(2);
	            
	    		if(((Byte)entry.elementAt(0)).byteValue() == 3) {
		
	                recordIdsByName.put(attributeName,new Integer(index));
                }
                else if(((Byte)entry.elementAt(0)).byteValue() == 2) {
                    
		    		recordIdsByName.put(attributeName,new Integer(index));
                }
                else if(((Byte)entry.elementAt(0)).byteValue() == 4) {
                    recordIdsByName.put(attributeName,new Integer(index));
	    	    }
	        }
		}

		records.destroy();
		records = null;
		byRecord = null;
		entry = null;
    }
	
    /**
     * Walks every channel record. Record 1 supplies the sequence, the address book flag and
     * syncState. Each other record becomes a queue row with count 0 and a serverTimes entry, and
     * its unread value is added to the total unless it is Sent Items. Ends by trimming Sent Items
     * messages.
     */
    private static void loadChannelState() throws IOException, Exception {

    	serverTimes = new Hashtable();
		RecordEnumeration records = channelStore.enumerateRecords(null,null,false);

		int recordId = -1;
		Codec channel = new Codec((byte) 0);
		byte[] chanRecord = null;

	    while(records.hasNextElement()) {
	    	recordId = records.nextRecordId();
			
			chanRecord = null;
			chanRecord = channelStore.getRecord(recordId);
			channel.decode(chanRecord);

	        // Without a comparator, the enumeration order is undefined, so rows arrive unsorted;
	        // sortQueue orders them when the category is selected.
	        if(recordId != 1) {
                addMessageEntry(channel.category, recordId, channel.messageId);
                serverTimes.put(String.valueOf(channel.messageId),
	                            new Long(channel.timestamp));

            if(channel.messageId != -2) {
                unreadCounts[channel.category] += channel.unread;
            }
            }
            else { // Handle Index 1, header record
            		// The header's stored timestamp is the sequence, so a restart resumes counting
            		// from it.
            		sequence = channel.timestamp;
                    //sequence stored here
                    if(channel.flags == 1) {
                        sendAddressBook = false;
                    }
                    else {
                        sendAddressBook = true;
                    }
                    
                    syncState = channel.sync;
	        }
		}
	    
	    records.destroy();
	    channel = null;
	    records = null;
	    
	    // A size of 1 or less means only the header was found. buildRequest rebuilds the map
	    // whenever it is null.
	    if(serverTimes.size() <= 1) {
	        serverTimes = null;
	    }
	    
		WirkleStore.trimMessages();
    }

    /**
     * Each queue gets {-1, -4, 0} at position 0. Record id -1 marks a row with no channel record,
     * and makeSpecialEntry turns it into the "[ Add ... ]" entry.
     */
    private static void insertSentinels() {
        long[] entry = null;
        Vector mesList = null;
    	    
	    for(byte x = 0; x < 5; x++) {
            mesList = WirkleStore.messageQueues[x];
            entry = new long[3];
	        entry[0] = -1;
	        entry[1] = -4;
	        entry[2] = 0;
	            
            mesList.insertElementAt(entry, 0);
	    }

        mesList = null;
        entry = null;
    }

    /**
     * Keeps the newest settings[4] messages of the Sent Items entry and deletes the rest: with num
     * 5 and 8 such messages, the 3 oldest go. Requires settings to be loaded and the Sent Items
     * row to be queued.
     */
    private static void trimMessages() throws Exception {
	try {
		// Channel record id of Sent Items; if the row is missing this is -1, and only messages
		// whose record id field is -1 are matched.
		int queueBase = WirkleStore.indexOfMessageId((byte)1, -2);
	    int totalFetchMessageCount = 0;
	        
	    short num = ((Short)WirkleStore.settings[4]).shortValue(); //assign number of message
	        
	    // Both statics must be set before enumerateRecords, since the filter and comparator
	    // instances read them.
	    WirkleStore.compareMode = 1;
	    WirkleStore.filterRecord = queueBase;
	        
	    WirkleStore  comp = new WirkleStore();
	    WirkleStore filter = new WirkleStore();
	        
	    RecordEnumeration records = WirkleStore.messageStore.enumerateRecords(comp, filter, false);
	    comp = null;
	    filter = null;
	        
	    while(records.hasNextElement()) {
			int recordId = records.nextRecordId();

	    	// Records arrive newest first under compareMode 1, so the first num are counted and
	    	// later ones are deleted.
	    	if(totalFetchMessageCount >= num) {	            
                WirkleStore.messageStore.deleteRecord(recordId);
			}
	    	else {
	    		totalFetchMessageCount++;
	    	}
	    }
	        
	    records.destroy();
	  	records = null;
	}
	finally {
		endOperation(false,true);
		beginOperation(false,true);
	}
    }

    /**
     * Appends a row with count 0; loadChannelState adds unread values to the totals separately.
     */
    private static void addMessageEntry(byte category, int recordId, long messageId) {
		long[] entry = new long[3];
        Vector mesList = WirkleStore.messageQueues[category];
        
        entry[0] = recordId;
        entry[1] = messageId;
        entry[2] = 0;
        
        mesList.addElement(entry);
        
        mesList = null;
        entry = null;
    }
	
    /**
     * Position 0 gets message id -4 and a category-specific "[ Add ... ]" title; any other
     * position keeps the Codec defaults. recordId -1 marks the entry as having no stored record.
     */
    private static Codec makeSpecialEntry(byte category, int index) {
        Codec entry = new Codec((byte) 0);
	    
        entry.recordId = -1;
        entry.category = category;
	    
        if(index == 0) {
            entry.messageId = -4;
        
            if(category == 2) {
                entry.title = "[ Add New Subscription ]";
            }
            else if(category == 0) {
                entry.title = "[ Add a Friend ]";
            }
	        else if(category == 3) {
                entry.title = "[ Add a Blog ]";
	    	}
	    	else if(category == 4) {
		    	entry.title = "[ Add New Community ]";
		    }
		    else if(category == 1) {
		    	entry.title = "[ Create New Message ]";
		    }
        }

        return entry;
    }
	
    /**
     * Returns the channel record id (column 0) of the first row whose message id matches, not the
     * row's position, or -1 when none matches. The placeholder's record id is also -1, so looking
     * up -4 reads like a miss.
     */
    private static int indexOfMessageId(byte category, long messageId) {
    	int recordIndex = 0;
    	long[] value = null;
        Vector mesList = messageQueues[category];
	    
	    for(int x = 0; x < mesList.size(); x++) {
	    	value = (long[])mesList.elementAt(x);
		    
	        if(value[1] == messageId) {
	            recordIndex = (int)value[0];
                value = null;
                mesList = null;
	            return recordIndex;
	        }
	    }

	    value = null;
	    mesList = null;
	
	    return -1;
    }
    
    /**
     * Reverse of indexOfMessageId: returns the message id of the first row with this channel
     * record id, or -1.
     */
    private static long messageIdForRecord(byte category, int recordIndex) {
    
        Vector mesList = messageQueues[category];
        long[] value = null;

        for(int x = 0; x < mesList.size(); x++) {
        	value = (long[])mesList.elementAt(x);
	    	
        	if(value[0] == recordIndex) {
        		long ret = value[1];
        	    value = null;
        	    mesList = null;
                return ret;
            }
        }

        value = null;
        mesList = null;
        
        return -1;
    }

    /**
     * Takes no lock; loadEntry and deleteMessage call it while holding storeLock.
     */
    private static Codec readChannelEntry(int recordIndex) throws Exception {
        Codec ret = null;
        
        byte[] dbRecord = channelStore.getRecord(recordIndex);
        ret = new Codec((byte) 0);
        ret.decode(dbRecord);
        dbRecord = null;
        return ret;
    }

	/**
	 * Row accessors by position; a bad position throws ArrayIndexOutOfBoundsException from
	 * Vector.elementAt.
	 */
	private static long getEntryMessageId(byte category, int mesIndex) {
		long mesId = ((long[])messageQueues[category].elementAt(mesIndex))[1];

		return mesId;
	}
    
	private static int getRecordIndexAt(byte category, int mesIndex) {
		int recId = (int)((long[])messageQueues[category].elementAt(mesIndex))[0];
	    return recId;
	}
    
	private static int getEntrySize(byte category, int mesIndex) {
		return (int)((long[])messageQueues[category].elementAt(mesIndex))[2];
	}
    
	/**
	 * Sets the count of the first row with message id mesId and moves the category total by the
	 * difference: setting count 4 to 0 lowers it by 4. With no matching row, nothing changes.
	 */
	private static void updateEntrySize(byte category, long mesId, int size) {
	    long[] entry = null;
	    Vector mesList = messageQueues[category];
	    int mesListSize = mesList.size();

	    for(int x = 0; x < mesListSize; x++) {
		entry = (long[])mesList.elementAt(x);

        if(entry[1] == mesId) {
        	unreadCounts[category] = (short)(unreadCounts[category] - entry[2] + size);
        	entry[2] = size;
        	break;
        }
        entry = null;
	    }

	    entry = null;
	    mesList = null;
	}
    
	/**
	 * Same adjustment as updateEntrySize, but the row is picked by position instead of message id.
	 */
	private static void updateEntrySizeAt(byte category, int index, int size) {
	    Vector mesList = messageQueues[category];
	    long[] entry = (long[])mesList.elementAt(index);

	    if(entry != null) {
		unreadCounts[category] = (short)(unreadCounts[category] - entry[2] + size);
		entry[2] = size;
	    }

	    entry = null;
	    mesList = null;
	}

    /**
     * Rewrites the imageOnOffSwitch and numOfMessage records in place, along with the matching
     * settings slots, and stops once both are done. A missing record is not created.
     */
    private static void setImageAndNumSettings(boolean image, short value) throws Exception{
        RecordEnumeration records = cacheStore.enumerateRecords(null, null, false);

        byte[] temp = null;
        boolean imageDone = false;
        boolean numDone = false;

        int index;
        Vector entry = null;

        byte type;
        String attribute = null;
        while(records.hasNextElement()) {
            index = records.nextRecordId();
            temp = cacheStore.getRecord(index);
            entry = WirkleStore.decodeRecordFields(temp);

            type = ((Byte)entry.elementAt(0)).byteValue();
            if(type == 1) {
                attribute = (String)entry.elementAt(2);
                if(attribute.equals("imageOnOffSwitch")) {

                    String enc;
                    if(!image) {
                        enc = "false";
                    } else {
                        enc = "true";
                    }

                    temp = WirkleStore.encodeRecord ((byte)1, -1,attribute, enc, null);
                    cacheStore.setRecord(index, temp, 0, temp.length);

                    settings[3] = new Boolean(image);
                    imageDone = true;
                } else if (attribute.equals("numOfMessage")) {
                    temp = WirkleStore.encodeRecord ((byte)1, -1,attribute, String.valueOf(value), null);
                    cacheStore.setRecord(index, temp, 0, temp.length);

                    settings[4] = new Short(value);
                    numDone = true;
                }
            }

            if(imageDone && numDone) {
                break;
            }
        }

        records.destroy();
        temp = null;
        entry = null;
    }

	/**
	 * Overwrites channel record index with the encoding of entry.
	 */
	private static void writeEntry(int index, Codec entry) throws Exception {
		
		try {
		    beginOperation(true, false);
		    byte[] byRec = null;
		    
		    byRec = entry.encode();
		
		    channelStore.setRecord(index, byRec,0, byRec.length);

		    byRec = null;
		
		}
		finally {
		    	endOperation(true, false);
		}
    }
    
    private static void beginOperation(boolean modifyIndex, boolean modifyEntry) throws Exception {
    }

    private static void beginCacheOp() throws Exception {
    	
    }
    
    /**
     * Opens existing stores only; a missing store throws RecordStoreNotFoundException. If either
     * store is already open it throws first, so the stores must be closed before reopening.
     */
    private static void openChannelStores() throws Exception {
		if(channelStore != null) {
			throw new Exception(Viewer.channelDbOpenError);
		}
		
		channelStore = RecordStore.openRecordStore (channelsStoreName, false);
		
		if(messageStore != null) {
			throw new Exception(Viewer.messageDbOpenError);
		}
		
		messageStore = RecordStore.openRecordStore(messagesStoreName,false);
    }

    /**
     * Opens the existing cache store. It throws if the store is already open or does not exist;
     * needsLogin treats the missing case as needing login.
     */
    private static void openCacheStore() throws Exception {
    	
    	if(cacheStore != null) {
    		throw new Exception("CacheDb already open");
    	}
    	
    	cacheStore = RecordStore.openRecordStore(cacheStoreName,false);
    }
    
    private static void endOperation(boolean modifyIndex, boolean modifyEntry) throws RecordStoreException {
        	
    }
	
	private static void endCacheOp() throws RecordStoreException {
    	
	}
    
    /**
     * Each store is closed and nulled on its own. A null or already closed store is logged, not
     * thrown, so the other store is still closed.
     */
    private static void closeChannelStores() throws RecordStoreException {
		
		if(channelStore == null) {
	    	Viewer.instance.logError("DBC:closeDB", new Exception("Recvd close request when chandb is null"));
		}
		else {
			try {
	    		channelStore.closeRecordStore();
			}
			catch(RecordStoreNotOpenException e) {
	    		Viewer.instance.logError("DBC:closeDB", e);
			}
			channelStore = null;
		}
		
		if(messageStore == null) {
	    	Viewer.instance.logError("DBC:closeDB", new Exception("Recvd close request when mesgdb is null"));
		}
		else {
			try {
	    	    messageStore.closeRecordStore();
			}
			catch(RecordStoreNotOpenException e) {
	            Viewer.instance.logError("DBC:closeDB", e);
			}
			messageStore = null;
		}
    }

    /**
     * Logs instead of throwing when no store is open, and nulls the field so openCacheStore can
     * run again.
     */
    private static void closeCacheStore() throws RecordStoreException {
    	if(cacheStore == null) {
            Viewer.instance.logError("DBC:cacheDB", new Exception("Recvd close request when cachedb is null"));
        }
        else {
            try {
                cacheStore.closeRecordStore();
            }
            catch(RecordStoreNotOpenException e) {
                Viewer.instance.logError("DBC:closeCacheDB", e);                
            }
            cacheStore = null;
        }
    }
    
    /**
     * Delete errors, such as a missing store, are ignored, so a fresh store is created either way;
     * openRecordStore with true creates it.
     */
    private static void recreateCacheStore() throws RecordStoreException {
    	try {
        	RecordStore.deleteRecordStore(cacheStoreName);
    	}
    	catch(Exception e) {

    	}
    	
    	try {
    	    cacheStore = RecordStore.openRecordStore(cacheStoreName, true);
    	}
    	catch(RecordStoreNotOpenException e) {
    	    Viewer.instance.logError("DBC:createCacheDB", e);
    	}
    }

    /**
     * Both stores are deleted and recreated empty, with delete errors ignored.
     */
    private static void recreateChannelStores() throws RecordStoreException {
		try {
			RecordStore.deleteRecordStore(channelsStoreName);
		}
		catch(Exception e) {

		}
	
		try {
            RecordStore.deleteRecordStore(messagesStoreName);
        }
        catch(Exception e) {

        }

		try {
		    channelStore = RecordStore.openRecordStore(channelsStoreName,true);
		}
		catch(RecordStoreNotOpenException e) {
	        Viewer.instance.logError("DBC:createChanMessDB", e);
		}

		try {
	    	messageStore = RecordStore.openRecordStore(messagesStoreName, true);
		}
		catch(RecordStoreNotOpenException e) {
	        Viewer.instance.logError("DBC:createChanMessDB", e);
		}
    }

	/**
	 * Decodes a cache record into type, timestamp, label and
	 * either its text value or its raw image bytes.
	 *
	 * @param byRecord the raw record
	 * @return entry
	 */
    private static Vector decodeRecord(byte[] byRecord) throws IOException {
	
	ByteArrayInputStream byteIn = new ByteArrayInputStream(byRecord);
	DataInputStream dataInput = new DataInputStream(byteIn); 
	Vector entry = new Vector(5);
	
	byte type;
	long timeStamp;
	String label;
	String description = null;
	byte[] image=null;
	
	try {
            type = dataInput.readByte();
            //reads type of codec coming in
            timeStamp = dataInput.readLong();
            //reads time stamp
            label = dataInput.readUTF();
            //reads the label

            if (type == 3) {
                // Type 3 records carry raw bytes after the label with no length prefix, so
                // everything left is read as the image.
                image = new byte[dataInput.available()];
                dataInput.read(image);
            }
            else {
		    	 description = dataInput.readUTF();
            }
	}
	catch(IOException e) {
		throw e;
	}
	
	entry.insertElementAt(new Byte(type),0);
    entry.insertElementAt(new Long(timeStamp),1);
    entry.insertElementAt(label,2);
	if(description != null) {
	entry.insertElementAt(description,3);
	}
	else {
	entry.insertElementAt(image,3);
	}
	dataInput.close();

	byteIn.close();
	byRecord = null;
	image = null;
	byteIn = null;
	
	return entry;
    }
    
    /**
     * Layout: type byte, 8-byte timestamp, UTF label, then either the raw img bytes (type 3) or a
     * UTF description. writeUTF prefixes each string with a 2-byte length, so label and
     * description are limited to 65535 encoded bytes.
     */
    private static byte[] encodeRecord(byte type, long timestamp, String label, String description, byte[] img) throws IOException {
    
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOutput = new DataOutputStream(byteOut);
	
        try {
            // writes the category/type of codec being written
            dataOutput.writeByte(type);
            dataOutput.writeLong(timestamp);
            dataOutput.writeUTF(label);

            if(type == 3) {
                dataOutput.write(img);
            }
            else {
                dataOutput.writeUTF(description);
            }
            dataOutput.close();
        }
	catch(IOException e) {
            throw e;
        }
	
    	return byteOut.toByteArray();
    }

    /**
     * Insertion sort of the rows after sortedUpTo by upper-case title; rows with a negative record
     * id are never used as insertion points. For example, placeholder, "beta", "Alpha" becomes
     * placeholder, "Alpha", "beta".
     */
    private static void sortQueue(byte channel) {
        Vector messageQueue = messageQueues[channel];
        
            String currentMesTitle = null;
            String previousMesTitle = null;
            int size = messageQueue.size();
            long messageId;
	    
	    for(int x = sortedUpTo[channel]+1; x < size; x++) {
	        messageId = getEntryMessageId(channel, x);
	        currentMesTitle = ((Codec)entriesById.get(new Long(messageId))).title.toUpperCase();
	        
	            for(int i = 0; i < x; i++) {
	                messageId = getEntryMessageId(channel, i);
	                
	                // Rows without a channel record are not compared, so the placeholder at
	                // position 0 stays first.
	                if(getRecordIndexAt(channel, i) < 0) {
	                    continue;
	                }

		    previousMesTitle = ((Codec)entriesById.get(new Long(messageId))).title.toUpperCase();
		    
	            if(currentMesTitle.compareTo(previousMesTitle) < 0) {
	                Object row = messageQueue.elementAt(x);
                    messageQueue.removeElementAt(x);
                    messageQueue.insertElementAt(row,i);
                    break;
                }
	        }
	    }
	    
        // Remembers the sorted prefix. Rows appended later are placed on the next call, but rows
        // changed in place are not re-sorted.
        sortedUpTo[channel] = size-1;

        messageQueue = null;
        
    }
    
	private static void sortAddressBook() {
		
		if(addressBook == null || addressBook.size() <= 0) {
			return;
		}
		
		String current = null;
		String previous = null;
		int addressBookSize = addressBook.size();
		for(int x=0; x<addressBookSize; x++) {
			current = (String)addressBook.elementAt(x);

			for(int y=0; y<x; y++) {
				previous = (String)addressBook.elementAt(y);

				if(current.compareTo(previous) < 0) {
					Object address = addressBook.elementAt(x);
					addressBook.removeElementAt(x);
					addressBook.insertElementAt(address,y);
					break;
				}
			}
		}
    }

    /**
     * Binary search for the first row whose upper-case title starts with letter, so letter must be
     * upper-case to match and the queue must be sorted by title. For category 0 the row before a
     * hit is checked by name instead of title. Row 0, the "[ Add ... ]" row, is not searched.
     * Returns -1 after cancelSearch, 0 with one row or none, and the last probed index when
     * nothing matches.
     */
    private static int searchByLetter(byte category, char letter) {
        int searchStart = 1;
        int searchEnd = getCount(category)-1;
        int pivot=0;
        String entryName = null;
	    long mId;
        String current = null;
        Codec entry = null;

        // A searchEnd of 0 means there are no rows past the placeholder, and the search then
        // returns 0.
        while(searchStart <= searchEnd && searchEnd != 0) {
	    //checking searchState in order to know when to cancel the searching
    	    if(WirkleStore.searchState == -1) {
                pivot = -1;
                break;
            }

            pivot = (searchStart + searchEnd)/2;

	        mId = getEntryMessageId(category, pivot);
	        entry = (Codec)entriesById.get(new Long(mId));
	    	current = entry.title.toUpperCase();
    		if(current.charAt(0) != letter) {
    		    // Overshooting the letter moves the end to the row before the pivot; undershooting
    		    // moves the start past the pivot.
    		    if(current.charAt(0) > letter) {
                    if(pivot > 0) {
		        pivot--;
		            }
		            searchEnd = pivot;
		    }
		    else {
		        searchStart = pivot+1;
		    }
            }
            else if((pivot - 1) < 1) {
                break;
		}
            else {
            	// On a hit, the search walks back while the previous row starts with the same
            	// letter. With rows ANT, BEE, BOX, CAT, DOG and letter 'B': pivot 3 hits, row 2
            	// also starts with B, the next pivot 1 falls short, pivot 2 hits, row 1 does not
            	// match, and 2 is returned.
            	mId = getEntryMessageId(category, pivot-1);
                entry = (Codec)entriesById.get(new Long(mId));
    			if(category != 0) {
	                entryName = entry.title.toUpperCase();
    			}
    			else {
    	        	entryName = entry.name.toUpperCase();
		    	}
                if(entryName.charAt(0) != letter) {
                    break;
                }

                pivot--;
                searchEnd = pivot;
	    }
        }

        return pivot;
    }

    /**
     * Advances sequence only when seqNum is next, and writes it into channel header record 1 so it
     * survives a restart.
     */
    private static void advanceSequence(long seqNum) throws Exception {
        if(((sequence + 1) % 1024) == seqNum) {
            try {
                beginOperation(true, false);
                sequence = (sequence + 1) % 1024;
                Codec current = new Codec((byte) 0);
                current.decode(channelStore.getRecord(1));
                current.timestamp = sequence;
                byte[] enc = current.encode();
                channelStore.setRecord(1, enc, 0, enc.length);
            }
            finally {
                endOperation(true, false);
            }
        }
    }
    
    /**
     * Returns a raw cache record by id, used where the whole value, including type 3 bytes, is
     * needed.
     */
    private static byte[] readRawRecord(int recordId) throws Exception {
    	byte[] ret = null;
    	
    	try {
    		beginCacheOp();
    		ret = cacheStore.getRecord(recordId);
		}
		finally {
			endCacheOp();
		}
		return ret;
    }
    
    /**
     * Repeatedly finds the text "name" and deletes from the character before it up to the next
     * space after its closing quote, or up to the tag's '>' if that comes first. `<to name="Bob"
     * id="1">` becomes `<to id="1">`.
     */
    private static StringBuffer stripNameAttributes(StringBuffer xml) {
		int attributeIndex, endTagIndex, spaceIndex, quoteIndex, closingQuoteIndex;
		
		int currentIndex = 0;

		while(currentIndex < xml.length()) {
	    	attributeIndex = xml.toString().indexOf("name", currentIndex);

	    	if(attributeIndex == -1) {
	    		xml.length();
				return xml;
			}

			currentIndex = attributeIndex;

			endTagIndex = xml.toString().indexOf(">", currentIndex);
			quoteIndex = xml.toString().indexOf("\"", currentIndex);

			closingQuoteIndex = xml.toString().indexOf("\"", quoteIndex + 1);
			spaceIndex = xml.toString().indexOf(" ", closingQuoteIndex);

			if(spaceIndex != -1 && spaceIndex < endTagIndex) {
		    	endTagIndex = spaceIndex;
			}

			xml.delete(currentIndex-1, endTagIndex);
		}

		return xml;
    }
    
    /**
     * Builds a message whose title is a fixed error page. Its flags are 2, so displayMessages does
     * not clear unread state for it, and it takes the caller's recordId so the ownership check
     * passes.
     */
    private static Codec makeErrorEntry(int recordId) {
    	Codec ret = new Codec((byte) 1);
    	
        ret.title = "<waml_page version=\"1.0\"><waml_content name=\"main\" parsetype=\"html\"><waml_title>Error Message</waml_title><P>Link'n'Surf is unable to display this message. </P></waml_content></waml_page>";
        ret.flags = 2;
        ret.messageId = -1;
        ret.timestamp = -1;
        ret.recordId = recordId;

        return ret;
    }
	
    /**
     * This is a static utility method, that is used to decode a
     * byte array of type int to a regular java int readable.
     *
     * @param byInt byte array
     * @return returns a java int
     */
    private static int decodeInt (byte[] byInt) throws IOException {
        ByteArrayInputStream byteIn = new ByteArrayInputStream(byInt);
        DataInputStream dataInput = new DataInputStream(byteIn);
        int valueToFill = 0;
        try {
            // Reads big-endian; fewer than four bytes throws EOFException.
            valueToFill = dataInput.readInt();
            dataInput.close();
            dataInput = null;
            byteIn.close();
            byteIn = null;
            byInt = null;
        } catch (IOException e) {
            throw e;
        }

        return valueToFill;
    }

	
    /**
     * This is a static utility method, that is used to decode a
     * byte array of type long to a regular java long readable.
     *
     * @param byLong byte array
     * @return returns a java long
     */
    private static long decodeLong (byte[] byLong) throws IOException {

        ByteArrayInputStream byteIn = new ByteArrayInputStream(byLong);
        DataInputStream dataInput = new DataInputStream(byteIn);

        long valueToFill = 0l;
        try {
            // Reads big-endian; fewer than eight bytes throws EOFException.
            valueToFill = dataInput.readLong();
            dataInput.close();
            dataInput = null;
            byteIn.close();
            byteIn = null;
            byLong =null;
        } catch (IOException e) {
            throw e;
        }

        return valueToFill;
    }

    /**
     * This method is used to read only the leading fields of 
     * a record: type, timestamp, label and, for settings
     * records, the value.
     * 
     * @param byRecord the raw record
     * @return entry 
     */
    private static Vector decodeRecordFields(byte[] byRecord) throws IOException {
        
        Vector entry = new Vector(4,2);
		ByteArrayInputStream byteIn = new ByteArrayInputStream(byRecord);
        DataInputStream dataInput = new DataInputStream(byteIn);

        byte recordType = dataInput.readByte();
        entry.addElement(new Byte(recordType));

		long time = dataInput.readLong();
		entry.addElement(new Long(time));
		time = -1;

        String label = dataInput.readUTF();
		entry.addElement(label);
		label = null;

		// Only type 1 settings records have their value read; other types return three elements.
		if(recordType == 1) {
			label = dataInput.readUTF();
			entry.addElement(label);
		}
        label = null;

		dataInput.close();
		dataInput = null;
		byteIn.close();
		byteIn = null;
		byRecord= null;
		
		return entry;
    }
    
    
    /**
     * With frame -1, scaleX and scaleY are percentages: newX uses scaleY and newY uses scaleX,
     * so a 20x10 icon with scaleX 150 and scaleY 200 becomes 40x15. Any other frame treats the
     * icon as a strip of 8 equal frames and picks that frame, counting from 1; in a
     * 192-pixel-wide strip, frame 3 starts at x 48. Passing 100 for both returns the icon itself.
     */
    private static Image scaleImage(Image icon, int scaleX, int scaleY, int frame) {
	
	if(scaleX == 100 && scaleY == 100) {
		return icon;
	}

	int width = icon.getWidth();
	int height = icon.getHeight();
	
	int newX = -1;
	int newY = -1;
	
	if(frame == -1) {
	    newX = width * scaleY / 100;
	    newY = height * scaleX / 100;
	}
	else {
	    newX = width/8;
	    newY = height;
	}

	int[] temp = null;
	int index = -1;

	if(frame == -1) {
	    Image stretched = Image.createImage(newX, newY);
	    Graphics g = stretched.getGraphics();
	    
	    for(int y = 0; y < newY; y++) {
		for(int x = 0; x < newX; x++) {
		    g.setClip(x,y,1,1);
		    // Each target pixel gets a 1x1 clip, and the source is drawn shifted so that source
		    // pixel (x*width/newX, y*height/newY) lands on it, giving a nearest-neighbour stretch.
		    g.drawImage(icon, x-((x*width)/newX),
			               y-((y*height)/newY),
			               Graphics.LEFT|Graphics.TOP);
		}
	    }
		// Copies the mutable drawing surface into an immutable Image.
		Image scaled = Image.createImage(stretched);
		stretched = null;
		g = null;
	    return scaled;
	}
	else {
	    temp = new int[newY*newX];
	    // Frame numbers count from 1, so frame f starts (f - 1) frame widths in; getRGB copies
	    // that newX by newY block, and createRGBImage keeps its alpha.
	    index = (frame-1)*newX;
	    icon.getRGB(temp, 0, newX, index, 0, newX, newY);

	    Image scaled = Image.createRGBImage(temp, newX, newY, true);
	    temp = null;
	    return scaled;
	}
    }

    /**
     * Returns the opening of the per-category tag used by buildRequest, which appends the
     * attributes and "/>"; any other category gives null.
     */
    private static String getUnreadTag(byte category) {
        if(category == 2) {
            return "<mesg_chan_unread_count_req";
        }
        if(category == 3) {
            return "<mesg_blog_unread_count_req";
        }
        if(category == 4) {
            return "<mesg_community_unread_count_req";
        }
        if(category == 1) {
            return "<mesg_inbox_unread_count_req";
        }
        if(category == 0) {
            return "<mesg_contact_unread_count_req";
        }

        return null;
    }
}
