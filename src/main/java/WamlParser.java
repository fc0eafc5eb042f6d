/*
 * Streams a WAML/XML document through a pull tokenizer and dispatches each start tag, end tag and
 * text event by a numeric code looked up in a shared static table. Page markup builds ChannelInfo
 * pages with options, actions, inputs and detail text, and these are stored in the attributes
 * table. Meta markup assembles a formatted sender, recipient and date block in content. Response,
 * header and body tags gate the sync transactions that are passed to WirkleStore. Boolean "in"
 * flags record which element is open, and fields set by a start tag (transactionId, itemId,
 * currentPage) are read by the matching end tag. After parseBytes or parseStream returns, results
 * are read from public fields such as failReason, attributes, content, resultItems, itemValues,
 * transactionResult and errors.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * All parse state lives in instance fields. Handlers for a start tag, its end tag and the text
 * between them communicate only through these fields, so an end-tag branch may read what its
 * start-tag branch stored.
 */
public class WamlParser {
  public boolean ready = true;
  /**
   * When true, the first waml_meta start tag sets holdNext on the tokenizer and the waml_meta end
   * tag clears it again.
   */
  public boolean preserveSpace;

  // Response fields
  public String failReason;
  /**
   * Taken from the fan_following attribute of a non-failing mirage_response and handed to
   * WirkleStore.storeMessages when a *_message block closes.
   */
  public String fanFollowing;

  /**
   * Set to true by an internal start tag inside waml_meta.
   */
  public boolean inInternal;
  /**
   * Meta output: a fresh buffer is made at the first waml_meta start, then text, echoed markup and
   * the formatted sender, recipient and date lines are appended to it.
   */
  public StringBuffer content;

  /**
   * Page being built between a waml_content start tag and its end tag, null otherwise; the select,
   * option, a, BR, IMG and title handlers read it while inContent is true.
   */
  private ChannelInfo currentPage;
  /**
   * Option, action and input being built between their start and end tags; each end tag files the
   * object into its parent and sets the field back to null.
   */
  private FeedItem currentOption, currentAction, currentInput;
  /**
   * Pending form link created by an a tag on a form page; its text becomes the footer, and the end
   * tag adds it to the page entries.
   */
  private FeedItem currentFormAction;

  /**
   * Named results: version, attachment id, sender, share and invite values, finished pages keyed
   * by name and standalone actions keyed by title. It is created by the first waml_page start tag
   * seen while responseOk is false.
   */
  public Hashtable attributes;
  /**
   * Name attribute of the meta attachment tag; the id goes into attributes instead.
   */
  public String attachmentName;

  /**
   * Input length used for progress reporting; -1 means unknown, which turns progress updates off.
   */
  private int totalLength = -1;

  // Messages
  public int messageCount = 0;
  /**
   * Status and messages of the open *_message block. parseItemStatus creates it with the status
   * entry, each mesg tag appends one entry, and the block's end tag stores it and sets it back to
   * null.
   */
  private Vector pendingMessages;
  /**
   * Sender line: starts with the Sent by label, gains the from text, and is read at the waml_meta
   * end.
   */
  private StringBuffer fromText;
  /**
   * Date text, starting with the " - " separator. The b, m and to handlers append it to content
   * and set it to null so it is printed once; the waml_meta end appends whatever is left.
   */
  private StringBuffer dateText;
  /**
   * Comma-separated u names of the current to block, null until the first u tag.
   */
  private StringBuffer toText;
  /**
   * Comma-separated c names of the current to block, null until the first c tag.
   */
  private StringBuffer postedText;

  // Transactions
  private String transactionId;
  /**
   * These transaction fields are filled from the attributes of a sync start tag and consumed by
   * the matching end tag, which parses the ids into numbers.
   */
  private String itemId;
  private String itemName;
  private String unreadCount;
  private String visibleValue;
  private String moderatorValue;
  private String memberVisibleValue;
  private String blockValue;
  private String syncValue;
  private String mesgType;
  /**
   * Mode of the current message_chunk; only "succ" lets the chunk text into transactionResult.
   */
  private String resultMode;
  private String resultReason;
  private String pendingAddress;
  /**
   * resultItems holds what storeMessages returned for the latest *_message block,
   * transactionResult holds a message id and chunk text, and errors collects "id:category:reason"
   * strings from failed status tags.
   */
  public Vector resultItems, transactionResult, errors;
  /**
   * Set when mirage_header reports fail or iderr.
   */
  public boolean syncFailed;
  /**
   * Unread counts from *_umesgcount tags, keyed "item:category".
   */
  public Hashtable itemValues;

  // Transaction attributes
  private byte flags;
  private String fullName;
  /**
   * Markup and text of the open message_chunk, created on first use.
   */
  private StringBuffer chunkBuffer;
  /**
   * mesg_id of the last message_chunk, placed first in transactionResult.
   */
  private long mesgId;

  /**
   * Each in* flag is true while the element it names is open. The text handler, appendOpenTag and
   * appendCloseTag route content by checking these flags in a fixed order.
   */
  private boolean inPage, inMeta, responseOk, headerOk, inContent, inBody,
  inMesgId, inWamlDate, inTo, inUTag, inCTag, inBTag, inMTag,
  inShareChan, inShareBlog, inInviteComm, inMesg, inAuthor, inTitle,
  inInput, inOption, inLink, inSelect, inAddressBook,
  inAction, inFrom, inDateTag, inAttachment, inMessageChunk;
  /**
   * Set by markTagSeen so that each of the five top-level tags is handled only once per instance.
   */
  private boolean seenPage, seenMeta, seenResponse, seenHeader, seenBody;

  /**
   * Maps tag names to Short codes. It is shared by all parsers and filled once by resetTagTable;
   * the codes are the switch labels in parseReader.
   */
  private static Hashtable tagCodes = null;
  
  /**
   * Records the byte count first so that parseReader can report progress as a percentage of it.
   */
  public void parseBytes(byte[] bytes) throws Exception {
    totalLength = bytes.length;
    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
    // Only drops this method's reference; the caller's array is unaffected.
    bytes = null;
    parseReader(new Utf8Reader(bais, "UTF-8"));
  }

  /**
   * Leaves totalLength alone, so a parser that has never parsed bytes reports no progress for a
   * stream.
   */
  public void parseStream(InputStream is) throws Exception {
    parseReader(new Utf8Reader(is, "UTF-8"));
  }

