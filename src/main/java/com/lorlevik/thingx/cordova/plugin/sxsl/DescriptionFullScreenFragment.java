/*
 * Shows description text full screen inside a scroll view. onCreateView picks the
 * head-mounted-tablet or standard layout and binds the two views, so it must run before load,
 * which puts the new text in place.
 */
package com.lorlevik.thingx.cordova.plugin.sxsl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.vuforiaview.R;

public class DescriptionFullScreenFragment extends SxslFragment {

  private TextView descriptionFullScreenTextView;
  private ScrollView descriptionScrollView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(TGXUtils.isOnHeadMountedTabletDevice() ? R.layout.sxsl_hmt_description_fullscreen_layout : R.layout.sxsl_description_fullscreen_layout, container, false);
    descriptionFullScreenTextView =
      (TextView)view.findViewById(R.id.sxsl_description_fullscreen_view_text);
    descriptionScrollView = (ScrollView)view.findViewById(R.id.sxsl_description_fullscreen_scroll_view);
    return view;
  }

  public void load(String descriptionText) {
    // Scrolls back to the top first, so new text is not shown at the previous text's scroll
    // position.
    descriptionScrollView.scrollTo(0, 0);
    descriptionFullScreenTextView.setText(descriptionText);
  }
}
