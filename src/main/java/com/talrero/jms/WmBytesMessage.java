package com.talrero.jms;

import javax.jms.BytesMessage;

/**
 *
 * This is a proxy interface that can be used in production code instead
 * of the javax.jms package equivalent.  See javax.jms.BytesMessage for the
 * documentation.
 *
 */

public interface WmBytesMessage extends WmMessage, BytesMessage
{
}
