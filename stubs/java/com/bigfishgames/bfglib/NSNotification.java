// Stand-in for the Big Fish library's notification, which is not rebuilt here: a name and an object.
package com.bigfishgames.bfglib;

public class NSNotification {
    private final String mName;
    private final Object mObject;

    public NSNotification(String name, Object object) {
        mName = name;
        mObject = object;
    }
}
