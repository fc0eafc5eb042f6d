/* Stand-in for the phone's WMA API (javax.wireless.messaging), which no registry serves: the
 * types and members the MIDlet calls, nothing more. */
package javax.wireless.messaging;

/**
 * Empty, unlike WMA's Message, which declares getAddress and getTimestamp.
 */
public interface Message
{
}
