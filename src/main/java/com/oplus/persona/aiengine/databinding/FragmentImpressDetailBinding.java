/*
 * Binds the fragment_impress_detail layout: a coordinator root holding a bottom navigation bar, a
 * bottom linear layout, a floating create button, an included app bar and a percent-width recycler
 * view. inflate builds the tree, and bind resolves these five children in that order, wrapping the
 * app bar in a nested LayoutAppbarBinding. The first child that cannot be found stops the lookup
 * and raises a NullPointerException carrying its resource name, so a partially bound object is
 * never returned.
 */
package com.oplus.persona.aiengine.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBindings;

import com.garberex.appcompat.bottomnavigation.COUINavigationView;
import com.garberex.appcompat.floatingactionbutton.COUIFloatingButton;
import com.garberex.appcompat.grid.COUIPercentWidthRecyclerView;
import com.garberex.appcompat.view.COUILinearLayout;
import com.oplus.persona.aiengine.R;

/**
 * View binding for the fragment_impress_detail layout.
 */
public final class FragmentImpressDetailBinding {
  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final COUINavigationView bottomBar;

  @NonNull
  public final COUILinearLayout bottomLayout;

  @NonNull
  public final COUIFloatingButton createMemoryButton;

  /**
   * Nested binding of the included app bar; its toolbar and divider are reached through this
   * field.
   */
  @NonNull
  public final LayoutAppbarBinding appbarLayout;

  @NonNull
  public final COUIPercentWidthRecyclerView recyclerView;

  public FragmentImpressDetailBinding(@NonNull CoordinatorLayout rootView,
      @NonNull COUINavigationView bottomBar, @NonNull COUILinearLayout bottomLayout,
      @NonNull COUIFloatingButton createMemoryButton, @NonNull LayoutAppbarBinding appbarLayout,
      @NonNull COUIPercentWidthRecyclerView recyclerView) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.bottomLayout = bottomLayout;
    this.createMemoryButton = createMemoryButton;
    this.appbarLayout = appbarLayout;
    this.recyclerView = recyclerView;
  }

  @NonNull
  public CoordinatorLayout getRootView() {
    return rootView;
  }

  @NonNull
  public static FragmentImpressDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is left to addView, so bind always runs on the inflated root. parent must be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_impress_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentImpressDetailBinding bind(@NonNull View rootView) {
    // Updated before each lookup so that, on a break, it identifies exactly which required view
    // was missing. For example, a layout lacking bottom_layout exits after bottom_bar succeeds and
    // reports bottom_layout.
    int id;
    missingId: {
      id = R.id.bottom_bar;
      COUINavigationView bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.bottom_layout;
      COUILinearLayout bottomLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomLayout == null) {
        break missingId;
      }

      id = R.id.create_memory_button;
      COUIFloatingButton createMemoryButton = ViewBindings.findChildViewById(rootView, id);
      if (createMemoryButton == null) {
        break missingId;
      }

      id = R.id.layout_appbar;
      View layoutAppbar = ViewBindings.findChildViewById(rootView, id);
      if (layoutAppbar == null) {
        break missingId;
      }
      // The nested bind may throw its own missing-ID error for the app bar's children before
      // recycler_view_content is checked.
      LayoutAppbarBinding binding_layoutAppbar = LayoutAppbarBinding.bind(layoutAppbar);

      id = R.id.recycler_view_content;
      COUIPercentWidthRecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      return new FragmentImpressDetailBinding((CoordinatorLayout) rootView, bottomBar, bottomLayout,
          createMemoryButton, binding_layoutAppbar, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
