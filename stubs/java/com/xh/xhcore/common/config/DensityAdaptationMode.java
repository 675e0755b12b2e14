// Stand-in for the maker's xhcore library (not available here): which screen side density adaptation follows.
package com.xh.xhcore.common.config;

public enum DensityAdaptationMode {
    ADAPTATION_MODE_WIDTH,
    ADAPTATION_MODE_HEIGHT
}
