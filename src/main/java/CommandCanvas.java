/*
 * Draws a pop-up command menu and a bottom soft-key bar on a full-screen canvas, and turns key
 * presses and screen taps into Command objects. insertCommand splits commands into a
 * priority-ordered menu list and a soft-command list. paintMenu and paintSoftKeys draw from those
 * lists and from menuOpen, topIndex and selectedIndex, which toggleMenu, moveSelection,
 * takeFireCommand and takeRightCommand change. paintSoftKeys also records the bar geometry in
 * softKeyBounds, and the tap tests read those values, so taps only resolve correctly after a
 * paint. paint itself draws nothing; both paint methods take a Graphics so that an overriding
 * paint can call them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class CommandCanvas extends Canvas
{
    /**
     * visibleRows caps the menu at 5 rows. topIndex is the command drawn in the first row,
     * selectedIndex is the highlighted command, and visibleCount is min(visibleRows, command
     * count) as of the last paintMenu.
     */
    int visibleRows = 5, topIndex = 0, selectedIndex = 0, visibleCount;
    /**
     * Read once in the constructor, after full-screen mode is set.
     */
    int screenWidth, screenHeight;
    
    /**
     * The constructor sets a bold, medium system font; reloadFont swaps in Viewer.menuFont.
     */
    Font font;
    int fontHeight;
    int baseline;
    /**
     * Both heights derive from the font: the bar is font height + 4 and a menu row is font height
     * + 2, so a 16 px font gives a 20 px bar and 18 px rows.
     */
    int barHeight;
    int rowHeight;

    /**
     * Right edge x of the menu. Labels are cut to fit left of the arrow column, and taps count as
     * menu taps only left of this x.
     */
    int menuRight = 120;
    /**
     * Size of icon 26, measured once so painting and tap tests need not reload it.
     */
    private int arrowWidth, arrowHeight;
    /**
     * Set by paintMenu and read by handleArrowTap, so only an arrow that was drawn reacts to a
     * tap.
     */
    private boolean hasUpArrow, hasDownArrow;

    /**
     * selecting is reset together with menuOpen by toggleMenu, takeFireCommand and resetMenu, and
     * is set to a chosen value only by setMenuState.
     */
    boolean menuOpen, selecting;
    /**
     * When set, paintSoftKeys shades that label's area grey; nothing in this class sets them.
     */
    public boolean pressedLeft, pressedRight;
    
    /**
     * [0] is the top y of the bar on screen, [1] the right edge of the left label, and [2] the left
     * x of the right label. paintSoftKeys fills them, and the hit tests use the last painted values.
     */
    int [] softKeyBounds;
    
    // store list of commands
    Vector commands, softCommands;
    
    /**
     * Static, so the value from the most recently constructed canvas applies. It picks the right
     * label while the menu is open and whether the left label reads Select.
     */
    public static boolean pointerSupported = false;

    public CommandCanvas()
    {
        // Full-screen mode comes first so that getHeight and getWidth then cover the whole screen,
        // including the area where the bar is drawn.
        setFullScreenMode(true);
        pointerSupported = hasPointerEvents();
        
        screenHeight = getHeight();
        screenWidth = getWidth();
        
        // Starts with room for 4 menu commands and grows by 3.
        commands = new Vector ( 4, 3 );
        softCommands = new Vector();
        
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        fontHeight = font.getHeight();
        baseline = font.getBaselinePosition();
        barHeight = fontHeight + 4;
        rowHeight = fontHeight + 2;
        
        // init bounds array
        softKeyBounds = new int[ 3 ];

        // The arrow icon is loaded only to measure it and is then dropped; paintMenu loads it
        // again each time it draws an arrow.
        Image arrowUp = WirkleStore.loadIcon ( (byte) 26 );
        arrowWidth = arrowUp.getWidth();
        arrowHeight = arrowUp.getHeight();
        arrowUp = null;
    }
    
    // reload font
    public void reloadFont()
    {
    	// barHeight and rowHeight are recomputed because they depend on the font; Viewer.menuFont
    	// must be set before this call.
    	font = Viewer.menuFont;
        fontHeight = font.getHeight();
        baseline = font.getBaselinePosition();
        barHeight = fontHeight + 4;
        rowHeight = fontHeight + 2;
    }

    /**
     * Stacks the rows from topIndex directly above the soft-key bar. With screen height 320, bar
     * 20, rows 18 and 5 visible rows, the first row's top is 320 - 20 - 90 = 210. Subtracting
     * translateY places the rows at that screen position whatever translation the caller left on
     * g.
     */
    public synchronized void paintMenu(Graphics g)
    {

    	// don't highlight if we are starting up
    	if ( Viewer.startingUp )
    	{
    		// Returning here leaves hasUpArrow and hasDownArrow at their last values while
    		// starting up.
    		return;
    	}

    	Vector commands = null;
    	boolean isMenu = false;
    	int x = 0;
    	
    	// get translation
    	int translateY = g.getTranslateY();
        
        // The local list is set only when the menu is open and non-empty; otherwise nothing is
        // drawn and both arrow flags are cleared.
        if (menuOpen && this.commands.size() > 0)
        {
            isMenu = menuOpen;
            commands = this.commands;
        }
        
        if (isMenu)
        {
            Font oldFont = g.getFont();
            
            g.setFont(font);
            
            // Kept in the field because moveSelection, commandAtPoint and handleArrowTap use the
            // count from the last paint.
            visibleCount = Math.min(visibleRows, commands.size());
            
            // y starts at the top of the first visible row; maxWidth keeps labels clear of the
            // arrow column plus 2 px.
            int i = 0, index = topIndex, size = commands.size(),
                    y = -translateY + screenHeight - barHeight - rowHeight
                            * visibleCount,
                    maxWidth = menuRight - arrowWidth - 2;
            for (; i < visibleCount
                    && index < size; y += rowHeight, index++, i++)
            {
            	Image rowIcon = null;
            	
                // The selected row is drawn over icon 28 and every other row over icon 27, each
                // loaded per row.
                if (index == selectedIndex)
                {
                	rowIcon = WirkleStore.loadIcon ( (byte) 28 );
                }
                else
                {
                    rowIcon = WirkleStore.loadIcon ( (byte) 27 );
                }
                g.drawImage(rowIcon, x, y, Graphics.TOP | Graphics.LEFT);
                
                g.setColor(0x0);

                // Labels start 5 px from the row's left edge and are shortened to maxWidth by
                // truncateText.
                g.drawString ( truncateText(  ( ( Command) commands.elementAt (index) ).getLabel(), font, maxWidth ) , x + 5, y +
                        (rowHeight - baseline) / 2, Graphics.TOP | Graphics.LEFT);

                rowIcon = null;
            }
            
            // When all visibleCount rows were drawn, y has ended one row below the last one, so y
            // - visibleCount * rowHeight is the first row's top, where the up arrow is placed.
            if (topIndex > 0)
            {
            	Image arrowUp = WirkleStore.loadIcon ( (byte) 26 );
                g.drawImage(arrowUp, menuRight - arrowWidth, y - visibleCount
                        * rowHeight, Graphics.TOP | Graphics.LEFT);
                hasUpArrow = true;
                
                arrowUp = null; 
            }
            else
            {
                hasUpArrow = false;
            }
            // Commands remain below the last visible row. The down arrow's top is at y -
            // arrowHeight, so its bottom meets the last row's bottom edge.
            if (topIndex + visibleCount < size)
            {
                // down arrow is the up arrow flipped vertically
                g.drawImage(Image.createImage ( WirkleStore.loadIcon ( (byte) 26 ), 0, 0,
                        arrowWidth, arrowHeight, Sprite.TRANS_MIRROR_ROT180),
                        menuRight - arrowWidth, y - arrowHeight,
                        Graphics.TOP | Graphics.LEFT);
                hasDownArrow = true;
            }
            else
            {
                hasDownArrow = false;
            }
            
            g.setFont(oldFont);
        }
        else
        {
            hasUpArrow = hasDownArrow = false;
        }
    }
    
    /**
     * Fills a light-blue bar across the bottom, draws the right label, then fills the left side
     * with either a progress box or the Options/Select label. softKeyBounds[0] is stored in
     * untranslated screen coordinates, while drawing uses softKeyTop, which cancels g's
     * translation. The tap tests therefore compare raw screen coordinates.
     */
    public synchronized void paintSoftKeys(Graphics g, boolean downloading, boolean fetching)
    {
        // don't highlight if we are starting up
        if (Viewer.startingUp)
        {
            return;
        }
        
        Font oldFont = g.getFont();
        
        g.setFont(font);
        
        int softKeyTop = -g.getTranslateY() + screenHeight - barHeight;
        softKeyBounds[0] = screenHeight - barHeight;
        g.setColor(142,205,255);
        g.fillRect(0, softKeyTop, screenWidth, barHeight);
        g.setColor(0x0);
        // Reset to the screen width on every paint, so when no right label is drawn no x lies to
        // its right.
        softKeyBounds[2] = screenWidth;
        
        if (softCommands != null && softCommands.size() > 0)
        {
            String labelRight = null;
            
            // With a pointer, an open menu leaves the right key blank; without one it reads
            // Cancel. With the menu closed, the right key shows the first soft command's label.
            if (pointerSupported)
            {
                if (menuOpen)
                {
                	labelRight = null;
                }
                else if (softCommands.size() > 0)
                {
                    labelRight = ((Command) softCommands.elementAt(0)).getLabel();
                }
            }
            else
            {
                if (menuOpen)
                {
                	labelRight = "Cancel";
                }
                else if (softCommands.size() > 0)
                {
                    labelRight = ((Command) softCommands.elementAt(0)).getLabel
                            ();
                }
            }
            
            if (labelRight != null)
            {
                // The label is right-aligned with a 2 px margin: a 240 px screen and a 40 px label
                // give x = 198. That x becomes the right key's tap boundary.
                int x = screenWidth - font.stringWidth(labelRight) - 2;
                if (pressedRight)
                {
                    int oldColor = g.getColor();
                    g.setColor(183,183,183);
                    g.fillRect(x - 2, softKeyTop, screenWidth - x + 2,
                            barHeight);
                    g.setColor(oldColor);
                }
                g.drawString(labelRight, x, softKeyTop + (barHeight - baseline) / 2, Graphics.TOP | Graphics.LEFT);                
                softKeyBounds[2] = x;
            }
        }
        
        String labelLeft;
        int x;
        
        // 0 means no left-key area. Only the Options/Select branch widens it, so while progress is
        // shown no tap hits the left key.
        softKeyBounds[1] = 0;
        
        if (downloading || fetching )
        {
        	g.setColor(255,255,255);
            // A white box runs from x 5 to 5 px short of the right label (or the screen edge). It
            // is half the bar's height and centred in the bar: a 20 px bar gives a 10 px box at
            // softKeyTop + 5.
            int boxLeft = 5, boxWidth = softKeyBounds[2] - boxLeft - 5, boxHeight = barHeight / 2;
            // boxTop relative to the command bar - centered
            int boxTop = softKeyTop + (barHeight - boxHeight) / 2;
            
            g.fillRect(boxLeft, boxTop, boxWidth, boxHeight);
            
            int percent = -1;
            
            // When both flags are set, the download percentage is shown.
            if ( downloading )
            {
            	percent = ThreadManager.getInstance().getDownloadPercent();
            }
            else if ( fetching )
            {
            	percent = ThreadManager.getInstance().getFetchProgress();
            }
            
            // -1 means no percentage is known. The dots cycle "", ".", "..", "..." advances once
            // per paint, so the animation runs at the repaint rate. The text is "Getting Updates"
            // only while Viewer.startState is 1.
            if (percent == -1)
            {
            	g.setColor(0x0);
                
            	labelLeft = null;
            	if ( animFrame == 0 )
            	{
            		labelLeft = "";
            		animFrame++;
            	}
            	else if ( animFrame == 1 )
            	{
            		labelLeft = ".";
            		animFrame++;
            	}
            	else if ( animFrame == 2 )
            	{
            		labelLeft = "..";
            		animFrame++;
            	}
            	else 
            	{
            		labelLeft = "...";
            		animFrame = 0;
            	}
            	
            	String msg;
            	if ( Viewer.startState == 1 )
            	{
            		msg = "Getting Updates";
            	}
            	else
            	{
            		msg = "Processing";
            	}

            	// The message alone is centred in the box, and the dots are drawn right after it.
            	int labelLength = font.stringWidth( msg );
                x = boxLeft + (boxWidth - labelLength) / 2;
                g.drawString( msg , x, softKeyTop +
                        (barHeight - baseline) / 2, Graphics.TOP | Graphics.LEFT);
                
                g.drawString ( labelLeft, x + labelLength, softKeyTop +
                        (barHeight - baseline) / 2, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                // Integer math: 50 percent of a 200 px box fills 100 px, with "50%" centred over
                // it.
                g.setColor(145,145,145);
                g.fillRect(boxLeft, boxTop,
                        (percent * boxWidth) / 100, boxHeight);
                
                g.setColor(0x0);
                labelLeft = percent + "%";
                g.drawString(labelLeft,
                        boxLeft + (boxWidth - font.stringWidth(labelLeft)) / 2,
                        softKeyTop + (barHeight - baseline) / 2,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        else if (commands != null && commands.size() > 0)
        {
            // "Select" appears only with the menu open on a device without pointer events; in
            // every other case the label is "Options".
            if (menuOpen && !pointerSupported)
            {
                labelLeft = "Select";
            }
            else
            {
                labelLeft = "Options";
            }
            x = 1;
            if (pressedLeft)
            {
                int oldColor = g.getColor();
                g.setColor(183,183,183);
                g.fillRect(0, softKeyTop, font.stringWidth(labelLeft) + 2,
                        barHeight);
                g.setColor(oldColor);
            }
            g.drawString(labelLeft, x, softKeyTop + (barHeight - baseline) / 2, Graphics.TOP | Graphics.LEFT);
            // The left-key boundary is 1 + label width; taps with smaller x hit the left key.
            softKeyBounds[1] = x + font.stringWidth(labelLeft);
        }
        
        // reset font
        g.setFont(oldFont);
    }
    
    public void paint(Graphics g)
    {
        // Override desired
    }

    /**
     * The first non-ITEM command added while the soft list is empty becomes the soft command;
     * every later command goes into the menu. A menu command is inserted before the first command
     * with a strictly larger priority value, so equal priorities keep insertion order. With
     * priorities [1,3,3], adding 2 lands at index 1 and adding 3 lands at the end.
     */
    public void insertCommand(Command c)
    {
        if (c.getCommandType() == Command.ITEM || softCommands.size() > 0)
        {
            // Inserts menu commands according to preset priorities.
            for (int i = 0, size = commands.size(); i < size; i++)
            {
                if (c.getPriority() < ((Command) commands.elementAt(i))
                        .getPriority())
                {
                    commands.insertElementAt(c, i);
                    return;
                }
            }
            commands.addElement(c);
        }
        else
        {
            softCommands.addElement(c);
        }
    }
    
    public void clearCommands()
    {
    	if ( commands != null )
    	{
    		commands.removeAllElements();
    	}
    	if ( softCommands != null )
    	{
    		softCommands.removeAllElements();
    	}
    }

    // access methods

    public synchronized Command toggleMenu(int keyCode)
    {
        // keyCode is not used. An open menu closes and returns the highlighted command. A closed
        // menu opens only if commands exist, resets to the top and returns null.
        if (menuOpen)
        {
            menuOpen = false;
            selecting = false;
            return (Command) commands.elementAt(selectedIndex);
        }
        else
        {
            if (commands.size() > 0)
            {
                menuOpen = true;
            }
            selecting = false;
            selectedIndex = 0;
            topIndex = 0;
            return null;
        }

    }

    /**
     * The right key cancels an open menu and returns null. With the menu closed it returns the
     * soft command, or null when there is none.
     */
    public synchronized Command takeRightCommand(int keyCode)
    {
        if (menuOpen)
        {
            menuOpen = false;
            selectedIndex = 0;
            topIndex = 0;
        }
        else
        {
            if (softCommands.size() > 0)
            {   
            	return (Command) softCommands.elementAt(0);
            }
        }
        return null;
    }

    /**
     * UP from the first command wraps to the last and scrolls so that it sits in the bottom row:
     * with 8 commands and 5 rows this gives selectedIndex 7 and topIndex 3. DOWN from the last
     * command wraps to 0. Otherwise the view scrolls one row only when the selection leaves the
     * visible range. Other directions, or a closed menu, change nothing.
     */
    public synchronized void moveSelection(int direction)
    {
        if (menuOpen)
        {
            if (direction == Canvas.UP)
            {
                if (selectedIndex <= 0)
                {
                    selectedIndex = commands.size() - 1;
                    topIndex = selectedIndex - visibleRows + 1;
                    if (topIndex < 0)
                    {
                        topIndex = 0;
                    }
                }
                else
                {
                    if (selectedIndex == topIndex && topIndex > 0)
                    {
                        topIndex--;
                    }
                    selectedIndex--;
                }
            }
            else if (direction == Canvas.DOWN)
            {
                if (selectedIndex >= commands.size() - 1)
                {
                    selectedIndex = 0;
                    topIndex = 0;
                }
                else
                {
                    selectedIndex++;
                    if (selectedIndex >= topIndex + visibleCount)
                    {
                        topIndex++;
                    }
                }
            }
        }
    }

    /**
     * While the menu is open, only FIRE selects. Any other code leaves the menu open and returns
     * null.
     */
    public Command takeFireCommand(int keyCode)
    {
        if (menuOpen)
        {
            if (keyCode == FIRE)
            {
                menuOpen = false;
                selecting = false;
                return (Command) commands.elementAt(selectedIndex);
            }
        }
        else
        {
            // With the menu closed, any keyCode returns the first menu command, which has the
            // lowest priority value.
            if (commands.size() > 0)
            {   
            	return (Command) commands.elementAt(0);
            }
        }
        return null;
    }

    /**
     * selectedIndex and topIndex are left as they are.
     */
    public void resetMenu()
    {
        menuOpen = false;
        selecting = false;
    }

    // animation frame
    private int animFrame = 0;

    /**
     * The position is reset to the top even when open is false.
     */
    public void setMenuState(boolean open, boolean select)
    {
        menuOpen = open;
        selecting = select;
        selectedIndex = 0;
        topIndex = 0;
    }

    public boolean isMenuOpen()
    {
        if (menuOpen)
        {
            return true;
        }
        return false;
    }

    // positional access methods
    public boolean isBelowBar(int x, int y)
    {
        // Compares y against the bar top from the last paintSoftKeys; x is ignored.
        if (y > softKeyBounds[0] )
        {
            return true;
        }
        return false;
    }

    /**
     * Only x is compared here; y is not checked.
     */
    public boolean isLeftSoftKey(int x, int y)
    {
        if (x < softKeyBounds[1] )
        {
            return true;
        }
        return false;
    }

    public boolean isRightSoftKey(int x, int y)
    {
        if (x > softKeyBounds[2] )
        {
            return true;
        }
        return false;
    }

    /**
     * The menu area spans visibleCount rows above the bar top. With the bar at 300, 18 px rows and
     * 5 rows, the area is 210 to 300; a tap at y 250 lies 40 px in, which is row 2, giving
     * selectedIndex = topIndex + 2. selectedIndex changes as a side effect, and menuOpen is not
     * checked.
     */
    public Command commandAtPoint(int x, int y)
    {
        if (commands.size() <= 0)
        {   
        	return null;
        }
        if ( y > softKeyBounds[0] - visibleCount * rowHeight && y < softKeyBounds[0] )
        {
            if (x < menuRight)
            {
                y -= softKeyBounds[0] - visibleCount * rowHeight;
                selectedIndex = topIndex + y / rowHeight;
                return (Command) commands.elementAt(selectedIndex);
            }
            
        }
        return null;
    }

    /**
     * Each hit box extends 20 px past the arrow: leftwards from menuRight, and vertically down
     * from the menu top for the up arrow or up from the bar top for the down arrow. The up arrow
     * is tested first.
     */
    public boolean handleArrowTap(int x, int y)
    {
        int bottom = softKeyBounds[0];
        int top, indentX = 20;
        
        if (hasUpArrow )
        {
            top = bottom - visibleCount * rowHeight;
            if (x < menuRight && x > menuRight - arrowWidth - indentX && y > top && y < top + arrowHeight + indentX)
            {
                moveSelection(UP);
                return true;
            }
        }
        if ( hasDownArrow )
        {
            if (x < menuRight && x > menuRight - arrowWidth - indentX && y < bottom && y > bottom - arrowHeight - indentX )
            {
                moveSelection(DOWN);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Finds the smallest charNum such that the text without its last charNum characters fits, then
     * drops two more characters to make room for "..". If "Preferences" fits only at 8 characters,
     * charNum is 3 and the result is "Prefer..".
     */
    private String truncateText ( String text, Font f, int limit )
    {
        int textLen = text.length();
    	
        if (f.stringWidth( text ) > limit)
        {
            int charNum = 1;
            
            for (; charNum < textLen; charNum++)
            {
                if ( f.substringWidth( text, 0, textLen - charNum ) <= limit)
                {
                    break;
                }
            }
            return text.substring(0, text.length() - charNum -2).concat("..");
        }
        return text;
    }
    
}
