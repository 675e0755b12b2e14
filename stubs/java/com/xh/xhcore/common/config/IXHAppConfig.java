// Stand-in for the maker's xhcore library (not available here): the app-configuration interface.
package com.xh.xhcore.common.config;

public interface IXHAppConfig {

    enum MicroServerVersion {
        VERSION1,
        VERSION2
    }
}
