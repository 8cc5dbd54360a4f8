/*
 * Holds one received config together with the device key, session, user, app and SDK versions,
 * enrolled test ids, id and fresh flag, and converts it to and from JSON for storage. Instances
 * never change: withEnrolledTestIds and withUserInfo return new payloads that keep every other
 * field. toJson writes each field under its own key. fromJson reads the same keys back, rebuilding
 * the config through ServerConfig and the user details through JsonUtils.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An immutable, persistable record of one received config with the session, user and enrollments it was received for.
 */
public class ConfigPayload {
    private final String deviceKey;
    private final String sessionId;
    private final String userId;
    private final String appVersion;
    private final String sdkVersion;
    private final BaseConfig config;
    private final Set<Long> enrolledTestIds;
    private final long id;
    private final boolean fresh;
    private final Map<String, Object> userDetails;

    public ConfigPayload(String deviceKey, String sessionId, String userId, String appVersion, String sdkVersion, BaseConfig config, Set<Long> enrolledTestIds, long id, boolean fresh) {
        this(deviceKey, sessionId, userId, appVersion, sdkVersion, config, enrolledTestIds, id, fresh, null);
    }

    private ConfigPayload(String deviceKey, String sessionId, String userId, String appVersion, String sdkVersion, BaseConfig config, Set<Long> enrolledTestIds, long id, boolean fresh, Map<String, Object> userDetails) {
        this.deviceKey = deviceKey;
        this.sessionId = sessionId;
        this.userId = userId;
        this.appVersion = appVersion;
        this.sdkVersion = sdkVersion;
        this.config = config;
        // The ids are copied into a new set and wrapped read-only, so later changes to the
        // caller's set never reach this payload. A null set throws NullPointerException here.
        this.enrolledTestIds = Collections.unmodifiableSet(new HashSet<>(enrolledTestIds));
        this.id = id;
        this.fresh = fresh;
        // The details map is kept as given, not copied. Null means no details and leaves the
        // userDetails key out of toJson.
        this.userDetails = userDetails;
    }

    public BaseConfig getConfig() {
        return config;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUserId() {
        return userId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public Set<Long> getEnrolledTestIds() {
        return enrolledTestIds;
    }

    public long getId() {
        return id;
    }

    public ConfigPayload withEnrolledTestIds(Set<Long> testIds) {
        return new ConfigPayload(deviceKey, sessionId, userId, appVersion, sdkVersion, config, testIds, id, fresh, userDetails);
    }

    public ConfigPayload withUserInfo(String newUserId, Map<String, Object> details) {
        return new ConfigPayload(deviceKey, sessionId, newUserId, appVersion, sdkVersion, config, enrolledTestIds, id, fresh, details);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // org.json drops a key whose value is null, so null strings are simply absent from the
        // output, and fromJson's optString(key, null) turns them back into null.
        json.put("deviceKey", deviceKey);
        json.put("sessionId", sessionId);
        json.put("userId", userId);
        json.put("appVersion", appVersion);
        json.put("sdkVersion", sdkVersion);
        // Only a ServerConfig is written. Any other BaseConfig leaves out the config key, so
        // fromJson gives back a null config for it.
        if (config instanceof ServerConfig) {
            json.put("config", ((ServerConfig) config).toJson());
        }
        json.put("enrolledTestIds", new JSONArray(enrolledTestIds));
        json.put("id", id);
        json.put("fresh", fresh);
        if (userDetails != null) {
            json.put("userDetails", JsonUtils.toJsonObject(userDetails));
        }
        return json;
    }

    public static ConfigPayload fromJson(JSONObject json, AppConfig context) throws JSONException, EvaluationException {
        JSONObject configJson = json.optJSONObject("config");
        BaseConfig config = configJson != null ? ServerConfig.fromJson(configJson, context) : null;
        Set<Long> testIds = new HashSet<>();
        // enrolledTestIds, id and fresh are required: getJSONArray, getLong and getBoolean throw
        // JSONException when the key is missing, while every other field falls back to null.
        JSONArray ids = json.getJSONArray("enrolledTestIds");
        for (int i = 0; i < ids.length(); i++) {
            testIds.add(ids.getLong(i));
        }
        JSONObject details = json.optJSONObject("userDetails");
        Map<String, Object> userDetails = details != null ? JsonUtils.<String, Object>toMap(details) : null;
        return new ConfigPayload(json.optString("deviceKey", null), json.optString("sessionId", null), json.optString("userId", null),
                json.optString("appVersion", null), json.optString("sdkVersion", null), config, testIds, json.getLong("id"), json.getBoolean("fresh"), userDetails);
    }
}