  void parseReader(Reader r) throws Exception {
    // Must run before the first lookup because tagCodes starts out null.
    resetTagTable();
    LineInfo tli = new LineInfo(r);
    tli.xmlMode = true;
    tli.lenientNames = true;

    int prog = -1;
    int nextType = -1;
    // Event types: 1 = end of document, 2 = start tag, 3 = end tag, 4 = text
    while ((nextType = tli.next()) != 1) {
      prog = tli.position();

      // Progress is the tokenizer position as a percentage: position 500 of 2000 bytes gives (100
      // * 500) / 2000 = 25. The product uses int arithmetic, so it stays exact only while the
      // position is below about 21.4 million.
      if (totalLength != -1) {
        ThreadManager.getInstance().updateProgress ((100 * prog) / totalLength);
      }

      String sv, name, value;
      short tagCode = -1;
      Object tagVal = null;

      // Start tags
      if (nextType == 2) {
        // ---- Page related ----
        sv = tli.name();
        // Names absent from the table get code -1 and fall to the default branch, which echoes
        // them as markup.
        tagVal = tagCodes.get(sv);
        tagCode = tagVal == null ? -1 : ((Short)tagVal).shortValue();
        switch (tagCode) {
        case 1: // waml_page
          // Only the first waml_page start tag is handled; markTagSeen skips any repeats.
          if (markTagSeen(sv)) continue;

          // inPage, and with it page content and meta handling, is switched on only when no
          // non-failing mirage_response is open. Under a successful response the tag is only
          // marked seen.
          if (!responseOk) {
            if (attributes == null)
              attributes = new Hashtable();

            inPage = true;

            value = tli.attribute("version");
            attributes.put("version", value);
            value = null;

            continue;
          }
          if (inBody) {
            ;
          }

          continue;
        case 2: // waml_content
          // Only one waml_content is built at a time; a nested one is ignored until the end tag
          // clears inContent.
          if (inPage && !inContent) {
            inContent = true;
            currentPage = parsePage(tli);
          }

          continue;
        case 3: // waml_meta
          // Inside a page only the first waml_meta starts meta collection; outside a page the tag
          // is echoed as markup through appendOpenTag.
          if (inPage) {
            if (markTagSeen(sv)) continue;

            inMeta = true;
            if (preserveSpace) {
              tli.holdNext = true;
            }

            // Starts a new meta buffer and replaces anything collected earlier.
            content = new StringBuffer();
          } else
            appendOpenTag(tli, sv);

          continue;
        case 4: // mirage_response
        {
          if (markTagSeen(sv)) continue;

          // A missing mode counts as success. fail and iderr record the reason and clear
          // responseOk, so the sync tags below are ignored; iderr also throws, which ends the
          // whole parse.
          value = tli.attribute("mode");
          if (value != null &&
              (value.equals("fail") || value.equals("iderr"))) {
            failReason = tli.attribute("reason");
            responseOk = false;
            if (value.equals("iderr"))
              throw new Exception(Viewer.invalidPostIdError);
          } else {
            responseOk = true;
            fanFollowing = tli.attribute("fan_following");
          }
          value = null;
        }          
        continue;
        case 5: // mirage_header
        {
          if (markTagSeen(sv)) continue;

          // Same rule as mirage_response, but a failure sets syncFailed and clears headerOk, which
          // every sync transaction tag also requires.
          value = tli.attribute("mode");
          if (value != null &&
              (value.equals("fail") || value.equals("iderr"))) {
            syncFailed = true;
            headerOk = false;
            if (value.equals("iderr"))
              throw new Exception(Viewer.invalidSyncError);
          } else
            headerOk = true;
          value = null;
        }          
        continue;
        case 6: // mirage_body
          // Outside a successful response the tag is ignored without being marked seen, so a later
          // mirage_body can still open the body.
          if (responseOk) {
            if (markTagSeen(sv)) continue;
            inBody = true;
          }

          continue;
        case 7: // internal
          if (inMeta)
            inInternal = true;
          continue;
        case 8: // from
          if (inMeta) {
            inFrom = true;

            // Only an email sender type is recorded; other types leave the attribute key unset.
            value = tli.attribute("type");
            if (value != null && value.equals("email"))
              attributes.put(MessageScreen.attrTypeKey, value);

            // The label is written now, and the text handler appends the sender text after it.
            fromText = new StringBuffer("<BR/><BR/><B><font color=\"#87197D\">Sent by : </font></B>");
          }
          continue;
        case 9: // date
          if (inMeta) {
            inDateTag = true;
            dateText = new StringBuffer(" - ");
          }
          continue;
        case 10: // attachment
          if (inMeta) {
            inAttachment = true;

            // Both values come from the same tag: the id is kept in attributes and the name in
            // attachmentName.
            value = tli.attribute("id");
            attachmentName = tli.attribute("name");
            attributes.put("attachment", value);
            value = null;
          }
          continue;
        case 11: // to
          if (inMeta) {
            inTo = true;
            // Each to block starts its recipient and posted lists afresh.
            toText = null;
            postedText = null;
          }
          continue;
        case 12: // u - userid
          if (inMeta && inTo) {
            inUTag = true;
            // Names are appended as name + " ,", and the end of to deletes the final character.
            // For u tags ann and bob the buffer reads "ann ,bob ," and is printed as "ann ,bob ".
            if (toText == null) toText = new StringBuffer("");

            name = tli.attribute("name");
            toText.append(name + " ," );
            name = null;
          }
          continue;
        case 13: // c - channel_id
          if (inMeta && inTo) {
            inCTag = true;
            if (postedText == null) postedText = new StringBuffer("");

            name = tli.attribute("name");
            postedText.append(name + " ,");
            name = null;
          }
          continue;
        case 14: // b - blog_id
          // A b or m tag writes its own line straight into content and takes any pending date text
          // with it, so the end of to does not print the date again.
          if (inMeta && inTo) {
            inBTag = true;
            name = tli.attribute("name");
            content.append("<BR/><BR/><B><font color=\"#87197D\">Posted on : </font></B>" + name);
            if (dateText != null) {
              content.append(dateText);
              dateText = null;
            }
            name = null;
          }
          continue;
        case 15: // m
          if (inMeta && inTo) {
            inMTag = true;
            name = tli.attribute("name");

            content.append("<BR/><BR/><B><font color=\"#87197D\">Comment Posted On Mess : </font></B>" + name);
            if (dateText != null) {
              content.append(dateText);
              dateText = null;
            }
            name = null;
          }
          continue;
        case 16: // share_chan
          if (inMeta)
            inShareChan = true;
          continue;
        case 17: // share_blog
          if (inMeta)
            inShareBlog = true;
          continue;
        case 18: // invite_comm
          if (inMeta)
            inInviteComm = true;
          continue;
        case 19: // mesg_id
          if (inMeta)
            inMesgId = true;
          continue;
        case 20: // reminder_res
        {
          // Only a succ result with a non-empty text and a link sets the link on MessageScreen;
          // any other mode does nothing.
          value = tli.attribute("mode");
          if (value.equals("succ")) {
            String l = tli.attribute("text");
            String v = tli.attribute("link");

            if (l != null && v != null && l.length() > 0)
              MessageScreen.getInstance().setLink(l, v);
            l = null; v = null;
          }
          value = null;
        }
        continue;
        case 21: // select
          if (inContent) {
            inSelect = true;
            // The select's name, label and icon are kept in the page's name, selectLabel and
            // selectIcon fields.
            currentPage.name = tli.attribute("name");
            currentPage.selectLabel = tli.attribute("label");
            currentPage.selectIcon = tli.attribute("icon");
          }
          continue;
        case 22: // option
          // Options are read only inside a select and do not nest. The options vector is made
          // here, but the option itself is added at its end tag.
          if (inSelect && !inOption) {
            inOption = true;
            if (currentPage.options == null)
              currentPage.options = new Vector(5, 3);
            currentOption = parseOption(tli);
          }

          continue;
        case 23: // waml_action
          // A waml_action does not nest; its end tag decides where the finished action goes.
          if (!inAction) {
            inAction = true;
            currentAction = parseAction(tli);
          }
          continue;
        case 24: // input
          // Inputs do not nest; the end tag files the finished input.
          if (!inInput) {
            inInput = true;
            currentInput = parseInput(tli);
          }

          continue;
        case 25: // a
        {
          if (inContent) {
            inLink = true;

            // The page parse type decides how a link is kept. On form pages it becomes a pending
            // type 4 FeedItem named by its waml_action attribute. On html pages the tag is copied
            // into detail with escaped attribute values. On other types only inLink is set.
            if (currentPage.parseType.equals("form"))
              currentFormAction = new FeedItem(tli.attribute("waml_action"),
                  (byte) 4);
            else if (currentPage.parseType.equals("html")) {
              StringBuffer temp = new StringBuffer(currentPage.detail);
              appendTag(tli, sv, temp, true);
              currentPage.detail = temp.toString();
              temp = null;
            }
          } else
            appendOpenTag(tli, sv);

          continue;
        }
        case 26: // BR
          if (inContent) {
            if (currentPage.parseType.equals("form")) {
              // On form pages a line break is an entry of its own, so it keeps its place among the
              // inputs and links.
              FeedItem fi = new FeedItem("BR", "BR",
                  null, "BR",
                  null, null,
                  null, null);

              if (currentPage.entries == null)
                currentPage.entries = new Vector(5, 3);
              currentPage.entries.addElement(fi);
              fi = null;
            } else {
              if (currentPage.detail == null) {
                currentPage.detail = "";
              }
              currentPage.detail = currentPage.detail.concat("<BR>");
            }
          } else {
            appendOpenTag(tli, sv);
          }
          continue;
        case 27: // waml_title
          // waml_title, waml_date and waml_author only set flags; the text handler stores their
          // text, and only inside page content.
          inTitle = true;
          continue;
        case 28: // waml_date
          inWamlDate = true;
          continue;
        case 29: // waml_author
          inAuthor = true;
          continue;
        case 30: // channel_message
          // The byte is the category code used throughout this class: 0 contact, 1 inbox, 2
          // channel, 3 blog, 4 community.
          parseItemStatus(tli, (byte) 2);
          continue;
        case 31: // blog_message
          parseItemStatus(tli, (byte) 3);
          continue;
        case 32: // community_message
          parseItemStatus(tli, (byte) 4);
          continue;
        case 33: // contact_message
          parseItemStatus(tli, (byte) 0);
          continue;
        case 34: // inbox_message
          parseItemStatus(tli, (byte) 1);
          continue;
        case 35: // mesg
          if (!inMesg) {
            // parseMessage reads tokens itself up to the closing mesg, and the main loop resumes
            // after it. Appending needs pendingMessages, which only a non-failing *_message status
            // tag creates.
            inMesg = true;
            Codec message = parseMessage(tli);
            
            pendingMessages.addElement(message);
            messageCount++;
            message = null;
          }
          continue;
        case 36: // chan_umesgcount
          // Counts are stored only while a successful response is open.
          if (responseOk)
            storeItemValue(tli, (byte) 2);
          continue;
        case 37: // blog_umesgcount
          if (responseOk)
            storeItemValue(tli, (byte) 3);
          continue;
        case 38: // inbox_umesgcount
          if (responseOk)
            storeItemValue(tli, (byte) 1);
          continue;
        case 39: // contact_umesgcount
          if (responseOk)
            storeItemValue(tli, (byte) 0);
          continue;
        case 40: // community_umesgcount
          if (responseOk)
            storeItemValue(tli, (byte) 4);
          continue;
        case 41: // address_book
          inAddressBook = true;
          continue;
        case 42: // full_sync_begin
          if (responseOk && headerOk) {
            // trans_id and deviceid must be decimal numbers, or Long.parseLong throws
            // NumberFormatException and the parse ends. The stores are rebuilt before the account
            // is saved, and sending stays switched on until full_sync_end.
            transactionId = tli.attribute("trans_id");
            String fetchCount = tli.attribute("num");
            String user = tli.attribute("user");
            String pass = tli.attribute("pass");
            String deviceId = tli.attribute("deviceid");

            WirkleStore.rebuildStores(Long.parseLong(deviceId));
            long tempId = Long.parseLong(transactionId);
            WirkleStore.saveAccount(tempId, user, pass, fetchCount);

            MessageScreen.getInstance().setSending(true);
            sv = fetchCount = user = pass = deviceId = null;
          }
          continue;
        case 43: // full_sync_end
          if (responseOk && headerOk) {
            // Sending is switched off before the sequence for this trans_id is committed.
            transactionId = tli.attribute("trans_id");
            MessageScreen.getInstance().setSending(false);
            long tempId = Long.parseLong(transactionId);
            WirkleStore.commitSequence(tempId);
          }
          continue;
        case 44: // login_info
          if (responseOk && headerOk) {
            String user = tli.attribute("user");
            String pass = tli.attribute("pass");

            WirkleStore.saveCredentials(user, pass);

            user = pass = null;
          }
          continue;
        case 45: // cache_update
          if (responseOk && headerOk) {
            // Here trans_id is parsed as a short, so it must lie between -32768 and 32767.
            String id = tli.attribute("trans_id");
            String n = tli.attribute("url");
            String v = tli.attribute("value");
            WirkleStore.saveNamedRecord(Short.parseShort(id),
                n, v);

            id = null;
            n = v = null;
          }
          continue;
        case 46: // inbox_add
          // The start tag only reads attributes into the transaction fields; the store is written
          // at the end tag.
          if (responseOk && headerOk)
            readMessageInfo(tli, (byte) 1);
          continue;
        case 47: // chan_add.
          if (responseOk && headerOk)
            readMessageInfo(tli, (byte) 2);
          continue;
        case 48: // blog_add:
          if (responseOk && headerOk)
            readMessageInfo(tli, (byte) 3);
          continue;
        case 49: // community_add:
          if (responseOk && headerOk)
            readMessageInfo(tli, (byte) 4);
          continue;
        case 50: // contact_add
          if (responseOk && headerOk)
            readMessageInfo(tli, (byte) 0);
          continue;
        case 51: // chan_del
          // A deletion needs only trans_id and item; the end tag performs the delete.
          if (responseOk && headerOk)
            readTransactionItem(tli);
          continue;
        case 52: // blog_del
          if (responseOk && headerOk)
            readTransactionItem(tli);
          continue;
        case 53: // community_del
          if (responseOk && headerOk)
            readTransactionItem(tli);
          continue;
        case 54: // contact_del
          if (responseOk && headerOk)
            readTransactionItem(tli);
          continue;
        case 55: // chan_settings
          // Settings are kept as raw strings until the end tag passes them on.
          if (responseOk && headerOk)
            readSettings(tli);
          continue;
        case 56: // blog_settings
          if (responseOk && headerOk)
            readSettings(tli);
          continue;
        case 57: // community_settings
          if (responseOk && headerOk)
            readSettings(tli);
          continue;
        case 58: // contact_settings
          if (responseOk && headerOk)
            readSettings(tli);
          continue;
        case 59: // inbox_mesg_transaction
          if (responseOk && headerOk) {
            // Looks up the inbox record index of the first message id before parsing.
            // parseWelcomeItem must run before Long.parseLong(transactionId) because it is what
            // sets transactionId from this tag.
            int recordId = WirkleStore.findRecordIndex((byte) 1,
                WirkleStore.getFirstMessageId());

            Codec msg = parseWelcomeItem(tli, recordId);
            WirkleStore.commitEntry(Long.parseLong(transactionId),
                msg, recordId);
            msg = null;
          }
          continue;
        case 60: // message_chunk
          if (responseOk && inBody) {
            // The chunk attributes are read now; text and tags up to the end tag collect in
            // chunkBuffer.
            inMessageChunk = true;
            readChunkInfo(tli);
            tli.holdNext = true;
          }
          continue;
        case 61: // IMG
          // Inside page content, form pages get a type 6 FeedItem holding the SRC value, and other
          // pages get the tag copied into detail.
          if (inContent) {
            value = tli.attribute("SRC");

            if (inContent) {
              if (currentPage.parseType.equals("form")) {
                FeedItem fi = new FeedItem(value, (byte) 6);

                if (currentPage.entries == null)
                  currentPage.entries = new Vector(5, 3);
                currentPage.entries.addElement(fi);
                fi = null;
              } else {
                if (currentPage.detail == null) {
                  currentPage.detail = "";
                }

                StringBuffer temp = new StringBuffer(currentPage.detail);
                appendTag(tli, sv, temp, true);
                currentPage.detail = temp.toString();
                temp = null;
              }
            } else {
              if (inMessageChunk) {
                if (chunkBuffer == null)
                  chunkBuffer = new StringBuffer();

                appendTag(tli, sv, chunkBuffer, true);
              }
            }
          } else if (inMessageChunk) {
            // In a message chunk the SRC is passed through extractText and queued for download,
            // and the tag is added to chunkBuffer with its attribute values unescaped.
            value = tli.attribute("SRC");
            value = MessageScreen.getInstance().extractText(value);
            // Queue the image for download.
            ThreadManager.getInstance().queueImage(value);

            if (inContent) {
              if (currentPage.detail == null) {
                currentPage.detail = "";
              }
              
              StringBuffer temp = new StringBuffer(currentPage.detail);
              appendTag(tli, sv, temp, true);
              currentPage.detail = temp.toString();
              temp = null;
            } else {
              if (inMessageChunk) {
                if (chunkBuffer == null)
                  chunkBuffer = new StringBuffer();

                appendTag(tli, sv, chunkBuffer, false);
              }
            }
          } else
            appendOpenTag(tli, sv);
          break;
        default:
          // Any other tag is echoed as markup into the buffer of the active context, as chosen by
          // appendOpenTag.
          appendOpenTag(tli, sv);
          continue;
        }
      } else if (nextType == 3) {
        // ---- Page related ----
        sv = tli.name();
        tagVal = tagCodes.get(sv);
        tagCode = tagVal == null ? -1 : ((Short)tagVal).shortValue();

        switch (tagCode) {
        case 1: // waml_page
          inPage = false;
          continue;
        case 2: // waml_content
          // For image pages the detail text is base64; it is decoded into the page icon before the
          // page is stored.
          if (inPage) {
            if (currentPage.parseType.equals("image") &&
                currentPage.detail != null) {
              byte[] bytes = MessageScreen.base64Decode(currentPage.detail);

              currentPage.icon = Image.createImage(bytes, 0, bytes.length);
              bytes = null;
              currentPage.detail = null;
            }

            // Pages are stored in attributes under their name; a later page with the same name
            // replaces the earlier one.
            attributes.put(
                currentPage.name, currentPage);
          }
          // Cleared even outside a page, so a stray end tag also drops the page being built.
          inContent = false;
          currentPage = null;
          continue;
        case 3: // waml_meta
          // Closes meta collection and appends the sender line and any remaining date text to
          // content. Without a sender, the date gets a plain Date label of its own.
          inMeta = false;
          if (preserveSpace) {
            tli.holdNext = false;
          }

          boolean printedFrom = false;
          boolean printedTo = false;
          boolean printedDate = false;

          StringBuffer newContent = new StringBuffer("");
          if (fromText != null) {
            printedFrom = true;
            newContent.append(fromText);
          }

          if (dateText != null) {
            if (!printedFrom)
              newContent.append("<BR/>Date : ");
            newContent.append(dateText);
          }

          // content already exists when meta was started normally; the fallback keeps the result
          // non-null otherwise.
          if (content != null) {
            content.append(newContent);
            newContent = null;
          } else
            content = newContent;

          newContent = null;
          continue;
        case 4: // mirage_response
          // Once the response closes, every tag that requires responseOk is ignored.
          responseOk = false;
          continue;
        case 5: // mirage_header
          headerOk = false;
          continue;
        case 6: // mirage_body
          inBody = false;
          continue;
        case 8: // from
          if (inMeta)
            inFrom = false;
          continue;
        case 9: // date
          if (inMeta)
            inDateTag = false;
          continue;
        case 10: // attachment
          if (inMeta)
            inAttachment = false;
          continue;
        case 12: // u - userid
          if (inMeta)
            inUTag = false;
          continue;
        case 13: // c - channel_id
          if (inMeta)
            inCTag = false;
          continue;
        case 14: // b - blog_id
          if (inMeta)
            inBTag = false;
          continue;
        case 15: // m
          if (inMeta)
            inMTag = false;
          continue;
        case 11: // to
          if (inMeta) {
            // Writes the collected recipients and posts. For example, u ann and c news give the
            // Sent to label, "ann ", then ", " and "news ", followed on the same line by any date
            // text still pending. With neither list present, the date gets its own Date label.
            inTo = false;

            printedFrom = false;
            printedTo = false;
            printedDate = false;

            if (toText != null) {
              toText.deleteCharAt(toText.length() - 1);
              content.append("<BR/><BR/><B><font color=\"#87197D\">Sent to : </font></B>");
              content.append(toText);
              toText = null;
              printedTo = true;
            }

            if (postedText != null) {
              postedText.deleteCharAt(postedText.length() - 1);

              if (!printedTo) {
                content.append("<BR/><BR/><B><font color=\"#87197D\">Posted on : </font></B>");
              } else {
                content.append(", ");
              }
              content.append(postedText);
              postedText = null;
              printedFrom = true;
            }

            if (dateText != null) {
              if (!printedTo && !printedFrom)
                content.append("<BR/><B><font color=\"#87197D\">Date : </font></B>" + dateText);
              else
                content.append(dateText);
              dateText = null;

              printedDate = true;
            }
          }
          continue;
        case 16: // share_chan
          if (inMeta)
            inShareChan = false;
          continue;
        case 17: // share_blog
          if (inMeta)
            inShareBlog = false;
          continue;
        case 18: // invite_comm
          if (inMeta)
            inInviteComm = false;
          continue;
        case 19: // mesg_id
          if (inMeta)
            inMesgId = false;
          continue;
        case 21: // select
          inSelect = false;
          continue;
        case 22: // option
          // Options are added to the page only inside content; currentOption is dropped in either
          // case.
          if (inContent)
            currentPage.options.addElement(currentOption);
          inOption = false;
          currentOption = null;
          continue;
        case 23: // waml_action
          // A finished action goes to the open option's children, else to the page's actions.
          // Outside both it is stored in attributes by title, unless its unread flag is set.
          if (inOption) {
            if (currentOption.children == null)
              currentOption.children = new Vector(3, 2);

            currentOption.children.addElement(currentAction);
          } else if (inContent) {
            if (currentPage.actions == null)
              currentPage.actions = new Vector(5, 3);

            currentPage.actions.addElement(currentAction);
          }
          else {
            if (! currentAction.unread)
              attributes.put(
                  currentAction.title, currentAction);
          }
          inAction = false;
          currentAction = null;
          continue;
        case 24: // input
          inInput = false;
          // A hidden input sets the option's or page's flag. A button registers its attachment in
          // buttonActions alongside the page entries.
          if (inOption) {
            if (currentOption.replies == null)
              currentOption.replies = new Vector(3, 2);
            currentOption.replies.addElement(currentInput);

            if (currentInput.itemId.equals("hidden"))
              currentOption.hidden = true;

          } else if (inContent) {
            if (currentPage.entries == null)
              currentPage.entries = new Vector(5, 3);
            currentPage.entries.addElement(currentInput);

            if (currentInput.itemId.equals("hidden"))
              currentPage.hasHiddenInput = true;
            else if (currentInput.itemId.equals("button")) {
              if (currentPage.buttonActions == null) {
                currentPage.buttonActions = new Vector(4, 3);
              }
              currentPage.buttonActions.addElement(currentInput.attachment);
            }
          }

          currentInput = null;
          continue;
        case 25: // a
        {
          // When inLink is false, the opening a was echoed as markup, so the closing tag is echoed
          // the same way.
          if (inLink) {
            if (inContent) {
              // The pending form action is added both as an entry and, through its attachment, to
              // buttonActions.
              if (currentPage.parseType.equals("form")) {
                if (currentPage.entries == null)
                  currentPage.entries = new Vector(5, 3);
                currentPage.entries.addElement(currentFormAction);
                if (currentPage.buttonActions == null) {
                  currentPage.buttonActions = new Vector(4, 3);
                }
                currentPage.buttonActions.addElement(currentFormAction.attachment);
              } else {
                if (currentPage.detail == null) {
                  currentPage.detail = "";
                }

                 currentPage.detail = currentPage.detail.concat("</a>");
              }
            }
            inLink = false;
            currentFormAction = null;
          } else {
            appendCloseTag(tli, sv);
          }

          continue;
        }
        case 27: // waml_title
          // On list pages the collected title, which may include echoed markup, is reduced by
          // extractText.
          if ((currentPage.title != null) && currentPage.parseType.equals("list")) {
            currentPage.title = MessageScreen.getInstance().extractText(currentPage.title);
          }
          inTitle = false;
          continue;
        case 28: // waml_date
          inWamlDate = false;
          continue;
        case 29: // waml_author
          inAuthor = false;
          continue;
        case 30: // channel_message
        {
          // Each *_message block hands its messages to storeMessages and replaces resultItems, so
          // only the last block's result remains.
          if (pendingMessages != null) {
            resultItems = WirkleStore.storeMessages(pendingMessages, fanFollowing);
            pendingMessages = null;
          }
        }
        continue;
        case 31: // blog_message
        {
          if (pendingMessages != null) {
            resultItems = WirkleStore.storeMessages(pendingMessages, fanFollowing);
            pendingMessages = null;
          }
        }
        continue;
        case 32: // community_message
        {
          if (pendingMessages != null) {
            resultItems = WirkleStore.storeMessages(pendingMessages, fanFollowing);
            pendingMessages = null;
          }
        }
        continue;
        case 33: // contact_message
        {
          if (pendingMessages != null) {
            resultItems = WirkleStore.storeMessages(pendingMessages, fanFollowing);
            pendingMessages = null;
          }
        }
        continue;
        case 34: // inbox_message
        {
          if (pendingMessages != null) {
            resultItems = WirkleStore.storeMessages(pendingMessages, fanFollowing);
            pendingMessages = null;
          }
        }
        continue;
        case 35: // mesg
          if (inMesg)
            inMesg = false;
          continue;
        case 41: // address_book
          // pendingAddress holds the last text seen inside the address book, or null if there was
          // none.
          WirkleStore.addAddressList(pendingAddress);
          inAddressBook = false;
          pendingAddress = null;
          continue;
        case 44: // login_info
          continue;
        case 46: // inbox_add
          // The ids parsed here come from readMessageInfo at the start tag: transactionId must fit
          // in a short and itemId in a long.
          if (responseOk && headerOk) {
            WirkleStore.addChannelMessage(Short.parseShort(transactionId),
                Long.parseLong(itemId), itemName, fullName, flags,
                (byte) 1, unreadCount);
          }
          continue;
        case 47: // chan_add
          if (responseOk && headerOk) {
            WirkleStore.addChannelMessage(Short.parseShort(transactionId),
                Long.parseLong(itemId), itemName, fullName, flags,
                (byte) 2, unreadCount);

            // Resets the ids, name and flags. fullName and unreadCount keep their values until the
            // next readMessageInfo overwrites them.
            clearTransaction();
          }
          continue;
        case 48: // blog_add
          if (responseOk && headerOk) {
            WirkleStore.addChannelMessage(Short.parseShort(transactionId),
                Long.parseLong(itemId), itemName, fullName, flags,
                (byte) 3, unreadCount);

            clearTransaction();
          }
          continue;
        case 49: // community_add
          if (responseOk && headerOk) {
            WirkleStore.addChannelMessage(Short.parseShort(transactionId),
                Long.parseLong(itemId), itemName, fullName, flags,
                (byte) 4, unreadCount);

            clearTransaction();
          }
          continue;
        case 50: // contact_add
          if (responseOk && headerOk) {
            // No unread count is passed for contacts.
            WirkleStore.addChannelMessage(Short.parseShort(transactionId),
                Long.parseLong(itemId), itemName, fullName, flags,
                (byte) 0, null);

            clearTransaction();
          }
          continue;
        case 51: // chan_del
          if (responseOk && headerOk) {
            WirkleStore.deleteMessage(Short.parseShort(transactionId),
                Long.parseLong(itemId), (byte) 2);
            clearTransaction();
          }

          continue;
        case 52: // blog_del
          if (responseOk && headerOk) {
            WirkleStore.deleteMessage(Short.parseShort(transactionId),
                Long.parseLong(itemId), (byte) 3);
            clearTransaction();
          }

          continue;
        case 53: // community_del
          if (responseOk && headerOk) {
            WirkleStore.deleteMessage(Short.parseShort(transactionId),
                Long.parseLong(itemId), (byte) 4);

            clearTransaction();
          }
          continue;
        case 54: // contact_del
          if (responseOk && headerOk) {
            WirkleStore.deleteMessage(Short.parseShort(transactionId),
                Long.parseLong(itemId), (byte) 0);

            clearTransaction();
          }

          continue;
        case 55: // chan_settings
          if (responseOk && headerOk) {
            // Settings are handed over as the raw strings read at the start tag; only
            // contact_settings also passes syncValue.
            WirkleStore.updateMessage(Short.parseShort(transactionId),
                Long.parseLong(itemId), visibleValue, memberVisibleValue,
                moderatorValue, blockValue, null,
                (byte) 2);
          }

          continue;
        case 56: // blog_settings
          if (responseOk && headerOk) {
            WirkleStore.updateMessage(Short.parseShort(transactionId),
                Long.parseLong(itemId), visibleValue, memberVisibleValue,
                moderatorValue, blockValue, null,
                (byte) 3);
          }

          continue;
        case 57: // community_settings
          if (responseOk && headerOk) {
            WirkleStore.updateMessage(Short.parseShort(transactionId),
                Long.parseLong(itemId), visibleValue, memberVisibleValue,
                moderatorValue, blockValue, null,
                (byte) 4);
          }

          continue;
        case 58: // contact_settings
          if (responseOk && headerOk) {
            WirkleStore.updateMessage(Short.parseShort(transactionId),
                Long.parseLong(itemId), visibleValue, memberVisibleValue,
                moderatorValue, blockValue, syncValue,
                (byte) 0);
          }

          continue;
        case 60: // message_chunk
          if (responseOk && inBody) {
            inMessageChunk = false;

            // Only a succ chunk with collected content produces a result: a two-element vector
            // holding the message id as a Long and the chunk text. resultMode is cleared only in
            // that case.
            if (resultMode != null && resultMode.equals("succ")) {
              if (chunkBuffer != null) {
                transactionResult = new Vector(5, 2);
                transactionResult.addElement(new Long(mesgId));
                transactionResult.addElement(chunkBuffer.toString());
                chunkBuffer = null;
                resultMode = null;
              }
            }

            // holdNext is cleared only when the chunk was open under a successful body, matching
            // where the start tag set it.
            tli.holdNext = false;
          }
          continue;
        default:
          // Unhandled closing tags are echoed into the same buffer as their opening tags.
          appendCloseTag(tli, sv);
        continue;
        }
      } else if (nextType == 4) {
        sv = tli.text();
        // Text made only of whitespace is skipped entirely.
        String test = sv.trim();

        if (sv != null && !test.equals("")) {
          // Text routing follows a fixed priority: meta first, then page content, then the message
          // chunk, then the address book.
          if (inMeta) {
            if (sv.equals(" "))
              continue;

            if (inFrom) {
              // The sender text goes into fromText and is also stored under fromKey; if the text
              // arrives in several pieces, the key keeps only the last one.
              fromText.append(sv);
              attributes.put(MessageScreen.fromKey, sv);
            } else if (inDateTag) {
              dateText.append(sv);
            } else if (!inAttachment &&
                !inTo && !inUTag && !inCTag &&
                !inBTag && !inMTag) {
              // Only meta text outside the attachment, to, u, c, b and m tags reaches here. Share,
              // invite and address values are stored by flag, and mesg_id text is dropped.
              if (inShareChan)
                attributes.put("share_chan", sv);
              else if (inShareBlog)
                attributes.put("share_blog", sv);
              else if (inMesgId)
                ; // mesg_id text is not stored
              else if (inInviteComm)
                attributes.put("invite_comm", sv);
              else if (inAddressBook) {
                pendingAddress = sv;
              } else {
                if (content == null) content = new StringBuffer();
                content.append(sv);
              }
            }
          } else if (inContent) {
            if (inLink) {
              // Form links use their text as the action footer, replacing any earlier text; html
              // and other links add it to detail.
              if (currentFormAction != null)
                currentFormAction.footer = sv;
              else if (inContent) {
                if (currentPage.detail == null) {
                  currentPage.detail = "";
                }

                currentPage.detail = currentPage.detail.concat(sv);
              }
            } else if (inTitle) {
              if (currentPage.title == null) {
                currentPage.title = "";
              }

              // Title text accumulates, while date and author keep only their last text piece.
              currentPage.title = currentPage.title.concat(sv);
            } else if (inWamlDate) {
              currentPage.date = sv;
            } else if (inAuthor) {
              currentPage.author = sv;
            } else {
              if (currentPage.detail == null) {
                currentPage.detail = sv;
              } else {
                currentPage.detail = currentPage.detail.concat(sv);
              }
            }
          } else if (inMessageChunk) {
            if (chunkBuffer == null) {
              chunkBuffer = new StringBuffer();
            }

            chunkBuffer.append(sv);
          } else if (inAddressBook) {
            pendingAddress = sv;
          }

          sv = null;
        }
      }
      nextType = -1;
    }
    tli = null;
  }

