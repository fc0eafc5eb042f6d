/*
 * Holds one entry of a message or channel list. Each constructor fills a different subset of the
 * public fields and records the shape in kind: 3 for a message, 5 for a message with an attachment
 * name, 2 for leaf and category entries, 1 for an expander, and the caller's format byte for an
 * image item.
 */
import java.util.Vector;

public class FeedItem {
    // neutral message item
    public FeedItem(String itemId,
            String title,
            String sender,
            String url,
            String subject,
            String summary,
            String thumbnail,
            String attachname)
    {
        this.itemId = itemId;
        this.title = title;
        this.sender = sender;
        this.link = url;
        this.subject = subject;
        this.summary = summary;
        
        this.thumbnail = thumbnail;
        // kind starts at 3 and becomes 5 when an attachment name is given; the thumbnail is stored
        // either way.
        this.kind = 3;
        if ( attachname != null )
        {
        	this.attachment = attachname;
        	this.kind = 5;
        }
    }

    // image item
    public FeedItem(String image, byte format)
    {
    	this.attachment = image;
        // kind holds the format byte exactly as given.
        this.kind = format;
    }

    // leaf node
    public FeedItem(String title, String url, boolean isRead, byte level,
            String text, String time, String type, boolean link, String file)
    {
        this.title = title;
        this.link = url;
        // isRead is stored in unread without negation, and the link flag goes to enabled while url
        // goes to link.
        this.unread = isRead;
        this.level = level;
        this.description = text;
        this.timestamp = time;
        this.category = type;
        this.enabled = link;
        this.extra = file;
        this.kind = 2;
    }
    
    // expander
    public FeedItem(String sender, String itemId, String label)
    {
        this.sender = sender;
        // The itemId argument is stored in link, not in itemId.
        this.link = itemId;
        this.label = label;
        this.kind = 1;
    }
    
    // category
    public FeedItem(String category, boolean unread)
    {
        this.title = category;
        this.unread = unread;
        this.kind = 2;
    }

    /**
     * Each constructor overwrites this -1.
     */
    public byte kind = -1;  // type
    public String title;
    public String timestamp;
    public String link;
    public String sender;
    public String label;
    public String category; // Entry type
    public Vector children;
    public Vector replies;

    public String subject;
    public String description, thumbnail;
    public String summary;
    public String attachment;   // attached image name
    public String extra;    // other entry data
    public String itemId;      // item id
    public String footer;
    
    // flags and data
    public byte level;
    public boolean unread, enabled, hidden;    // status flags

}
