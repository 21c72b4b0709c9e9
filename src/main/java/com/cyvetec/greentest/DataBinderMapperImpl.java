/*
 * Maps layout resources to their generated binding classes for Android data binding. layoutIds
 * turns a layout resource id into an index from 1 to 6. getDataBinder checks the root view's tag
 * against the expected "layout/<name>_0" string and builds the matching binding. getLayoutId and
 * the InnerLayoutIdLookup table do the reverse, from tag to layout id. convertBrIdToString names
 * BR field ids, and collectDependencies adds the base adapters mapper from the library.
 */
package com.cyvetec.greentest;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

import ui.binding.BottomButtonsBindingImpl;
import ui.binding.FragmentCameraUi3Binding;
import ui.binding.FragmentRadiationBinding;
import ui.binding.FragmentWaterBinding;
import ui.binding.ItemTextBindingImpl;
import ui.binding.LayoutBottomButtonBinding;

public class DataBinderMapperImpl
  extends DataBinderMapper
{
  /**
   * Indices start at 1 because SparseIntArray.get returns 0 for a missing key, and 0 here means
   * the layout is not handled by this mapper.
   */
  private static final SparseIntArray layoutIds;
  
  static
  {
    SparseIntArray ids = new SparseIntArray(6);
    layoutIds = ids;
    ids.put(R.layout.fragment_camera_ui3, 1);
    ids.put(R.layout.fragment_radiation, 2);
    ids.put(R.layout.fragment_water, 3);
    ids.put(R.layout.layout_bottom_button, 4);
    ids.put(R.layout.layout_bottom_panel, 5);
    ids.put(R.layout.list_item_history_ui3, 6);
  }
  
  @Override
  public List<DataBinderMapper> collectDependencies()
  {
    ArrayList<DataBinderMapper> list = new ArrayList<>(1);
    list.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return list;
  }
  
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId)
  {
    // For example, a layout id that is not in layoutIds gives index 0, and the method returns null
    // without looking at the view.
    int bindingIndex = layoutIds.get(layoutId);
    if (bindingIndex > 0)
    {
      Object tag = view.getTag();
      // A known layout needs a tag. A root of fragment_water tagged "layout/fragment_water_0"
      // yields a FragmentWaterBinding; any other tag throws and includes the received tag in the
      // message.
      if (tag != null) {
        switch (bindingIndex)
        {
        default: 
          return null;
        case 6: 
          if ("layout/list_item_history_ui3_0".equals(tag)) {
            return new ItemTextBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for list_item_history_ui3 is invalid. Received: " + tag);
        case 5: 
          if ("layout/layout_bottom_panel_0".equals(tag)) {
            return new BottomButtonsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_bottom_panel is invalid. Received: " + tag);
        case 4: 
          if ("layout/layout_bottom_button_0".equals(tag)) {
            return new LayoutBottomButtonBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_bottom_button is invalid. Received: " + tag);
        case 3: 
          if ("layout/fragment_water_0".equals(tag)) {
            return new FragmentWaterBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_water is invalid. Received: " + tag);
        case 2: 
          if ("layout/fragment_radiation_0".equals(tag)) {
            return new FragmentRadiationBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_radiation is invalid. Received: " + tag);
        case 1: 
          if ("layout/fragment_camera_ui3_0".equals(tag)) {
            return new FragmentCameraUi3Binding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_camera_ui3 is invalid. Received: " + tag);
        }
      }
      throw new RuntimeException("view must have a tag");
    }
    return null;
  }
  
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId)
  {
    // The multi-view variant never builds a binding: for a known layout it only throws when the
    // first view has no tag, and it returns null otherwise.
    if ((views != null) && (views.length != 0))
    {
      if (layoutIds.get(layoutId) > 0) {
        if (views[0].getTag() == null) {
          throw new RuntimeException("view must have a tag");
        }
      }
    }
    else {
      return null;
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag)
  {
    // Both a null tag and a tag absent from the table give 0.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId)
  {
    // SparseArray.get returns null for an id not listed below.
    return InnerBrLookup.sKeys.get(localId);
  }

  /**
   * Each lookup table is a static holder class, so it is filled on first use rather than when this
   * mapper loads.
   */
  private static class InnerBrLookup {
    static final android.util.SparseArray<String> sKeys = new android.util.SparseArray<String>(9);

    static {
      sKeys.put(BR._all, "_all");
      sKeys.put(BR.viewModel, "viewModel");
      sKeys.put(BR.item, "item");
      sKeys.put(BR.enabled, "enabled");
      sKeys.put(BR.cameraState, "cameraState");
      sKeys.put(BR.busy, "busy");
      sKeys.put(BR.picture, "picture");
      sKeys.put(BR.paused, "paused");
      sKeys.put(BR.mainText, "mainText");
    }
  }

  private static class InnerLayoutIdLookup {
    static final java.util.HashMap<String, Integer> sKeys = new java.util.HashMap<String, Integer>(6);

    static {
      sKeys.put("layout/fragment_camera_ui3_0", R.layout.fragment_camera_ui3);
      sKeys.put("layout/fragment_radiation_0", R.layout.fragment_radiation);
      sKeys.put("layout/fragment_water_0", R.layout.fragment_water);
      sKeys.put("layout/layout_bottom_button_0", R.layout.layout_bottom_button);
      sKeys.put("layout/layout_bottom_panel_0", R.layout.layout_bottom_panel);
      sKeys.put("layout/list_item_history_ui3_0", R.layout.list_item_history_ui3);
    }
  }
}
