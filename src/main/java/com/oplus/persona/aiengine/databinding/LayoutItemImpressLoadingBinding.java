/*
 * Binds the layout_item_impress_loading layout, a constraint root holding a progress indicator and
 * a tip text view. inflate creates the tree, and bind looks up impress_loading_animation and then
 * impress_loading_tip, returning a holder only when both exist. A missing child raises a
 * NullPointerException carrying its resource name. Unlike several sibling bindings, the root is
 * exposed only as rootView.
 */
package com.oplus.persona.aiengine.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.garberex.appcompat.progressbar.COUICompProgressIndicator;
import com.garberex.appcompat.textview.COUITextView;
import com.oplus.persona.aiengine.R;

/**
 * View binding for the layout_item_impress_loading layout.
 */
public final class LayoutItemImpressLoadingBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final COUICompProgressIndicator loadingIndicator;

  @NonNull
  public final COUITextView loadingTip;

  public LayoutItemImpressLoadingBinding(@NonNull ConstraintLayout rootView,
      @NonNull COUICompProgressIndicator loadingIndicator, @NonNull COUITextView loadingTip) {
    this.rootView = rootView;
    this.loadingIndicator = loadingIndicator;
    this.loadingTip = loadingTip;
  }

  @NonNull
  public ConstraintLayout getRootView() {
    return rootView;
  }

  @NonNull
  public static LayoutItemImpressLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Detached inflation keeps bind working on this layout's root. addView attaches it only on
    // request, and then needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_item_impress_loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutItemImpressLoadingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.impress_loading_animation;
      COUICompProgressIndicator loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.impress_loading_tip;
      COUITextView loadingTip = ViewBindings.findChildViewById(rootView, id);
      if (loadingTip == null) {
        break missingId;
      }

      // The root cast happens only after both lookups succeed, so a wrong root type throws
      // ClassCastException here rather than the missing-ID error.
      return new LayoutItemImpressLoadingBinding((ConstraintLayout) rootView, loadingIndicator,
          loadingTip);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
