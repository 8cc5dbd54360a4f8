/*
 * Maps each tracked view to exactly one ViewBinding and picks the binding class from the view's
 * type. It attaches listeners so that layout, scroll, window focus and accessibility activity
 * reach that binding. Screen roots are also kept in a second map, so a style change can refresh
 * every tree from its top. Both maps hold their views weakly, so a binding lasts only while its
 * view is reachable elsewhere. Hooked setter calls come in through onMethodCalled and go to the
 * receiver's binding when it has one.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

// Builds and owns the bindings of the tracked view tree (one per view) and routes hooked setter calls to them.
public class ViewEventListener implements StyleListener {
    // Opaque flag: always false.
    static boolean flag = false;

    private final ViewTrackerRegistry registry;
    private final UiScheduler scheduler;
    private final ViewEventSink eventSink;
    /**
     * Keyed weakly by view. An entry disappears once its view is otherwise unreachable, and
     * createBinding then builds a fresh binding if the view appears again.
     */
    private final Map<View, ViewBinding> bindings = new WeakHashMap<View, ViewBinding>();
    /**
     * Only the screen-root subset of bindings is kept here. Only these are refreshed when the
     * style changes.
     */
    private final Map<View, ViewBinding> roots = new WeakHashMap<View, ViewBinding>();

    public ViewEventListener(ViewTrackerRegistry registry, UiScheduler scheduler, ViewEventSink eventSink) {
        this.registry = registry;
        this.scheduler = scheduler;
        this.eventSink = eventSink;
        // The registry must be non-null, and from construction on it reports to this instance.
        registry.setListener(this);
    }

    public ViewTrackerRegistry getRegistry() {
        return registry;
    }

    public UiScheduler getScheduler() {
        return scheduler;
    }

    public ViewEventSink getEventSink() {
        return eventSink;
    }

    public boolean isTrackable(View view) {
        // Null and ViewStub placeholders get no binding.
        return view != null && !(view instanceof ViewStub);
    }

    // The binding of a view, reused (rebound to its new place) when the view was bound before.
    public ViewBinding createBinding(View view, ExperimentNode parent, int index) {
        // A view met again, for example after moving within its parent, keeps its binding and
        // state. rebind only updates the parent and index, and the early return keeps every
        // listener below from being attached a second time.
        ViewBinding binding = bindings.get(view);
        if (binding != null) {
            binding.rebind(parent, index);
            return binding;
        }
        // AdapterView is tested before the pager check. An AdapterView whose class name ends in
        // ViewPager therefore still gets an AdapterViewNode.
        if (view instanceof AdapterView) {
            binding = new AdapterViewNode((AdapterView<?>) view, parent, index, this);
        } else if (isPager(view)) {
            binding = new GroupViewTracker(view, parent, index, this);
        } else {
            binding = new ViewTracker(view, parent, index, this);
        }
        bindings.put(view, binding);
        // Only groups get the layout listener that watches their child count.
        if (view instanceof ViewGroup) {
            view.addOnLayoutChangeListener(new ViewInvocationHandler(this, (ViewGroup) view, binding));
        }
        if (view.isScrollContainer()) {
            new ScrollOwner(binding, view);
        }
        // A view that already has an accessibility delegate keeps it, so its interactions are not
        // forwarded through InteractionForwarder.
        if (view.getAccessibilityDelegate() == null) {
            view.setAccessibilityDelegate(new InteractionForwarder(binding));
        }
        // initialize runs last, after the map entry exists and the listeners are attached.
        binding.initialize();
        return binding;
    }

    // Binds the root view of a screen under the screen's node.
    public ViewBinding bindRoot(View root, ExperimentNode screen) {
        // known is read before createBinding stores the view. The focus listener is therefore
        // added only the first time this view is bound at all, whether or not it was a root then.
        boolean known = bindings.containsKey(root);
        ViewBinding binding = createBinding(root, screen, 0);
        // Binding an existing root again replaces its entry with the same binding object.
        roots.put(root, binding);
        if (!known) {
            root.getViewTreeObserver().addOnWindowFocusChangeListener(new NodeRefresher(this, root, binding));
        }
        return binding;
    }

    // A hooked setter ran on a view: the view's binding handles it.
    void onMethodCalled(Object receiver, ExpectedCallSpec spec, Method method) {
        // Receivers with no binding are ignored, such as views never tracked or views already
        // collected.
        ViewBinding binding = bindings.get(receiver);
        if (binding != null) {
            binding.onMethodCalled(spec, method);
        }
    }

    @Override
    public void onStyleChanged(ViewStyleManager.StyleSheet styleSheet) {
        // The values are copied first, so a refresh that changes roots cannot disturb the
        // iteration over the weak map.
        for (ViewBinding root : new ArrayList<ViewBinding>(roots.values())) {
            root.refresh();
        }
    }

    // Groups that keep each child's page in its layout params.
    private static boolean isPager(View view) {
        // Walks up the class chain, so any subclass of a class whose simple name ends in ViewPager
        // also counts as a pager.
        for (Class<?> cls = view.getClass(); cls != null; cls = cls.getSuperclass()) {
            if (cls.getSimpleName().endsWith("ViewPager")) {
                return true;
            }
        }
        return false;
    }
}
