import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Data holder. Fields the constructors don't set stay null, 0 or false.
 */
public class ChannelInfo
{
    public String name, url, categoryName,
            group, detail, owner, label, summaryText, tag, version;
    public String description2;
    public short flags;
    public boolean subscribed, unreadFlag;		// flags
    public byte state = 0;
    public long lastUpdated;
    public Vector entries, childItems, items, posts;
    public Image icon;
    public String handle;

    // base
    public ChannelInfo(String name, String url)
    {
        this.name = name;
        this.url = url;
    }

    // main
    public ChannelInfo(String name, String url, String category,
            String group, short flags)
    {
        this.name = name;
        this.url = url;
        this.categoryName = category;
        this.group = group;
        this.flags = flags;
    }
}
