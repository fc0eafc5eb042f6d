import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Queues alerts so they show one after another. Each dismissed alert returns to this canvas, whose
 * showNotify pulls the next one.
 */
public class AlertCanvas extends Canvas {
	
	private Vector alertQueue;
	private Alert currentAlert;
	private Display display;
	private Displayable returnTo;
	
	public AlertCanvas( Display display ) {
		alertQueue = new Vector();
		this.display = display;
	}

	protected void paint( Graphics g ) {
		// do nothing, we just transfer to the alert as soon as this Canvas is shown
	}
	
	/**
	 * Runs each time the canvas becomes visible. It shows the next queued alert, or returns to
	 * returnTo once the queue is empty.
	 */
	protected void showNotify() {
		// The host makes this canvas current only after showNotify returns, so the switch runs
		// after that.
		display.callSerially( new Runnable() { public void run() { showNext(); } } );
	}

	private synchronized void showNext() {
		if ( alertQueue.size() > 0 ) {
			currentAlert = ( Alert )alertQueue.elementAt( 0 );
			alertQueue.removeElementAt( 0 );
			display.setCurrent( currentAlert, this );
		} else {
			currentAlert = null;
			display.setCurrent( returnTo );
		}
	}
	
	protected synchronized void hideNotify() {
		// This canvas is hidden as the alert is shown, or as we go back to our original Displayable.
		// currentAlert stays set while the alert is on screen; showNext clears it once the queue is
		// empty.
	}
	
	public void showAlert( Alert alert ) {
		showAlert( alert, null );
	}
	
	/**
	 * returnTo is kept across calls and only replaced by a non-null argument, so later alerts
	 * return to the same Displayable.
	 */
	public synchronized void showAlert( Alert alert, Displayable returnTo ) {
		if ( returnTo != null ) {
			// we use the provided return Displayable
			this.returnTo = returnTo;
		} else if ( this.returnTo == null ) {
			// if no return displayable is provided, and we don't already have one, we take the current, or this, as return displayable
			this.returnTo = display.getCurrent();
			if ( this.returnTo == null ) {
				this.returnTo = this;
			}
		}
		alertQueue.addElement( alert );
		// If an alert is already on screen, or an earlier one is waiting to show, this one just
		// waits in the queue.
		if ( currentAlert == null && alertQueue.size() == 1 ) {
			// no alert shown or waiting: this Canvas is shown, and showNext shows the Alert almost immediately
			display.setCurrent( this );
		}
	}
}