  // Builds the info for a waml_content block.
  private ChannelInfo parsePage(LineInfo tli)
  {
    // parsetype must be present because it is compared with equals. Only message pages read type,
    // action and a timeout, which must parse as a short; every other parse type keeps just the
    // name and parse type.
    ChannelInfo ti = null;
    String s = tli.attribute("parsetype");
    String n = tli.attribute("name");

    if (s.equals("message")) {
      String t = tli.attribute("type");
      String action =  tli.attribute("action");
      String to = tli.attribute("timeout");
      short timeout = Short.parseShort(to);

      ti = new ChannelInfo(n, s, t, action, timeout);
      to = null; t = null; action = null;
    } else
      ti = new ChannelInfo(n, s);

    s = null; n = null;
    return ti;
  }

  /**
   * Wraps the value, label and icon attributes of an option tag; the action and input end tags add
   * children and replies later.
   */
  private FeedItem parseOption(LineInfo tli)
  {
    FeedItem fi = null;
    String v = tli.attribute("value");
    String l = tli.attribute("label");
    String i = tli.attribute("icon");

    fi = new FeedItem(v, l, i);
    v = null; l = null; i = null;
    return fi;
  }

  /**
   * Picks the first link attribute present, in the order link, internal_link, app_link, and
   * records which one as linkType. For a tag with both internal_link and app_link, v holds the
   * internal_link value and linkType is 2.
   */
  private FeedItem parseAction(LineInfo tli)
  {
    FeedItem fi = null;
    byte linkType = 0;
    boolean noLink = false;
    String t, v, p, method, it, l, i, align;
    align = null; t = null; v = null; p = null; method = null; it = null;
    l = null; i = null;

    t = tli.attribute("name");
    v = tli.attribute("link");

    // Link type: 1 = link, 2 = internal_link, 3 = app_link
    if (v == null) {
      v = tli.attribute("internal_link");

      if (v == null) {
        v = tli.attribute("app_link");

        if (v == null) {
          noLink = true;
        } else
          linkType = 3;
      } else
        linkType = 2;
    } else
      linkType = 1;

    // v is null exactly when noLink is true; such an action keeps only its name.
    if (v == null) {
      it = tli.attribute("name");
      fi = new FeedItem(it, noLink);
      it = null;
      return fi;
    }

    l = tli.attribute("label");
    method = tli.attribute("method");
    i = tli.attribute("order");
    align = tli.attribute("align");

    boolean passInput = false;
    // Only the presence of passinput matters, not its value.
    if (tli.attribute("passinput") == null) passInput = false;
    else passInput = true;

    fi = new FeedItem(t, l, noLink, linkType,
        i, v, method, passInput, align);

    t = null; v = null; p = null; method = null;
    it = null; l = null; i = null; align = null;

    return fi;
  }

