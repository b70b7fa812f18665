package com.talrero.jms.protocol;

/**
 * Interface to receive replys asynchronously.
 */
public interface ReplyCb {

/**
 * This is called when the server send the reply.
 */
public void onReply(Notification notf);
}
