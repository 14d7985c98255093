/*
 * Binds the item_update_impress row, a relative layout holding delete and like image buttons and a
 * content text view. inflate creates the row from its layout, and bind resolves btn_delete,
 * btn_like and tv_content in that order, returning a holder only when all three exist. A missing
 * child raises a NullPointerException with the resource name of the first absent ID.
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
 * View binding for the item_update_impress layout.
 */
public final class ItemUpdateImpressBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final COUITintImageView deleteButton;

  @NonNull
  public final COUITintImageView likeButton;

  @NonNull
  public final COUITextView contentText;

  public ItemUpdateImpressBinding(@NonNull RelativeLayout rootView,
      @NonNull COUITintImageView deleteButton, @NonNull COUITintImageView likeButton,
      @NonNull COUITextView contentText) {
    this.rootView = rootView;
    this.deleteButton = deleteButton;
    this.likeButton = likeButton;
    this.contentText = contentText;
  }

  @NonNull
  public RelativeLayout getRootView() {
    return rootView;
  }

  @NonNull
  public static ItemUpdateImpressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The row is created detached so the parent's layout parameters apply without attaching twice.
    // addView then attaches it when requested, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_update_impress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemUpdateImpressBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress, so after a break the message names that view. For
    // example, a row lacking btn_like reports btn_like, not tv_content.
    int id;
    missingId: {
      id = R.id.btn_delete;
      COUITintImageView deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.btn_like;
      COUITintImageView likeButton = ViewBindings.findChildViewById(rootView, id);
      if (likeButton == null) {
        break missingId;
      }

      id = R.id.tv_content;
      COUITextView contentText = ViewBindings.findChildViewById(rootView, id);
      if (contentText == null) {
        break missingId;
      }

      return new ItemUpdateImpressBinding((RelativeLayout) rootView, deleteButton, likeButton,
          contentText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
