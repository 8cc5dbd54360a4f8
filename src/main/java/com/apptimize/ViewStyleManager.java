/*
 * Holds two versioned style sheets of visual changes. It turns the active experiments or an editor
 * preview into new styles in styleStore, then runs an ApplyStylesRunnable. A screen coming to the
 * front has its root view bound under a Screen node, which serves the sheet's changes to the view
 * tree. Fragments are tracked with their pager page and visibility in weak maps, so entries vanish
 * with the fragment. StyleSheet parses each style's JSON into a change made of path rules, values,
 * actions and event bindings.
 */
package com.apptimize;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Keeps the style sheet (the visual changes of the variants) and applies it to screens and fragment pages.
class ViewStyleManager implements ActivityTracker.ScreenListener, DataStore.StateListener {
    static final String TAG = ViewStyleManager.class.getSimpleName();
    // Opaque flag: always 0.
    static int debugLevel = 0;

    final ActivityTracker mainThread;
    final ViewEventListener listener;
    final ImageCache styleValidator;
    private final DataStore dataStore;
    /**
     * This sheet is the one Screen nodes and collectChanges read when they resolve changes.
     */
    final StyleSheet styleSheet = new StyleSheet();
    /**
     * Written by onStateChanged and handleMessage. Its version is the counter that onStateChanged
     * increments and that StyleApplier passes on.
     */
    final StyleSheet styleStore = new StyleSheet();
    final StyleApplier styleApplier = new StyleApplier();
    final FragmentTracker fragmentTracker = new FragmentTracker();
    /**
     * Weakly keyed by fragment. Each single call on the map is synchronized.
     */
    final Map<Object, Boolean> fragmentVisibility = Collections.synchronizedMap(new WeakHashMap<Object, Boolean>());
    // Setting: apply fragment changes only to fragments known to be visible.
    boolean fragmentFiltering = false;
    /**
     * Copy-on-write, so it can be iterated while a listener is added. The ViewEventListener is
     * always the first entry.
     */
    private final List<StyleListener> components = new CopyOnWriteArrayList<StyleListener>();

    ViewStyleManager(LifecycleCallbackRegistry lifecycle, ViewEventListener listener, ImageCache styleValidator, DataStore dataStore) {
        // Passes this as the screen listener, so onScreenChanged receives the screens that come to
        // the front.
        this.mainThread = new ActivityTracker(lifecycle, this, null);
        this.listener = listener;
        this.styleValidator = styleValidator;
        this.dataStore = dataStore;
        components.add(listener);
    }

    // The variants in force changed: their items (the visual changes) become the next version of the styles.
    @Override
    public synchronized void onStateChanged(String state) {
        // Starts at 1 when there is no version yet, and version 4 becomes 5. The method is
        // synchronized, so two state changes cannot both read the same version.
        Integer version = styleStore.getVersion();
        styleStore.applyStyles(version == null ? 1 : version + 1, dataStore.getActiveExperiments());
        // run is invoked directly rather than posted from here.
        new ApplyStylesRunnable(this, true).run();
    }

    @Override
    public void record(JSONObject event) {
        Logger.logTaggedVerbose(TAG, "screen " + event);
    }

    // A tracked screen came to the front: its views get the style sheet.
    @Override
    public void onScreenChanged(ActivityTracker.ScreenState state, View root) {
        // A null state or a null root is ignored.
        if (state != null && root != null) {
            // Passing null changes makes the Screen read the whole current sheet on every
            // getState.
            applyChanges(this, null, root);
        }
    }

    List<StyleListener> getComponents() {
        return components;
    }

    // The changes the sheet holds for a fragment's page, resolved below the fragment's root view.
    ExperimentVariant collectChanges(Object fragment, View root, Integer pageAdapterPosition) {
        // An explicit position wins. Otherwise the page remembered for the fragment is used, which
        // is null if none was recorded.
        Integer page = pageAdapterPosition != null ? pageAdapterPosition : fragmentTracker.pages.get(fragment);
        ExperimentRule rule = RuleRegistry.get(fragment.getClass(), "fragment", page);
        // toVariant rebuilds the changes from JSON, and each call resolves against a new empty
        // map.
        return styleSheet.toVariant().resolve(rule, new SpecContext(listener.getRegistry(), root, new HashMap<ExpectedCallSpec<?, ?, ?>, Object>()));
    }

    // Binds root under a screen node holding changes, or the whole sheet when changes is null.
    static void applyChanges(ViewStyleManager manager, ExperimentVariant changes, View root) {
        Screen screen = new Screen(manager, changes);
        // The Screen receives its binding only after bindRoot returns. Until then Screen.toJson
        // gives an empty object and revertIfInactive does nothing.
        screen.binding = manager.listener.bindRoot(root, screen);
    }

    // A fragment not (yet) visible: its page is remembered and it counts as hidden.
    static void processFragment(ViewStyleManager manager, Object fragment, Integer pageAdapterPosition) {
        // Replaces any page recorded earlier, even with null.
        manager.fragmentTracker.pages.put(fragment, pageAdapterPosition);
        // Overwrites an earlier visible mark with hidden.
        manager.fragmentVisibility.put(fragment, Boolean.FALSE);
    }

