/*
 * Binds the item_impress_update_tip layout, a relative-layout row with an icon, a right arrow and
 * a centered text view. inflate builds the row, and bind looks up the icon, then the arrow, then
 * the text, so the first one missing is reported in a NullPointerException with its resource name.
 * The returned holder exposes the root under both rootView and root.
 */
package com.oplus.persona.aiengine.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.garberex.appcompat.textview.COUITextView;
import com.garberex.appcompat.tintimageview.COUITintImageView;
import com.oplus.persona.aiengine.R;

/**
 * View binding for the item_impress_update_tip layout.
 */
public final class ItemImpressUpdateTipBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final COUITintImageView iconView;

  @NonNull
  public final COUITintImageView rightArrow;

  /**
   * Same object as rootView; it is cast midway through bind, after the two image lookups.
   */
  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final COUITextView centerText;

  public ItemImpressUpdateTipBinding(@NonNull RelativeLayout rootView,
      @NonNull COUITintImageView iconView, @NonNull COUITintImageView rightArrow,
      @NonNull RelativeLayout root, @NonNull COUITextView centerText) {
    this.rootView = rootView;
    this.iconView = iconView;
    this.rightArrow = rightArrow;
    this.root = root;
    this.centerText = centerText;
  }

  @NonNull
  public RelativeLayout getRootView() {
    return rootView;
  }

  @NonNull
  public static ItemImpressUpdateTipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching lets bind work on the row itself. parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_impress_update_tip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemImpressUpdateTipBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.iv_icon;
      COUITintImageView iconView = ViewBindings.findChildViewById(rootView, id);
      if (iconView == null) {
        break missingId;
      }

      id = R.id.iv_right_arrow;
      COUITintImageView rightArrow = ViewBindings.findChildViewById(rootView, id);
      if (rightArrow == null) {
        break missingId;
      }

      // The cast sits between lookups, so a root that is not a RelativeLayout, with both images
      // present, fails here with ClassCastException before tv_center is checked.
      RelativeLayout root = (RelativeLayout) rootView;

      id = R.id.tv_center;
      COUITextView centerText = ViewBindings.findChildViewById(rootView, id);
      if (centerText == null) {
        break missingId;
      }

      return new ItemImpressUpdateTipBinding((RelativeLayout) rootView, iconView, rightArrow, root,
          centerText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
