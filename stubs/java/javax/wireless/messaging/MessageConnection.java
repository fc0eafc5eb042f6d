/* Stand-in for the phone's WMA API (javax.wireless.messaging): called members only. */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Omits WMA's receive and setMessageListener.
 */
public interface MessageConnection extends Connection
{
    Message newMessage ( String type );

    void send ( Message message ) throws IOException;
}
