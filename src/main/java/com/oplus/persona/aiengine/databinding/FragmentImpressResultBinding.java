/*
 * Binds the fragment_impress_result layout, a constraint root that must contain the recycler view
 * rv_update_impress. inflate creates the view tree and hands it to bind, which returns the holder
 * or throws a NullPointerException naming the missing ID.
 */
package com.oplus.persona.aiengine.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.garberex.appcompat.grid.COUIPercentWidthRecyclerView;
import com.oplus.persona.aiengine.R;

/**
 * View binding for the fragment_impress_result layout.
 */
public final class FragmentImpressResultBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * The same view object as rootView, exposed under a second name.
   */
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final COUIPercentWidthRecyclerView recyclerView;

  public FragmentImpressResultBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout root,
      @NonNull COUIPercentWidthRecyclerView recyclerView) {
    this.rootView = rootView;
    this.root = root;
    this.recyclerView = recyclerView;
  }

  @NonNull
  public ConstraintLayout getRootView() {
    return rootView;
  }

  @NonNull
  public static FragmentImpressResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, so the addView below is the only
    // attachment. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_impress_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentImpressResultBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // A root that is not a ConstraintLayout fails here with ClassCastException, before the
      // recycler lookup.
      ConstraintLayout root = (ConstraintLayout) rootView;

      id = R.id.rv_update_impress;
      COUIPercentWidthRecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      return new FragmentImpressResultBinding((ConstraintLayout) rootView, root, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
