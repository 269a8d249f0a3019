package com.caltarex.fc.event;

import com.caltarex.dbase.api.FastCache;

/**
 * Uses FastCache from com.caltarex.dbase.api, not the com.caltarex.fc type the events carry.
 */
public interface FCEventCallBack
{
    public void fcConnectionEvent(FastCache source, FCConnectEvent event);

    public void fcDisconnectionEvent(FastCache source, FCDisconnectEvent event);

    public void fcMasterChangeEvent(FastCache source, FCMasterChangeEvent event);

}