  /**
   * Passes the eight attributes of an input tag to FeedItem in a fixed order.
   */
  private FeedItem parseInput(LineInfo tli)
  {
    FeedItem fi = null;
    String type = tli.attribute("type");
    String name = tli.attribute("name");
    String value = tli.attribute("value");
    String label = tli.attribute("label");
    String heading = tli.attribute("heading");
    String mandatory = tli.attribute("mandatory");
    String checked = tli.attribute("checked");
    String action = tli.attribute("waml_action");

    fi = new FeedItem(type, name, value, label, heading, mandatory, checked, action);
    type = null; name = null; value = null;
    label = null; heading = null; mandatory = null;
    checked = null; action = null;
    return fi;
  }

  /**
   * item and pending are parsed before the mode is checked, so both must be numeric even for a
   * failed status, or parsing stops with NumberFormatException.
   */
  private void parseItemStatus(LineInfo tli, byte type) {
    StringBuffer buf = null;
    Codec cd = new Codec ((byte) 0);
    cd.category = type;
    cd.messageId = Long.parseLong(tli.attribute("item"));
    cd.sync = Integer.parseInt(tli.attribute("pending"));

    String mode = tli.attribute("mode");
    if (mode.equals("fail")) {
      // A failure becomes an error string of the form id:category:reason; item 42 in category 2
      // with reason late gives "42:2:late".
      buf = new StringBuffer(cd.messageId + ":" + type + ":");
      buf.append(tli.attribute("reason"));

      if (errors == null) {
        errors = new Vector(2, 2);
      }
      errors.addElement(buf.toString());
      buf = null; mode = null; cd = null;
      return;
    } else {
      // A success starts a new message vector with this status entry first, replacing any vector
      // not yet stored; the mesg tags that follow are appended after it.
      pendingMessages = new Vector(6, 3);

      mode = null;
      cd.timestamp = 0;
      pendingMessages.addElement(cd);
      cd = null;
    }
  }

