/*
 * Supplies app-wide settings to the base framework config: the app id, file upload endpoints,
 * screen density adaptation and server addresses for each environment. Server addresses are chosen
 * from the environment type read from UserManager each time they are requested, so a changed
 * environment type is picked up on the next call rather than fixed at startup. APM and Tinker
 * settings defer to the base class defaults.
 */
package com.xh.common.app;

import android.util.Pair;

import com.xh.common.manager.UserManager;
import com.xh.xhcore.common.config.BaseXHAppConfig;
import com.xh.xhcore.common.config.DensityAdaptationMode;
import com.xh.xhcore.common.config.DensityConfigBuilder;
import com.xh.xhcore.common.config.IXHAppConfig;
import com.xh.xhcore.common.config.TinkerConfig;
import com.xh.xhcore.common.matrix.APMConfig;

import java.util.HashMap;
import java.util.Map;

public class AppConfig extends BaseXHAppConfig {

    public static final String APP_SERVICE_ID = "";

    public static final String APP_ID = "APP_ID_PLACEHOLDER";

    private static final String BASE_CONTROL_SERVICE =
            "https://control.prod-cloud.example";

    private static final String BASE_URL_FOR_PRODUCT = "https://good-question.prod-cloud.example";

    private static final String BASE_URL_FOR_TEST = "http://good-question.test-cloud.example";

    // 开发环境server地址
    private static final String BASE_URL_FOR_DEV = "http://192.168.5.78:9666";

    private static final String QUESTION_ROOT_URL_PRODUCT = "https://question.prod-cloud.example/";

    private static final String QUESTION_ROOT_URL_FOR_TEST = "https://question.test-cloud.example/";

    private static final String QUESTION_ROOT_URL_FOR_DEV = "https://question.dev-cloud.example/";

    /**
     * Both upload URLs append APP_ID to the path at class initialization and point to the
     * production file server whatever the environment type.
     */
    public static final String BASE_FILE_OSS_UPLOAD_URL = "https://filesoss.prod-cloud.example/" +
            "XHFileServer/file/upload/"+APP_ID;

    public static final String BATCH_UPLOAD_URL = "https://filesoss.prod-cloud.example/" +
            "XHFileServer/file/zip/upload/"+APP_ID;

    @Override
    public boolean getAutoBindUnbindButterKnife() {
        return false;
    }

    @Override
    public boolean isAppBuildTypeDebug() {
        return false;
    }

    @Override
    public boolean enableExtendDNS() {
        return true;
    }

    @Override
    public String getAppId() {
        return APP_ID;
    }

    // 环境类型：3——>开发环境，2——>测试环境，其他——>正式环境
    private Map<String, String> newMicroServerDefaultMap() {
        // A fresh single-entry map is built on each call; any type other than 3 or 2, including an
        // unset one, falls through to production.
        Map<String, String> microServerDefaultMap = new HashMap<>();

        int releaseType = UserManager.getInstance().getEnvironmentType();
        if (releaseType == 3) {
            microServerDefaultMap.put("", BASE_URL_FOR_DEV);
        } else if (releaseType == 2) {
            microServerDefaultMap.put("", BASE_URL_FOR_TEST);
        } else {
            microServerDefaultMap.put("", BASE_URL_FOR_PRODUCT);

        }

        return microServerDefaultMap;
    }

    /**
     * Only type 2 selects a non-production address here; type 3 gets the production host, unlike
     * the micro-server map.
     */
    public static String getAIContestBaseUrl() {
        int releaseType = UserManager.getInstance().getEnvironmentType();
        if (releaseType == 2) {
            return "http://192.168.10.24:9742";
        } else {
            return "https://ai-contest.prod-cloud.example";
        }

    }

    /**
     * Same selection as getAIContestBaseUrl, sharing its production host but using a different
     * test address.
     */
    public static String getApiBaseUrl() {
        int releaseType = UserManager.getInstance().getEnvironmentType();
        if (releaseType == 2) {
            return "http://192.168.10.200:7112";
        } else {
            return "https://ai-contest.prod-cloud.example";
        }
    }

    @Override
    public IXHAppConfig.MicroServerVersion getMicroServerVersion() {
        return IXHAppConfig.MicroServerVersion.VERSION2;
    }

    @Override
    public Map<String, String> getMicroServerDefaultMap() {
        // Delegates rather than caching, so the map follows the current environment type on every
        // request.
        return newMicroServerDefaultMap();
    }

    @Override
    public DensityConfigBuilder getDensityConfigBuilder() {
        // Scales density from screen width against a 768 by 1024 base, ignores the system
        // font-size setting and applies a custom density of 1.74.
        return new DensityConfigBuilder().setDensityAdaptationMode(DensityAdaptationMode.ADAPTATION_MODE_WIDTH)
                .setIsForbidFontSizeChangeBySystem(true)
                .setDensityAdaptationBasicWidthHeight(new Pair<>(768F, 1024F))
                .setCustomDensity(1.74f)
                ;
    }

    @Override
    public APMConfig getAPMConfig() {
        return super.getAPMConfig();
    }

    @Override
    public TinkerConfig getTinkerConfig() {
        return super.getTinkerConfig();
    }
}
