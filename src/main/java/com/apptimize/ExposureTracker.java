/*
 * Records which tests and test phases have been exposed, persists that record through a
 * PersistentCache, and reports each new exposure as an event. The constructor builds the cache
 * with one exposure entry, registers two named handlers on an EventTrackerBuilder bound to the
 * service manager, and then reloads saved state. trackEvent and shouldTrack add exposures stamped
 * with appConfig.now(), and an event is recorded only when the exposure state changed, tagged with
 * an Adler-32 checksum of that state. The methods that read or change exposures are synchronized
 * on the tracker, and getChecksum takes the same lock when save or reset calls it.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;
import java.util.zip.Adler32;

public class ExposureTracker implements SyncedState {

    private AppConfig appConfig;

    ExposureState exposures = new ExposureState();

    private EventTracker eventLogger;

    private PersistentCache cache;

    public ExposureTracker(StoreFactory persistent, AppConfig appConfig) {
        this.appConfig = appConfig;

        // The cache is created and given its exposure entry before reload runs, so loadAll in the
        // constructor already sees the entry.
        cache = new PersistentCache(this, persistent, appConfig);

        cache.addEntry(PersistentCache.EXPOSURE_KEY, new ExposureCacheEntry(this));

        try
        {
            // Two handlers are registered under the names in strings[2] and strings[3], each bound
            // to a declared method looked up by parameter types: a Set and a long for the first,
            // three longs for the second.
            eventLogger = new EventTrackerBuilder(this)
                    .register(strings[2], ExposureTracker.class.getDeclaredMethod("", Set.class, long.class))
                    .register(strings[3], ExposureTracker.class.getDeclaredMethod("", long.class, long.class, long.class))
                    .build(appConfig.getServiceManager());
        }
        catch(NoSuchMethodException e)
        {
            // If either lookup fails, the error is logged and a builder with no registered
            // handlers is built instead, so construction still completes.
            Logger.logErrorThrowable(TAG, strings[1], e);
            eventLogger = new EventTrackerBuilder(this).build(appConfig.getServiceManager());
        }

        // Loading runs last, once eventLogger and the cache entry both exist.
        reload();
    }

    /**
     * Set to the class's simple name in the last step of the static initializer.
     */
    static final String TAG;

    @Override
    public synchronized long getChecksum() {

        Adler32 adler = new Adler32();

        // The exposure map is fed in before the entry list. The order is fixed, because swapping
        // the two updates would give a different checksum for the same state.
        ArgumentChecker.update(adler, ArgumentChecker.toBytes(exposures.getExposures()));
        ArgumentChecker.update(adler, ArgumentChecker.toBytes(exposures.getEntries()));

        return adler.getValue();
    }

    @Override
    public void save() {
        // Pending events are flushed before the save is scheduled.
        appConfig.getServiceManager().flushEvents();
        cache.scheduleSaveDefault();
    }

    @Override
    public void reset() {
        // reset clears no exposures itself. It flushes, then reports the current checksum to the
        // event logger as the replaced state.
        appConfig.getServiceManager().flushEvents();
        eventLogger.notifyStateReplaced(getChecksum());
    }

    @Override
    public synchronized void reload() {
        cache.loadAll();
    }

    /**
     * Five entries: 0 and 4 are the event names recorded for a single exposure and for a set of
     * exposures, 1 is the message logged when a method lookup fails, and 2 and 3 are the handler
     * names.
     */
    private static final String[] strings;
    static {
        // counter steps from -1 to 3 and fills slots 0 through 4 in order; the last step publishes
        // the array as strings and sets TAG.
        String[] buffer = new String[5];
        String[] target = buffer;
        int offset = 0;
        String base = "";
        int counter = -1;

        loop:
        while (true) {
            int current = counter;
            char[] chars = base.toCharArray();
            int length = chars.length;
            int cursor = 0;
            int count = length;
            char[] data = chars;
            int state;
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }

            while (true) {
                if (state == 0) {
                    char[] work = data;
                    int slot = cursor;
                    while (true) {
                        char ch = work[slot];
                        int key;
                        switch (cursor % 5) {
                            case 0:
                                key = 52;
                                break;
                            case 1:
                                key = 23;
                                break;
                            case 2:
                                key = 10;
                                break;
                            case 3:
                                key = 28;
                                break;
                            default:
                                key = 71;
                                break;
                        }
                        work[slot] = (char) (ch ^ key);
                        cursor++;
                        if (count != 0) {
                            break;
                        }
                        work = data;
                        slot = count;
                    }
                    state = 1;
                    continue;
                }

                if (count <= cursor) {
                    String value = new String(data).intern();

                    switch (current) {
                        case 0:
                            target[offset] = value;
                            target = buffer;
                            offset = 2;
                            base = "";
                            counter = 1;
                            continue loop;

                        case 1:
                            target[offset] = value;
                            target = buffer;
                            offset = 3;
                            base = "";
                            counter = 2;
                            continue loop;

                        case 2:
                            target[offset] = value;
                            target = buffer;
                            offset = 4;
                            base = "";
                            counter = 3;
                            continue loop;

                        case 3:
                            target[offset] = value;
                            strings = buffer;
                            TAG = ExposureTracker.class.getSimpleName();
                            break loop;

                        default:
                            target[offset] = value;
                            target = buffer;
                            offset = 1;
                            base = "";
                            counter = 0;
                            continue loop;
                    }
                }
                state = 0;
            }
        }
    }

    protected synchronized void trackEvent(StateSnapshot snapshot) {
        // With a null snapshot, testIds stays null and is still passed to addExposures and, if
        // that reports a change, recorded in the event.
        Set<Long> enrolledTestIds = null;

        if(snapshot != null)
            enrolledTestIds = snapshot.getLabelIds();

        recordExposures(enrolledTestIds, appConfig.now());
    }

    private synchronized void recordExposures(Set<Long> testIds, long now) {
        // An event is recorded only when addExposures returns true.
        if (exposures.addExposures(testIds, now)) {
            // The checksum is taken after the exposures were added, so the event carries the value
            // of the new state.
            eventLogger.recordCall(strings[4], getChecksum(), testIds, Long.valueOf(now));
        }
    }

    protected synchronized boolean shouldTrack(long testId, long phase) {
        // Stamps the exposure with the current time from appConfig and returns true only if
        // addExposure reported it as new.
        return trackIfNew(testId, phase, appConfig.now());
    }

    private synchronized boolean trackIfNew(long testId, long phase, long now) {
        boolean newExposure = exposures.addExposure(testId, phase, now);
        if (newExposure) {
            // As with a set of exposures, the checksum here is taken after the change.
            eventLogger.recordCall(strings[0], getChecksum(), Long.valueOf(testId), Long.valueOf(phase), Long.valueOf(now));
        }

        return newExposure;
    }

    protected synchronized boolean isEnabled(long id) {
        return exposures.isExposed(id);
    }

    /**
     * Synchronized so the read cannot interleave with an exposure being added.
     */
    protected synchronized Map<Long, Long> getExposures() {
        return exposures.getExposures();
    }
}