  // Sync transaction processing
  private void readMessageInfo(LineInfo tli, byte type) {
    // Reads the common fields of an *_add tag. In flags, 1 marks visible; for communities, 8 marks
    // moderator and 2 marks member visibility, so all three true gives 1 | 8 | 2 = 11. The other
    // categories ignore those two attributes.
    transactionId = tli.attribute("trans_id");
    itemId = tli.attribute("item");
    itemName = tli.attribute("name");
    unreadCount = tli.attribute("umesgcount");
    String v = tli.attribute("visible");
    fullName = tli.attribute("fullname");

    if (v != null && v.equals("true"))
      flags = 1;
    else
      flags = 0;

    // Communities carry moderator and member visibility flags.
    if (type == 4) {
      v = tli.attribute("moderator");
      if (v != null) {
        if (v.equals("true")) {
          flags |= 8;
          v = null;
        }
      }

      v = tli.attribute("member_visible");
      if (v != null) {
        if (v.equals("true")) {
          flags |= 2;
          v = null;
        }
      }
    }
    v = null;
  }

  /**
   * A delete needs only the ids; itemName and the other fields keep their earlier values.
   */
  private void readTransactionItem(LineInfo tli) {
    transactionId = tli.attribute("trans_id");
    itemId = tli.attribute("item");
  }

