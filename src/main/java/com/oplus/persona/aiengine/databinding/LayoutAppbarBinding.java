/*
 * Binds an already inflated app bar view, which the activity and fragment bindings use for their
 * included layout_appbar. bind casts the root, then finds divider_line and toolbar in that order,
 * throwing a NullPointerException that names the first absent ID.
 */
package com.oplus.persona.aiengine.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.garberex.appcompat.toolbar.COUIToolbar;
import com.google.android.material.appbar.COUIDividerAppBarLayout;
import com.oplus.persona.aiengine.R;

/**
 * View binding for the included app bar layout.
 */
public final class LayoutAppbarBinding {
  @NonNull
  public final COUIDividerAppBarLayout rootView;

  /**
   * Same object as rootView, kept under a second name.
   */
  @NonNull
  public final COUIDividerAppBarLayout root;

  @NonNull
  public final View dividerLine;

  @NonNull
  public final COUIToolbar toolbar;

  public LayoutAppbarBinding(@NonNull COUIDividerAppBarLayout rootView,
      @NonNull COUIDividerAppBarLayout root, @NonNull View dividerLine,
      @NonNull COUIToolbar toolbar) {
    this.rootView = rootView;
    this.root = root;
    this.dividerLine = dividerLine;
    this.toolbar = toolbar;
  }

  /**
   * There is no inflate method here; callers pass a view found inside a larger layout.
   */
  @NonNull
  public static LayoutAppbarBinding bind(@NonNull View rootView) {
    // The cast precedes both lookups, so a root of another type fails with ClassCastException
    // before any ID is checked.
    COUIDividerAppBarLayout root = (COUIDividerAppBarLayout) rootView;

    int id;
    missingId: {
      View dividerLine;
      id = R.id.divider_line;
      dividerLine  = ViewBindings.findChildViewById(rootView, id);
      if (dividerLine == null) {
        break missingId;
      }

      COUIToolbar toolbar;
      id = R.id.toolbar;
      toolbar  = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new LayoutAppbarBinding((COUIDividerAppBarLayout) rootView, root, dividerLine, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
