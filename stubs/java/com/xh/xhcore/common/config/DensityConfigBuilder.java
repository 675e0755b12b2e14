// Stand-in for the maker's xhcore library (not available here): the density-adaptation settings holder.
package com.xh.xhcore.common.config;

import android.util.Pair;

public class DensityConfigBuilder {

    private DensityAdaptationMode densityAdaptationMode = DensityAdaptationMode.ADAPTATION_MODE_WIDTH;
    private boolean forbidFontSizeChangeBySystem;
    private Pair<Float, Float> densityAdaptationBasicWidthHeight;
    private float customDensity;

    public DensityConfigBuilder setDensityAdaptationMode(DensityAdaptationMode mode) {
        this.densityAdaptationMode = mode;
        return this;
    }

    public DensityConfigBuilder setIsForbidFontSizeChangeBySystem(boolean forbid) {
        this.forbidFontSizeChangeBySystem = forbid;
        return this;
    }

    public DensityConfigBuilder setDensityAdaptationBasicWidthHeight(Pair<Float, Float> widthHeight) {
        this.densityAdaptationBasicWidthHeight = widthHeight;
        return this;
    }

    public DensityConfigBuilder setCustomDensity(float density) {
        this.customDensity = density;
        return this;
    }

    public DensityAdaptationMode getDensityAdaptationMode() {
        return densityAdaptationMode;
    }

    public boolean isForbidFontSizeChangeBySystem() {
        return forbidFontSizeChangeBySystem;
    }

    public Pair<Float, Float> getDensityAdaptationBasicWidthHeight() {
        return densityAdaptationBasicWidthHeight;
    }

    public float getCustomDensity() {
        return customDensity;
    }
}
