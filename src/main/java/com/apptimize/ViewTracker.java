package com.apptimize;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTracker implements ViewBinding
{

  final ViewTrackerRegistry resolver;
  private ExperimentNode source;
  private boolean frozen = false;
  private Integer position;
  private Integer stateHash = null;
  private List<EventBinding> bindings = new ArrayList<EventBinding>();
  private final ViewEventListener factory;
  private final WeakReference<View> viewRef;
  boolean updating = false;
  private final ViewEventSink eventSink;
  ExperimentVariant state;
  private List<ViewBinding> children;
  private final UiScheduler scheduler;
  Map<ExpectedCallSpec<?, ?, ?>, Object> overrides;
  private Set<ExpectedCallSpec<?, ?, ?>> pending = new HashSet<ExpectedCallSpec<?, ?, ?>>();
  static final String logTag = ViewTracker.class.getSimpleName();
  private static final String[] strings;
  static {
    String[] strs = new String[27];
    /*0*/strs[0] = "I,(C";
    /*1*/strs[1] = "q%-7987";
    /*2*/strs[2] = ")\u0006<6-\u0002=;*)\u0006()\u001e8";
    /*3*/strs[3] = "E.5.;K<>.=(\u001e87+";
    /*4*/strs[4] = "V70<\u00151(+\u0002";
    /*5*/strs[5] = "(\u000e$-4\u001e(\u0006";
    /*6*/strs[6] = "s\u007f\u001a*.?\u0000=;*)\u0006|n6- 3m?\u000b?-/\\5):9/\u001f";
    /*7*/strs[7] = "s\u000b]m\u001a88-`";
    /*8*/strs[8] = "s\u001aL6! (> ";
    /*9*/strs[9] = "r\u0010\u0006*!5)*\u001f&=,'";
    /*10*/strs[10] = "-*!.%\"";
    /*11*/strs[11] = "s\r\u001c(>@";
    /*12*/strs[12] = "s\u000b\u0011\u0013%%E>>";
    /*13*/strs[13] = "s\u001aM1&/<\u001e867/\u0006";
    /*14*/strs[14] = "s\u001a\u00184=";
    /*15*/strs[15] = "s\u001aR8?\"";
    /*16*/strs[16] = "s\u001aW5(>5>";
    /*17*/strs[17] = "s\u001ag(2";
    /*18*/strs[18] = "s\u001aC2!1";
    /*19*/strs[19] = "s\n\u00156=5";
    /*20*/strs[20] = "s\u001a]8 (";
    /*21*/strs[21] = "s\u0003P1>-";
    /*22*/strs[22] = "5\u001f,.=(U/59)3E|8*7(A8'?%Jg?!l;%>9\"H?7,##";
    /*23*/strs[23] = "*3/7";
    /*24*/strs[24] = "})\u0000>?-(\u000b</\\9-.?>\u0010\"4*6]Y}>\u0000=<;9D!9#'D[2>=<Z";
    /*25*/strs[25] = "\u0010x\u0017-!-;\u001f2'(?\u0000+*\u0018>Z+=? \u00128;+1 ";
    /*26*/strs[26] = "\u0004\u000f\u001c";
    // the literals are stored XOR-masked and unmasked here
    for (int n = 0; n < strs.length; n++) {
      char[] chars = strs[n].toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int mask;
        switch (i % 5) {
          case 0:
            mask = 9;
            break;
          case 1:
            mask = 4;
            break;
          case 2:
            mask = 3;
            break;
          case 3:
            mask = 102;
            break;
          default:
            mask = 25;
            break;
        }
        chars[i] = (char) (chars[i] ^ mask);
      }
      strs[n] = new String(chars).intern();
    }
    strings = strs;
  }

  public ViewTracker(View uiElement, ExperimentNode source, Integer position, ViewEventListener factory) {
    boolean flag = ViewEventListener.flag;
    this.factory = factory;
    resolver = factory.getRegistry();
    scheduler = factory.getScheduler();
    eventSink = factory.getEventSink();
    this.source = source;
    this.position = position;
    this.overrides = new HashMap<ExpectedCallSpec<?, ?, ?>, Object>();
    this.viewRef = new WeakReference<View>(uiElement);
    this.children = new ArrayList<ViewBinding>();
    this.state = ExperimentVariant.empty();
    if (flag) {
      BaseTask.toggled = !BaseTask.toggled;
    }
  }


  @Override
  public void initialize() {
    refresh();
    children = collectChildren();
  }

  @Override
  public void rebind(ExperimentNode source, Integer position) {
    if(!frozen) {
      this.source = source;
      this.position = position;
    }
    refresh();
  }

  @Override
  public void freeze() {
    frozen = true;
  }

  private ExperimentVariant buildState() {
    View view = viewRef.get();
    if(view != null) {
      return source.getState().resolve(describeView(view), new SpecContext(resolver, view, overrides));
    }
    return ExperimentVariant.empty();
  }

  @Override
  public void refresh() {
    applyState(buildState());
  }

  private void applyState(ExperimentVariant newState) {
    boolean flag = ViewEventListener.flag;
    if(!state.isEmpty() || !newState.isEmpty()) {
      Analytics.logSimple(strings[5]+position+strings[4]+ state.getActions().size(), viewRef.get());
      state = newState;
      for(ViewBinding child : children) {
        child.refresh();
        if(flag)
          break;
      }
      for(InvokeAction invokeAction : state.getActions()) {
        Analytics.logValue(strings[3], invokeAction);
        eventSink.dispatch(invokeAction.getEvent());
        if(flag)
          break;
      }
      bindings = state.getBindings();
      scheduleRefresh();
      stateHash = newState.getHash();
    }
  }

  @Override
  public JSONObject toJson() throws JSONException {
    return buildJson();
  }

  protected List<ViewBinding> collectChildren() {
    boolean flag = ViewEventListener.flag;
    List<ViewBinding> results = new ArrayList<ViewBinding>();
    View view = viewRef.get();
    if(view != null) {
      if (view instanceof ViewGroup) {
        ViewGroup group = (ViewGroup) view;
        for (int i = 0, l = group.getChildCount(); i < l; i++) {
          if(factory.isTrackable(group.getChildAt(i)) || flag)
            results.add(factory.createBinding(group.getChildAt(i), this, i));
          if(flag)
            break;
        }
      }
    }
    return results;
  }

  @Override
  public void refreshChildren() {
    boolean flag = ViewEventListener.flag;
    List<ViewBinding> before = children;
    children = collectChildren();
    Set<ExperimentNode> lastActive = new HashSet<ExperimentNode>();
    collectNodes(lastActive);
    for(ViewBinding child : before) {
      child.revertIfInactive(false, lastActive);
      if(flag)
        break;
    }
  }

  @Override
  public void collectNodes(Set<ExperimentNode> active) {
    boolean flag = ViewEventListener.flag;
    for(ViewBinding child : children) {
      active.add(child);
      child.collectNodes(active);
      if(flag)
        break;
    }
  }

  private JSONObject buildJson() throws JSONException {
    boolean flag = ViewEventListener.flag;
    scheduler.prepare();
    View view = viewRef.get();
    if(view != null) {
      JSONObject ret = buildViewJson(view);
      JSONArray childJsonArray = new JSONArray();
      JSONArray jsonActions = resolver.collectViewData(view);
      applyJsonOverrides(view, jsonActions);

      if(jsonActions.length() == 0) {
        Logger.logTaggedVerbose(logTag, strings[6] + view.getClass().getName());
      }
      for(ExperimentNode child : children) {
        childJsonArray.put(child.toJson());
        if(flag)
          break;
      }
      ret.put(strings[7], childJsonArray);
      ret.put(strings[8], jsonActions);
      return ret;
    }
    return new JSONObject();
  }

  private void applyJsonOverrides(View view, JSONArray jsonActions) throws JSONException {
    boolean flag = ViewEventListener.flag;
    for(int i = 0; i < jsonActions.length(); i++) {
      JSONObject action = jsonActions.getJSONObject(i);
      Object val;
      ExpectedCallSpec<?,?,?> spec = resolver.find(view, action.getString(strings[1]));
      if(overrides.containsKey(spec)) {
        val = overrides.get(spec);
        if(flag)
          val = action.get(strings[2]);
      } else {
        val = action.get(strings[2]);
      }
      action.put(strings[0], val);
      if(flag)
        break;
    }
  }

  @Override
  public ExperimentVariant getState() {
    return state;
  }

  @Override
  public List<ExperimentRule> getHierarchy() {
    View view = viewRef.get();
    if(view != null) {
      List<ExperimentRule> hierarchy = source.getHierarchy();
      hierarchy.add(describeView(view));
      return hierarchy;
    }
    return new ArrayList<ExperimentRule>();
  }

  protected ExperimentRule describeView(View view) {
    return RuleRegistry.get(view.getClass(), strings[9], position);
  }

  private JSONObject buildViewJson(View view) throws JSONException {
    Point location = ViewGeometry.getOffset(view);
    JSONObject json = new JSONObject();
    if(SdkConfig.includeViewDescriptions)
      json.put(strings[19], JSONObject.quote(view.toString()));
    json.put(strings[21], view.getLeft() + location.x);
    json.put(strings[16], view.getClass().getName());
    json.put(strings[13], ExperimentRule.serialize(getHierarchy()));
    json.put(strings[11], getActions(view));
    json.put(strings[15], buildDetails(view));
    json.put(strings[18], view.getWidth());
    json.put(strings[20], view.getTop() + location.y);
    json.put(strings[14], view.getHeight());
    json.put(strings[17], ViewGeometry.getVisibility(view));
    if(view instanceof ViewGroup)
      json.put(strings[12], GroupDescriber.describe((ViewGroup)view));
    return json;
  }

  private JSONObject buildDetails(View view) throws JSONException {
    return new ScrollOffsetJson(this, view);
  }

  protected JSONArray getActions(View view) {
    JSONArray actions = new JSONArray();
    if(view.isClickable())
      actions.put(strings[26]);
    return actions;
  }

  @Override
  public void revertIfInactive(boolean isAltered, Set<ExperimentNode> lastActiveSet) {
    boolean flag = ViewEventListener.flag;
    if(!frozen || isAltered) {
      if(!lastActiveSet.contains(this)) {
        revertOverrides();
      }
      for(ExperimentNode child : children) {
        child.revertIfInactive(false, lastActiveSet);
        if(flag)
          break;
      }
    }
  }

  private void revertOverrides() {
    applyOverridesExcept(Collections.<ExpectedCallSpec>emptySet());
  }

  void applyOverridesExcept(Collection<ExpectedCallSpec> skipSpecs) {
    boolean flag = ViewEventListener.flag;
    scheduler.prepareUpdate();
    View view = viewRef.get();
    if(view != null) {
      boolean original = updating;
      updating = true;
      try {
        if(!overrides.isEmpty()) {
          for (Map.Entry<ExpectedCallSpec<?, ?, ?>, Object> entry : overrides.entrySet()) {
            ExpectedCallSpec spec = entry.getKey();

            if (!skipSpecs.contains(spec) || flag) {
              boolean needsOverride = true;
              try {
                if(JsonUtils.valuesEqual(spec.getValue(view), entry.getValue())) {
                  needsOverride = false;
                }
              } catch (ImageLoadException e) {
                Logger.logWarningThrowable(logTag, strings[25] + spec.getName(), e);
              } catch (JSONException e) {
                Logger.logWarningThrowable(logTag, strings[24] + spec.getName(), e);
              }
              if (needsOverride) {
                Object value = entry.getValue();
                scheduler.postToView(view, new ApplyValueTask(this, spec, view, value));
              }
              if(flag)
                break;
            }
          }
        }
      } finally {
        updating = original;
      }
    }
  }

  private void applyOverride(ExpectedCallSpec spec) {
    if (!ThreadUtils.isMainThread())
      throw new IllegalStateException(strings[22]);
    if(overrides.containsKey(spec)) {
      View view = viewRef.get();
      if(view != null)
        scheduler.execute(new PropertyValueTask(this, spec, view));
    }
  }

  private void scheduleRefresh() {
    View view = viewRef.get();
    if(view != null)
      scheduler.scheduleForView(view, new StateRefreshTask(this, view));
  }

  @Override
  public void onMethodCalled(ExpectedCallSpec spec, Method callingMethod) {
    if (!updating) {
      if(!pending.contains(spec)) {
        try {
          pending.add(spec);
          if(SdkConfig.verifyMethodCalls) {
            MethodCallVerifier.verify(spec, callingMethod);
          }
          applyOverride(spec);
          refresh();
        } finally {
          pending.remove(spec);
        }
      }
    }
  }

  protected WeakReference<View> getViewRef() {
    return viewRef;
  }

  @Override
  public void dispatchPrimaryEvents() {
    boolean flag = ViewEventListener.flag;
    for (EventBinding binding : bindings) {
      if (binding.getTrigger().equals(strings[23]))
        eventSink.dispatch(binding.getEvent());
      if(flag)
        break;
    }
  }

  @Override
  public void dispatchSecondaryEvents() {
    boolean flag = ViewEventListener.flag;
    for (EventBinding binding : bindings) {
      if (binding.getTrigger().equals(strings[10]))
        eventSink.dispatch(binding.getEvent());
      if(flag)
        break;
    }
  }

}
