package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class GroupViewTracker extends ViewTracker
{

  private static final String simpleName = GroupViewTracker.class.getSimpleName();
  private static final String[] strings;
  static {
    String[] strs = new String[7];
    /*0*/strs[0] = "\u0010x\u0017<(= >\u0002},!@*(E5+:?7\\9:,;+($\\9>+'D\"98&D\"8/";
    /*1*/strs[1] = "}/*,*(5./8\u000b>@\"j/#";
    /*2*/strs[2] = "})\u0000>?-(\u000b</\\=$(";
    /*3*/strs[3] = "q_j";
    /*4*/strs[4] = "(l";
    /*5*/strs[5] = "\u001ei";
    /*6*/strs[6] = "}%/)J-9=\"";
    // the literals are stored XOR-masked and unmasked here
    for (int n = 0; n < strs.length; n++) {
      char[] chars = strs[n].toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int mask;
        switch (i % 5) {
          case 0:
            mask = 125;
            break;
          case 1:
            mask = 13;
            break;
          case 2:
            mask = 14;
            break;
          case 3:
            mask = 5;
            break;
          default:
            mask = 33;
            break;
        }
        chars[i] = (char) (chars[i] ^ mask);
      }
      strs[n] = new String(chars).intern();
    }
    strings = strs;
  }

  public GroupViewTracker(View view,
      ExperimentNode parent,
      Integer index,
      ViewEventListener factory) {
    super(view, parent, index, factory);
    this.factory = factory;
  }

  private ViewEventListener factory;

  @Override
  protected List<ViewBinding> collectChildren() {
    boolean flag = ViewEventListener.flag;
    List<ViewBinding> results = new ArrayList<ViewBinding>();
    View groupView = getViewRef().get();
    if(groupView != null) {
      if (groupView instanceof ViewGroup) {
        ViewGroup group = (ViewGroup) groupView;
        probeLayoutFields(group);
        if(!hasLayoutField()) {
          return results;
        }
        int count = group.getChildCount();
        ViewGroup.LayoutParams childLayoutParams = null;
        for (int i = 0; i < count; i++) {
          View child;
          int childIndex = i;
          try {
            child = group.getChildAt(i);
            if(factory.isTrackable(child) || flag) {
              if (indexFieldPresent) {
                childLayoutParams = child.getLayoutParams();
                Field indexField = childLayoutParams.getClass().getDeclaredField(strings[6]);
                indexField.setAccessible(true);
                childIndex = indexField.getInt(childLayoutParams);
              }
              results.add(factory.createBinding(child, this, childIndex));
            }
          } catch(Exception e) {
            Logger.logWarningThrowable(simpleName, strings[5] + i + strings[4] + count + " " + (childLayoutParams == null? strings[3] : childLayoutParams.getClass().getName()), e);
          }
          if(flag)
            break;
        }
      }
    }
    return results;
  }

  private static Boolean indexFieldPresent = true;
  private static Boolean layoutFieldMissing = null;

  private void probeLayoutFields(ViewGroup group) {
    if(group.getChildCount() > 0) {
      try {
        group.getChildAt(0).getLayoutParams().getClass().getDeclaredField(strings[1]);
        layoutFieldMissing = false;
      } catch (Exception e) {
        layoutFieldMissing = true;
        Logger.logTaggedWarning(simpleName, strings[0]);
      }
      try {
        group.getChildAt(0).getLayoutParams().getClass().getDeclaredField(strings[2]);
        indexFieldPresent = true;
      } catch (Exception e) {
        indexFieldPresent = false;
      }
    }
  }

  private boolean hasLayoutField() {
    return layoutFieldMissing != null && !layoutFieldMissing;
  }

}