  /**
   * Overwrites every field that the *_settings end tags pass to updateMessage.
   */
  private void readSettings(LineInfo tli) {
    transactionId = tli.attribute("trans_id");
    itemId = tli.attribute("item");
    itemName = tli.attribute("name");
    visibleValue = tli.attribute("visible");
    moderatorValue = tli.attribute("moderator");
    memberVisibleValue = tli.attribute("member_visible");
    blockValue = tli.attribute("block");
    syncValue = tli.attribute("sync");
  }

  /**
   * Only a succ result is kept. The key combines item and category, so item 7 of category 2 is
   * stored under "7:2", and a repeat replaces the earlier value.
   */
  private void storeItemValue(LineInfo tli, byte type) {
    String i = tli.attribute("item");
    String mode = tli.attribute("mode");

    if (mode.equals("succ")) {
      String val = tli.attribute("value");

      if (itemValues == null)
        itemValues = new Hashtable();
      itemValues.put(i + ":" + type, val);
    }
    mode = null;
    i = null;
  }

  /**
   * mesg_id must parse as a long; type, mode and reason are kept as strings, and only mode is
   * checked later.
   */
  private void readChunkInfo(LineInfo tli) {
    mesgId = Long.parseLong(tli.attribute("mesg_id"));
    mesgType = tli.attribute("type");
    resultMode = tli.attribute("mode");
    resultReason = tli.attribute("reason");
  }

