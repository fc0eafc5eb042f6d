import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A page of a WAML reply (waml_content). Fields the constructors don't set stay null, 0 or false.
 */
public class ChannelInfo
{
    public String name, parseType, type,
            action, detail, selectLabel, label, author, date, selectIcon;
    public String description2;
    public short timeout;
    public boolean hasHiddenInput, unreadFlag;		// flags
    public byte state = 0;
    public long lastUpdated;
    public Vector entries, buttonActions, options, actions;
    public Image icon;
    public String title;

    // base
    public ChannelInfo(String name, String parseType)
    {
        this.name = name;
        this.parseType = parseType;
    }

    // main
    public ChannelInfo(String name, String parseType, String type,
            String action, short timeout)
    {
        this.name = name;
        this.parseType = parseType;
        this.type = type;
        this.action = action;
        this.timeout = timeout;
    }
}
