/*
 * Binds the header_impress_detail_title layout, a constraint root with one required text view,
 * text_desc. inflate builds the tree, and bind finds the child and returns a holder exposing the
 * root twice plus the text view, or throws a NullPointerException naming the missing ID.
 */
package com.oplus.persona.aiengine.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.garberex.appcompat.textview.COUITextView;
import com.oplus.persona.aiengine.R;

/**
 * View binding for the header_impress_detail_title layout.
 */
public final class HeaderImpressDetailTitleBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Alias of rootView; both fields hold the single cast root.
   */
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final COUITextView textDesc;

  public HeaderImpressDetailTitleBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout root, @NonNull COUITextView textDesc) {
    this.rootView = rootView;
    this.root = root;
    this.textDesc = textDesc;
  }

  @NonNull
  public ConstraintLayout getRootView() {
    return rootView;
  }

  @NonNull
  public static HeaderImpressDetailTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout parameters only. Attachment happens through addView, so parent must
    // be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.header_impress_detail_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HeaderImpressDetailTitleBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The cast happens before the lookup, so a root of another type throws ClassCastException
      // instead.
      ConstraintLayout root = (ConstraintLayout) rootView;

      id = R.id.text_desc;
      COUITextView textDesc = ViewBindings.findChildViewById(rootView, id);
      if (textDesc == null) {
        break missingId;
      }

      return new HeaderImpressDetailTitleBinding((ConstraintLayout) rootView, root, textDesc);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
