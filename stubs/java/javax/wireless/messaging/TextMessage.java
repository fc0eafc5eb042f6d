/* Stand-in for the phone's WMA API (javax.wireless.messaging): called members only. */
package javax.wireless.messaging;

/**
 * Lacks WMA's getPayloadText.
 */
public interface TextMessage extends Message
{
    void setAddress ( String address );

    void setPayloadText ( String text );
}
