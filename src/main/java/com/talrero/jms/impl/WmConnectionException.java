/*
 * An IOException subtype with no state of its own beyond a fixed serialization version.
 */
package com.talrero.jms.impl;

import java.io.IOException;

public class WmConnectionException
  extends IOException
{
  private static final long serialVersionUID = 2078380314302611793L;
}
