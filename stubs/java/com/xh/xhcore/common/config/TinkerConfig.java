// Stand-in for the maker's xhcore library (not available here): the hot-patch (Tinker) settings, none needed here.
package com.xh.xhcore.common.config;

public class TinkerConfig {
}
