/*
 * Parses multi-line log text into a map of field names to values, or, when the text does not fit
 * the 'name=value' layout, returns one entry mapping the given key to the whole text. Lines are
 * scanned in order, keeping the current key and a builder for its value so that lines without '='
 * extend the previous field.
 */
package com.xh.logutils;

import android.text.TextUtils;

import com.xh.xhcore.common.http.strategy.LogUtils;

import java.util.HashMap;

public class LogConverter {
    /**
     * 日志格式约定,父节点名称=xx字段，下面就都是此节点包含的子节点如：
     * SQLITE_ERROR=v
     * HOST_ADS_PLAN_SETTING=<HTML></br>
     * .."SERVICE_API_SUCC=0",</br>
     * .."SERVICE_API_FAIL=0",</br>
     * .."SERVICE_UPLOAD_FAIL=0",</br>
     * .."SERVICE_UPLOAD_SUCC=0"</br>
     * .."</html>"
     * 父节点: 子节点名称=字段值
     *
     * @param logInfo 日志信息
     * @param key     key
     * @return value
     */
    static HashMap<String, Object> convertLogInfoToMap(final String logInfo, final String key) {
        HashMap<String, Object> logMap = new HashMap<>();
        try {
            // Null or empty input gives an empty map, not the fallback entry.
            if (TextUtils.isEmpty(logInfo)) {
                return logMap;
            }
            String[] lines = logInfo.split("\n");
            // Happens when the text holds only newlines, since split drops trailing empty strings;
            // this also returns an empty map.
            if (lines.length == 0) {
                return logMap;
            }
            boolean hasFound = false;
            String currentKey = null;
            StringBuilder value = new StringBuilder();
            for (String line : lines) {
                if (TextUtils.isEmpty(line)) {
                    continue;
                }
                if (line.contains("=")) {
                    // A line with no name before '=' aborts the scan and discards fields already
                    // parsed.
                    if (line.startsWith("=")) {
                        hasFound = false;
                        break;
                    } else {
                        // For 'B=' the key is B and the stored value is empty; later lines without
                        // '=' are appended to it.
                        if (line.endsWith("=")) {
                            int index = line.indexOf("=");
                            currentKey = line.substring(0, index);
                            String v = line.substring(index + 1);
                            hasFound = true;
                            logMap.put(currentKey, v);
                            value = new StringBuilder(v);
                            continue;
                        } else {
                            // 'A=1' splits into two parts, while 'A=1=2' gives three and goes to
                            // the branch below, which keeps everything after the first '=', giving
                            // A -> '1=2'.
                            String[] contents = line.split("=");
                            if (contents.length == 2) {
                                if (!TextUtils.isEmpty(contents[0]) && !TextUtils.isEmpty(contents[1])) {
                                    hasFound = true;
                                    logMap.put(contents[0], contents[1]);
                                    currentKey = contents[0];
                                    value = new StringBuilder(contents[1]);
                                }
                            } else {
                                int index = line.indexOf("=");
                                currentKey = line.substring(0, index);
                                String v = line.substring(index + 1);
                                hasFound = true;
                                logMap.put(currentKey, v);
                                value = new StringBuilder(v);
                            }
                        }
                    }
                } else {
                    // A continuation line such as 'more' after 'A=1' stores A -> '1\nmore'; before
                    // any field is seen, such a line ends parsing with the fallback.
                    if (logMap.size() > 0) {
                        hasFound = true;
                        value.append("\n");
                        value.append(line);
                        logMap.put(currentKey, value.toString());
                        continue;
                    }
                    hasFound = false;
                    break;
                }
            }
            // hasFound is false here only when a line aborted the loop; the fallback is built as
            // an anonymous HashMap subclass.
            if (!hasFound) {
                return new HashMap<String, Object>() {
                    {
                        put(key, logInfo);
                    }
                };
            }
        } catch (Throwable throwable) {
            LogUtils.e(LogUtils.getStackTraceString(throwable));
            return new HashMap<String, Object>() {
                {
                    put(key, logInfo);
                }
            };
        }

        return logMap;
    }
}
