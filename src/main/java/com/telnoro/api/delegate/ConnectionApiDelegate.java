/*
 * Callback contract: one method reports a connection status code, the other a list of elements.
 */
package com.telnoro.api.delegate;

import com.telnoro.model.Element;

import java.util.ArrayList;

public interface ConnectionApiDelegate {
    public void connectionApiStatusDidChange(int status);
    public void connectionApiNewPacketDidArrive(ArrayList<Element> elements);
}
