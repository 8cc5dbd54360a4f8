/*
 * Keeps three maps keyed by test id: first participation time, the phase that time belongs to, and
 * enrollment time. addExposure and addExposures update them, while toJson and load move them to
 * and from one JSON object with one sub-object per map. Every method locks on the instance, and
 * the getters hand out copies, so callers cannot change the maps.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per test: when the user first took part (in the current phase), and since when the test has been enrolled.
 */
class ExposureState {
    private final Map<Long, Long> participationTimes = new HashMap<>();
    private final Map<Long, Long> participationPhases = new HashMap<>();
    private final Map<Long, Long> enrollmentTimes = new HashMap<>();

    synchronized Map<Long, Long> getExposures() {
        return new HashMap<>(participationTimes);
    }

    synchronized Map<Long, Long> getEntries() {
        return new HashMap<>(enrollmentTimes);
    }

    synchronized boolean isExposed(long testId) {
        return participationTimes.containsKey(testId);
    }

    // Records a participation; true when it is the first one of this test (or of a new phase of it).
    synchronized boolean addExposure(long testId, long phase, long now) {
        // Example: the first call for test 7 in phase 2 records now and returns true; another call
        // in phase 2 returns false and keeps the old time; a call in phase 3 replaces the time and
        // returns true.
        Long knownPhase = participationPhases.get(testId);
        if (knownPhase != null && knownPhase == phase) {
            return false;
        }
        participationPhases.put(testId, phase);
        participationTimes.put(testId, now);
        return true;
    }

    // Keeps the enrolled tests (null means none): new ones get the given time, others are dropped. True if anything changed.
    synchronized boolean addExposures(Set<Long> testIds, long now) {
        boolean changed = false;
        // Example: enrolled {1, 2} and testIds {2, 3}: 1 is removed, 3 gets now, 2 keeps its
        // earlier time, and true is returned.
        Iterator<Long> it = enrollmentTimes.keySet().iterator();
        while (it.hasNext()) {
            if (testIds == null || !testIds.contains(it.next())) {
                it.remove();
                changed = true;
            }
        }
        if (testIds != null) {
            for (Long id : testIds) {
                if (!enrollmentTimes.containsKey(id)) {
                    enrollmentTimes.put(id, now);
                    changed = true;
                }
            }
        }
        return changed;
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("participationTimes", toJson(participationTimes));
        json.put("participationPhases", toJson(participationPhases));
        json.put("enrollmentTimes", toJson(enrollmentTimes));
        return json;
    }

    /**
     * Each map is cleared and refilled in turn; a missing or non-object key throws JSONException,
     * and maps handled before it stay replaced.
     */
    synchronized void load(JSONObject json) throws JSONException {
        fromJson(json.getJSONObject("participationTimes"), participationTimes);
        fromJson(json.getJSONObject("participationPhases"), participationPhases);
        fromJson(json.getJSONObject("enrollmentTimes"), enrollmentTimes);
    }

    private static JSONObject toJson(Map<Long, Long> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<Long, Long> entry : map.entrySet()) {
            // Keys become decimal strings because JSON object keys are strings; fromJson parses
            // them back with Long.valueOf.
            json.put(String.valueOf(entry.getKey()), entry.getValue().longValue());
        }
        return json;
    }

    private static void fromJson(JSONObject json, Map<Long, Long> into) throws JSONException {
        // Clearing first means the loaded content replaces what was there rather than merging with
        // it.
        into.clear();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            into.put(Long.valueOf(key), json.getLong(key));
        }
    }
}
