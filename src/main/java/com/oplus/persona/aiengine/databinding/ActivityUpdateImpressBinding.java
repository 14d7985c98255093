/*
 * Binds the activity_update_impress layout. inflate builds the tree from the layout and hands it
 * to bind, which finds the fragment container and the included app bar, wraps the app bar in its
 * own LayoutAppbarBinding, and returns all of them with the coordinator root. Lookups run in a
 * fixed order and stop at the first missing child, throwing a NullPointerException that names it.
 */
package com.oplus.persona.aiengine.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBindings;

import com.oplus.persona.aiengine.R;

/**
 * View binding for the activity_update_impress layout.
 */
public final class ActivityUpdateImpressBinding {
  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final FragmentContainerView fragmentContainer;

  @NonNull
  public final LayoutAppbarBinding layoutAppbar;

  @NonNull
  public final CoordinatorLayout root;

  public ActivityUpdateImpressBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FragmentContainerView fragmentContainer, @NonNull LayoutAppbarBinding layoutAppbar,
      @NonNull CoordinatorLayout root) {
    this.rootView = rootView;
    this.fragmentContainer = fragmentContainer;
    this.layoutAppbar = layoutAppbar;
    this.root = root;
  }

  @NonNull
  public CoordinatorLayout getRootView() {
    return rootView;
  }

  @NonNull
  public static ActivityUpdateImpressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUpdateImpressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout parameters here. Attachment happens through addView, so
    // parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_update_impress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUpdateImpressBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.fragment_container;
      FragmentContainerView fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.layout_appbar;
      View layoutAppbar = ViewBindings.findChildViewById(rootView, id);
      if (layoutAppbar == null) {
        break missingId;
      }
      // This nested bind can throw its own NullPointerException if the app bar lacks its divider
      // or toolbar.
      LayoutAppbarBinding binding_layoutAppbar = LayoutAppbarBinding.bind(layoutAppbar);

      CoordinatorLayout root = (CoordinatorLayout) rootView;

      return new ActivityUpdateImpressBinding((CoordinatorLayout) rootView, fragmentContainer,
          binding_layoutAppbar, root);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
