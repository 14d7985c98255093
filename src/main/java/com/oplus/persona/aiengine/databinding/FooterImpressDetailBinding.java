/*
 * Binds the footer_impress_detail layout, whose constraint root must hold a footer text view with
 * ID tv_impress_footer. inflate creates the tree and bind resolves the child, throwing a
 * NullPointerException naming the ID if it is absent.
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
 * View binding for the footer_impress_detail layout.
 */
public final class FooterImpressDetailBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Refers to the same view as rootView; bind passes one cast object into both fields.
   */
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final COUITextView footerText;

  public FooterImpressDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout root, @NonNull COUITextView footerText) {
    this.rootView = rootView;
    this.root = root;
    this.footerText = footerText;
  }

  @NonNull
  public ConstraintLayout getRootView() {
    return rootView;
  }

  @NonNull
  public static FooterImpressDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.footer_impress_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FooterImpressDetailBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The cast runs before any lookup, so a root of another type throws ClassCastException
      // rather than the missing-ID error.
      ConstraintLayout root = (ConstraintLayout) rootView;

      id = R.id.tv_impress_footer;
      COUITextView footerText = ViewBindings.findChildViewById(rootView, id);
      if (footerText == null) {
        break missingId;
      }

      return new FooterImpressDetailBinding((ConstraintLayout) rootView, root, footerText);
    }
    // Reached only by a break, when id holds the ID whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
