// Stand-in for the maker's xhcore library (not available here): the app configuration base with plain defaults.
package com.xh.xhcore.common.config;

import com.xh.xhcore.common.matrix.APMConfig;

import java.util.HashMap;
import java.util.Map;

public class BaseXHAppConfig implements IXHAppConfig {

    public boolean getAutoBindUnbindButterKnife() {
        return false;
    }

    public boolean isAppBuildTypeDebug() {
        return false;
    }

    public boolean enableExtendDNS() {
        return false;
    }

    public String getAppId() {
        return "";
    }

    public IXHAppConfig.MicroServerVersion getMicroServerVersion() {
        return IXHAppConfig.MicroServerVersion.VERSION1;
    }

    public Map<String, String> getMicroServerDefaultMap() {
        return new HashMap<>();
    }

    public DensityConfigBuilder getDensityConfigBuilder() {
        return new DensityConfigBuilder();
    }

    /** Null: no APM configured. */
    public APMConfig getAPMConfig() {
        return null;
    }

    /** Null: no Tinker configured. */
    public TinkerConfig getTinkerConfig() {
        return null;
    }
}
