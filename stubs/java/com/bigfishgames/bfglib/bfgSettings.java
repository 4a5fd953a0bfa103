// Stand-in for the Big Fish library's settings store, which is not rebuilt here: values in memory.
package com.bigfishgames.bfglib;

import java.util.HashMap;
import java.util.Map;

public class bfgSettings {
    static final Map<String, Object> sValues = new HashMap<String, Object>();

    public static synchronized void set(String key, Object value) {
        sValues.put(key, value);
    }
}
