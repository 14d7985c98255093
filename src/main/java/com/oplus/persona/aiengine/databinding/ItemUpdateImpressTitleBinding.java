/*
 * Binds the item_update_impress_title layout, a linear layout whose only required child is the
 * title text view tv_title. inflate builds it from the layout, and bind returns the holder or
 * throws a NullPointerException naming the missing ID.
 */
package com.oplus.persona.aiengine.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.garberex.appcompat.textview.COUITextView;
import com.oplus.persona.aiengine.R;

/**
 * View binding for the item_update_impress_title layout.
 */
public final class ItemUpdateImpressTitleBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final COUITextView titleText;

  public ItemUpdateImpressTitleBinding(@NonNull LinearLayout rootView,
      @NonNull COUITextView titleText) {
    this.rootView = rootView;
    this.titleText = titleText;
  }

  @NonNull
  public LinearLayout getRootView() {
    return rootView;
  }

  @NonNull
  public static ItemUpdateImpressTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached; addView attaches it only when requested, and then needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.item_update_impress_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemUpdateImpressTitleBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.tv_title;
      COUITextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The root is cast only after the title lookup succeeds, so a wrong root type surfaces here
      // as ClassCastException.
      return new ItemUpdateImpressTitleBinding((LinearLayout) rootView, titleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