  private void clearTransaction() {
    transactionId = null;
    itemId = null;
    itemName = null;
    flags = 0;
  }

  /**
   * Consumes tokens directly from the shared tokenizer until </mesg> or the end of input,
   * rebuilding the inner markup as the message title. Each attribute is written with a leading and
   * a trailing space and no escaping, so <p class="x"> becomes <p class="x" >. Blank text is
   * dropped.
   */
  private Codec parseMessage(LineInfo tli) throws Exception {
    tli.holdNext = true;
    Codec cd = new Codec((byte) 1);
    cd.messageId = Long.parseLong(tli.attribute("item"));
    cd.timestamp = Long.parseLong(tli.attribute("time"));

    int nextType = -1;
    String sv, value;
    StringBuffer mesg = new StringBuffer();

    while ((nextType = tli.next()) != 1) {
      // inMesg is true on entry because the caller sets it first; it turns false when the closing
      // mesg is read.
      if (!inMesg)
        break;

      if (nextType == 2) {
        sv = tli.name();

        mesg.append("<");
        mesg.append(tli.name());
        int attrs = tli.attrCount();

        if (attrs == 0) {
          sv = null;
          mesg.append(">");
          continue;
        }

        for (int x = 0; x < attrs; x++) {
          mesg.append(" ");
          mesg.append(tli.attrName(x) + "=");
          mesg.append("\"" + tli.attrValue(x) + "\" ");
        }
        mesg.append(">");
        sv = null;
      } else if (nextType == 3) {
        sv = tli.name();
        if (sv.equals("mesg")) {
          sv = null;
          inMesg = false;
          break;
        } else {
          mesg.append("</" + sv + ">");
        }
        sv = null;
      } else if (nextType == 4) {
        sv = tli.text();
        String st = sv.trim();

        if (st != null && !st.equals("")) {
          mesg.append(sv);
          st = null;
          sv = null;
        }
      }
      nextType = -1;
    }

    // The timestamp comes from the time attribute, and flags is set to 1, as for the welcome item.
    cd.title = mesg.toString();
    cd.flags = 1;

    sv = null;
    tli.holdNext = false;
    return cd;
  }

  /**
   * Writes a start tag for s into content. With preserve set, each attribute value goes through
   * escapeXml first. A tag with no attributes is written bare, for example "<BR>".
   */
  private void appendTag(
      LineInfo tli,
      String s,
      StringBuffer content,
      boolean preserve
  ) {
    content.append("<");
    content.append(s);

    int attrs = tli.attrCount();
    if (attrs == 0) {
      content.append(">");
      return;
    }

    for (int x = 0; x < attrs; x++) {
      content.append(" ");
      content.append(tli.attrName(x) + "=");
      if (preserve)
        content.append("\"" + ThreadManager.getInstance().escapeXml(tli.attrValue(x)) + "\"");
      else
        content.append("\"" + tli.attrValue(x) + "\"");
    }

    content.append(">");
  }

