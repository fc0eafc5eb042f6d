/* Stand-in for the phone's SMS service: MicroEmulator opens it for "sms://<number>"
 * (Connector looks up org.microemu.cldc.<protocol>.Connection). It sends nothing; it records each
 * message in SENT and prints it, and refuses an address that is not a phone number. */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation
{
    /** Each message sent, as "number:text". */
    public static final Vector SENT = new Vector();

    private String number;

    public javax.microedition.io.Connection openConnection ( String name, int mode, boolean timeouts ) throws IOException
    {
        Connection connection = new Connection();
        connection.number = name.substring ( name.indexOf ( "://" ) + 3 );
        return connection;
    }

    public Message newMessage ( String type )
    {
        // Ignores type, unlike WMA, which throws IllegalArgumentException for an unknown type.
        return new Text();
    }

    public void send ( Message message ) throws IOException
    {
        if ( !number.matches ( "\\+?[0-9]{3,15}" ) )
        {
            throw new IOException ( "not a phone number: " + number );
        }
        String record = number + ":" + ( (Text) message ).text;
        SENT.addElement ( record );
        System.out.println ( "SMS " + record );
    }

    public void close()
    {
    }

    private static class Text implements TextMessage
    {
        String text;

        /**
         * Ignored: send uses only the connection's number, while WMA sends to the message's
         * address.
         */
        public void setAddress ( String address )
        {
        }

        public void setPayloadText ( String text )
        {
            this.text = text;
        }
    }
}
