/*
 * Keeps one shared Configure, created on first getInstance or swapped in by setInstance. Either
 * way a null testUrl gets a default, and getUrl picks the test or service address from that shared
 * copy's testMode flag.
 */
package com.ixlerel.iap;

import com.ixlerel.android.model.ConfigData;

public class Configure extends ConfigData {
    private static Configure configure;

    public static Configure getInstance()
    {
        if(configure == null)
        {
            configure = new Configure();
            if(configure.testUrl == null)
            {
                configure.testUrl = "https://test.publisher.example";
            }
        }
        return configure;
    }
    /**
     * A null argument is ignored, so the current instance stays in use.
     */
    public static void setInstance(Configure config)
    {
        if(config != null)
        {
            configure = config;
            if(configure.testUrl == null)
            {
                configure.testUrl = "https://test.publisher.example";
            }
        }
    }

    public String getUrl()
    {
        return getInstance().testMode ? getInstance().testUrl : getInstance().getServiceUrl();
    }
}
