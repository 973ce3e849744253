// Stand-in for the AdColony SDK, written for this library's tests and example.
package com.adcolony.sdk;

import java.util.HashMap;
import java.util.Map;

/** Request options; the bid markup goes in option "adm". */
public class AdColonyAdOptions {
    final Map<String, String> options = new HashMap<>();

    public AdColonyAdOptions setOption(String key, String value) {
        options.put(key, value);
        return this;
    }
}