  /**
   * Returns true when one of the five tracked names has been seen before; otherwise it marks the
   * name and returns false. Any other name always returns false. The flags are instance fields
   * that nothing here clears, so the check covers every document this instance parses.
   */
  private boolean markTagSeen(String sv) {
    if (sv.equals("waml_page")) {
      if (seenPage) return true;
      seenPage = true;
      return false;
    }

    if (sv.equals("waml_meta")) {
      if (seenMeta) return true;
      seenMeta = true;
      return false;
    }

    if (sv.equals("mirage_response")) {
      if (seenResponse) return true;
      seenResponse = true;
      return false;
    }

    if (sv.equals("mirage_header")) {
      if (seenHeader) return true;
      seenHeader = true;
      return false;
    }

    if (sv.equals("mirage_body")) {
      if (seenBody) return true;
      seenBody = true;
      return false;
    }

    return false;
  }

  /**
   * Builds the inbox entry for the welcome page. The time attribute serves as both timestamp and
   * message id, and trans_id is stored in transactionId as a side effect the caller relies on.
   */
  private Codec parseWelcomeItem(LineInfo tli, int recordId) {
    String welcomePage;

    transactionId = tli.attribute("trans_id");
    welcomePage = tli.attribute("welcome_page");
    long time = Long.parseLong(tli.attribute("time"));

    Codec cd = new Codec((byte) 1);
    cd.timestamp = time;
    cd.title = welcomePage;
    cd.messageId = time;
    cd.flags = 1;
    cd.recordId = recordId;

    return cd;
  }

  /**
   * Echoes an unhandled start tag into the active buffer in priority order: meta content, then
   * page title or detail, then the message chunk. Outside all three the tag is dropped.
   */
  private void appendOpenTag(LineInfo tli, String tag) {
    if (inMeta) {
      if (content == null) content = new StringBuffer();
      appendTag(tli, tag, content, true);
    } else if (inContent) {
      if (inTitle) {
        if (currentPage.title == null)
          currentPage.title = "";

        StringBuffer ds = new StringBuffer(currentPage.title);
        appendTag(tli, tag, ds, true);
        currentPage.title = ds.toString();
        ds = null;
      } else {
        if (currentPage.detail == null)
          currentPage.detail = "";

        StringBuffer ds = new StringBuffer(currentPage.detail);
        appendTag(tli, tag, ds, true);
        currentPage.detail = ds.toString();
        ds = null;
      }
    } else if (inMessageChunk) {
      if (chunkBuffer == null)
        chunkBuffer = new StringBuffer();

      appendTag(tli, tag, chunkBuffer, true);
    }
  }

  /**
   * Mirrors appendOpenTag for closing tags and uses the same priority, so open and close tags land
   * in the same buffer.
   */
  private void appendCloseTag(LineInfo tli, String tag) {
    if (inMeta) {
      if (content == null)
        content = new StringBuffer();

      content.append("</" + tag + ">");
    } else if (inContent) {
      if (inTitle) {
        if (currentPage.title == null) {
          currentPage.title = "";
        }

        currentPage.title = currentPage.title.concat(
            "</" + tag + ">");
      } else {
        if (currentPage.detail == null) {
          currentPage.detail = "";
        }

        currentPage.detail = currentPage.detail.concat(
            "</" + tag + ">");
      }
    } else if (inMessageChunk) {
      if (chunkBuffer == null)
        chunkBuffer = new StringBuffer();

      chunkBuffer.append("</" + tag + ">");
    }
  }

  /**
   * Fills the shared table only once; later parsers reuse it.
   */
  private void resetTagTable() {
    if (tagCodes != null)
      return;

    // A capacity of 65 leaves room for the 61 codes.
    tagCodes = new Hashtable(65);

    // PAGE related tag
    tagCodes.put("waml_page", new Short((short)1));
    tagCodes.put("waml_content", new Short((short)2));
    tagCodes.put("waml_meta", new Short((short)3));

    // RESPONSE related tag
    tagCodes.put("mirage_response", new Short((short)4));
    tagCodes.put("mirage_header", new Short((short)5));
    tagCodes.put("mirage_body", new Short((short)6));

    // META related tag
    tagCodes.put("internal", new Short((short)7));
    tagCodes.put("from", new Short((short)8));
    tagCodes.put("date", new Short((short)9));
    tagCodes.put("attachment", new Short((short)10));
    tagCodes.put("to", new Short((short)11));
    tagCodes.put("u", new Short((short)12));
    tagCodes.put("c", new Short((short)13));
    tagCodes.put("b", new Short((short)14));
    tagCodes.put("m", new Short((short)15));

    tagCodes.put("share_chan", new Short((short)16));
    tagCodes.put("share_blog", new Short((short)17));
    tagCodes.put("invite_comm", new Short((short)18));
    tagCodes.put("mesg_id", new Short((short)19));
    tagCodes.put("reminder_res", new Short((short)20));
    tagCodes.put("select", new Short((short)21));
    tagCodes.put("option", new Short((short)22));
    tagCodes.put("waml_action", new Short((short)23));
    tagCodes.put("input", new Short((short)24));
    tagCodes.put("a", new Short((short)25));
    // BR and IMG are upper case while a is lower case; Hashtable lookups must match the case
    // exactly.
    tagCodes.put("BR", new Short((short)26));
    tagCodes.put("waml_title", new Short((short)27));
    tagCodes.put("waml_date", new Short((short)28));
    tagCodes.put("waml_author", new Short((short)29));
    tagCodes.put("channel_message", new Short((short)30));
    tagCodes.put("blog_message", new Short((short)31));
    tagCodes.put("community_message", new Short((short)32));
    tagCodes.put("contact_message", new Short((short)33));
    tagCodes.put("inbox_message", new Short((short)34));
    tagCodes.put("mesg", new Short((short)35));
    tagCodes.put("chan_umesgcount", new Short((short)36));
    tagCodes.put("blog_umesgcount", new Short((short)37));
    tagCodes.put("inbox_umesgcount", new Short((short)38));
    tagCodes.put("contact_umesgcount", new Short((short)39));
    tagCodes.put("community_umesgcount", new Short((short)40));
    tagCodes.put("address_book", new Short((short)41));
    tagCodes.put("full_sync_begin", new Short((short)42));
    tagCodes.put("full_sync_end", new Short((short)43));
    tagCodes.put("login_info", new Short((short)44));
    tagCodes.put("cache_update", new Short((short)45));

    // Sync related tag
    tagCodes.put("inbox_add", new Short((short)46));
    tagCodes.put("chan_add", new Short((short)47));
    tagCodes.put("blog_add", new Short((short)48));
    tagCodes.put("community_add", new Short((short)49));
    tagCodes.put("contact_add", new Short((short)50));
    tagCodes.put("chan_del", new Short((short)51));
    tagCodes.put("blog_del", new Short((short)52));
    tagCodes.put("community_del", new Short((short)53));
    tagCodes.put("contact_del", new Short((short)54));
    tagCodes.put("chan_settings", new Short((short)55));
    tagCodes.put("blog_settings", new Short((short)56));
    tagCodes.put("community_settings", new Short((short)57));
    tagCodes.put("contact_settings", new Short((short)58));

    // Message specific tags
    tagCodes.put("inbox_mesg_transaction", new Short((short)59));
    tagCodes.put("message_chunk", new Short((short)60));
    tagCodes.put("IMG", new Short((short)61));
  }

}
