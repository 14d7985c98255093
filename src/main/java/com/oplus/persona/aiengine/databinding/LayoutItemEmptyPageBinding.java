/*
 * Binds the layout_item_empty_page layout, a constraint root holding an add-memory text, a title
 * and description text, a Lottie loading view and an add-memory label. inflate builds the tree,
 * and bind resolves add_memory, empty_text, empty_text_desc, lottie_load_empty and tv_add_memory
 * in that order. The holder is returned only if all five are present; otherwise a
 * NullPointerException names the first missing resource ID.
 */
package com.oplus.persona.aiengine.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.garberex.appcompat.progressbar.COUILottieLoadingView;
import com.garberex.appcompat.textview.COUITextView;
import com.oplus.persona.aiengine.R;

/**
 * View binding for the layout_item_empty_page layout.
 */
public final class LayoutItemEmptyPageBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * View with ID add_memory; distinct from addMemoryLabel, which comes from tv_add_memory.
   */
  @NonNull
  public final COUITextView addMemory;

  /**
   * Same object as rootView, cast once inside bind after add_memory is found.
   */
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final COUITextView emptyText;

  @NonNull
  public final COUITextView emptyTextDesc;

  @NonNull
  public final COUILottieLoadingView loadingView;

  @NonNull
  public final COUITextView addMemoryLabel;

  public LayoutItemEmptyPageBinding(@NonNull ConstraintLayout rootView,
      @NonNull COUITextView addMemory, @NonNull ConstraintLayout root,
      @NonNull COUITextView emptyText, @NonNull COUITextView emptyTextDesc,
      @NonNull COUILottieLoadingView loadingView, @NonNull COUITextView addMemoryLabel) {
    this.rootView = rootView;
    this.addMemory = addMemory;
    this.root = root;
    this.emptyText = emptyText;
    this.emptyTextDesc = emptyTextDesc;
    this.loadingView = loadingView;
    this.addMemoryLabel = addMemoryLabel;
  }

  @NonNull
  public ConstraintLayout getRootView() {
    return rootView;
  }

  @NonNull
  public static LayoutItemEmptyPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so bind receives the page root itself. addView attaches it only when
    // asked, and then needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_item_empty_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutItemEmptyPageBinding bind(@NonNull View rootView) {
    int id;
    // Each successful lookup moves id forward. A page missing empty_text_desc but holding the two
    // earlier views therefore reports empty_text_desc and skips the later lookups.
    missingId: {
      id = R.id.add_memory;
      COUITextView addMemory = ViewBindings.findChildViewById(rootView, id);
      if (addMemory == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout throws ClassCastException here, after add_memory is
      // found but before the other lookups.
      ConstraintLayout root = (ConstraintLayout) rootView;

      id = R.id.empty_text;
      COUITextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.empty_text_desc;
      COUITextView emptyTextDesc = ViewBindings.findChildViewById(rootView, id);
      if (emptyTextDesc == null) {
        break missingId;
      }

      id = R.id.lottie_load_empty;
      COUILottieLoadingView loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.tv_add_memory;
      COUITextView addMemoryLabel = ViewBindings.findChildViewById(rootView, id);
      if (addMemoryLabel == null) {
        break missingId;
      }

      return new LayoutItemEmptyPageBinding((ConstraintLayout) rootView, addMemory, root, emptyText,
          emptyTextDesc, loadingView, addMemoryLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
