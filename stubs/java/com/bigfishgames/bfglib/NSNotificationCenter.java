// Stand-in for the Big Fish library's notification center, which is not rebuilt here. It keeps each
// observer under a notification name; a post of that name calls the observer's public method named
// by the selector with the NSNotification. This is how the library speaks to the game.
package com.bigfishgames.bfglib;

import java.util.ArrayList;
import java.util.List;

public class NSNotificationCenter {
    private static NSNotificationCenter sDefaultCenter = new NSNotificationCenter();

    private final List<Object[]> mObservers = new ArrayList<Object[]>();

    public static NSNotificationCenter defaultCenter() {
        return sDefaultCenter;
    }

    public synchronized void addObserver(Object observer, String selector, String name, Object object) {
        mObservers.add(new Object[] { observer, selector, name });
    }

    public void postNotificationName(String name, Object object) {
        NSNotification notification = new NSNotification(name, object);
        List<Object[]> observers;
        synchronized (this) {
            observers = new ArrayList<Object[]>(mObservers);
        }
        for (Object[] entry : observers) {
            if (!entry[2].equals(name)) {
                continue;
            }
            try {
                entry[0].getClass().getMethod((String) entry[1], NSNotification.class).invoke(entry[0], notification);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Observer " + entry[0] + " can't take " + name, e);
            }
        }
    }
}