    // A style preview from the visual editor: {"version": n, "styles": [style, ...]}.
    static void handleMessage(ViewStyleManager manager, JSONObject message) {
        JSONArray styles = message.optJSONArray("styles");
        // A message without a styles array is ignored, and the store keeps its styles and version.
        if (styles == null) {
            return;
        }
        try {
            // A missing version becomes 0 through optInt and replaces the current one. If parsing
            // throws, applyStyles is never reached and the store is unchanged.
            manager.styleStore.applyStyles(message.optInt("version"), ConfigNode.fromJson(styles));
            new ApplyStylesRunnable(manager, true).run();
        } catch (JSONException e) {
            Logger.logTaggedWarningThrowable(TAG, "bad style message", e);
        }
    }

    // A versioned list of styles (ConfigNode): {"path": [rule, ...], "values": {key: value}, "actions": [event, ...], "events": {trigger: event}}.
    static final class StyleSheet {
        /**
         * Null until the first applyStyles.
         */
        private Integer version;
        /**
         * Starts empty, so toVariant gives a variant with no changes until styles arrive.
         */
        private List<ConfigNode> styles = Collections.emptyList();

        synchronized Integer getVersion() {
            return version;
        }

        synchronized List<ConfigNode> getStyles() {
            return styles;
        }

        synchronized void applyStyles(Integer version, List<ConfigNode> styles) {
            this.version = version;
            // Copied, so later edits to the caller's list do not reach the sheet. getStyles hands
            // out this copy itself.
            this.styles = new ArrayList<ConfigNode>(styles);
        }

        /**
         * Builds new Change objects on every call. A style whose JSON fails to parse is logged and
         * skipped, so the other styles still apply.
         */
        synchronized ExperimentVariant toVariant() {
            List<ExperimentVariant.Change> changes = new ArrayList<ExperimentVariant.Change>();
            for (ConfigNode style : styles) {
                try {
                    changes.add(toChange(style.toJson()));
                } catch (JSONException e) {
                    Logger.logTaggedWarningThrowable(TAG, "bad style " + style.toJson(), e);
                }
            }
            return new ExperimentVariant(changes);
        }

        private static ExperimentVariant.Change toChange(JSONObject json) throws JSONException {
            List<ExperimentRule> path = new ArrayList<ExperimentRule>();
            JSONArray rules = json.optJSONArray("path");
            // A missing path gives an empty rule list. Each rule object becomes an ExperimentRule
            // built from its map form.
            for (int i = 0; rules != null && i < rules.length(); i++) {
                path.add(new ExperimentRule(JsonUtils.<String, Object>toMap(rules.getJSONObject(i))));
            }
            JSONObject values = json.optJSONObject("values");
            // Missing values give an empty map.
            Map<String, Object> valueMap = values == null ? new HashMap<String, Object>() : JsonUtils.<String, Object>toMap(values);
            List<InvokeAction> actions = new ArrayList<InvokeAction>();
            JSONArray events = json.optJSONArray("actions");
            for (int i = 0; events != null && i < events.length(); i++) {
                // Every action must be a string. Otherwise getString throws and toVariant drops
                // the whole style.
                actions.add(new InvokeAction(events.getString(i)));
            }
            List<EventBinding> bindings = new ArrayList<EventBinding>();
            JSONObject triggers = json.optJSONObject("events");
            // Without an events object the empty iterator skips the loop, so triggers is never
            // read while null. {"tap": "clicked"} gives one EventBinding from tap to clicked.
            for (Iterator<String> keys = triggers != null ? triggers.keys() : Collections.<String>emptyIterator(); keys.hasNext(); ) {
                String trigger = keys.next();
                bindings.add(new EventBinding(trigger, triggers.getString(trigger)));
            }
            return new ExperimentVariant.Change(path, valueMap, actions, bindings);
        }
    }

    // Takes validated styles onto the sheet, on the main thread.
    final class StyleApplier {
        void apply(List styles) {
            // Passes the current version of styleStore along with the styles.
            new StyleUpdateTask(ViewStyleManager.this, styleStore.getVersion(), styles).run();
        }
    }

    /**
     * Remembers each fragment's pager page, keyed weakly by the fragment.
     */
    static final class FragmentTracker {
        final Map<Object, Integer> pages = Collections.synchronizedMap(new WeakHashMap<Object, Integer>());

        void track(Object fragment) {
            // Adds a null page only for fragments not seen before, so a known page is never reset
            // here.
            if (!pages.containsKey(fragment)) {
                pages.put(fragment, null);
            }
        }
    }

    // The node above a screen's (or fragment page's) root view; without own changes it holds the current sheet.
    static final class Screen implements ExperimentNode {
        private final ViewStyleManager manager;
        /**
         * Null means the live sheet, read again on each request.
         */
        private final ExperimentVariant state;
        ViewBinding binding;

        Screen(ViewStyleManager manager, ExperimentVariant state) {
            this.manager = manager;
            this.state = state;
        }

        @Override
        public ExperimentVariant getState() {
            // Without its own changes, each call rebuilds from styleSheet, so a refreshed screen
            // sees the latest sheet.
            return state != null ? state : manager.styleSheet.toVariant();
        }

        @Override
        public List<ExperimentRule> getHierarchy() {
            // The screen adds no rules of its own, and the list is new on each call.
            return new ArrayList<ExperimentRule>();
        }

        @Override
        public JSONObject toJson() throws JSONException {
            return binding != null ? binding.toJson() : new JSONObject();
        }

        @Override
        public void revertIfInactive(boolean isAltered, Set<ExperimentNode> lastActiveSet) {
            // Delegated to the root binding, but only once bindRoot has returned.
            if (binding != null) {
                binding.revertIfInactive(isAltered, lastActiveSet);
            }
        }
    }
}
