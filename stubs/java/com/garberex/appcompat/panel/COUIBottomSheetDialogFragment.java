// Stand-in for the COUI bottom sheet fragment (com.garberex.appcompat.panel.COUIBottomSheetDialogFragment):
// a DialogFragment whose dialog is a COUIBottomSheetDialog holding one COUIPanelFragment at a time
// (a child fragment). replacePanelFragment shows another panel on the child back stack,
// backToFirstPanel returns to the first one; each shown panel gets onShow.
package com.garberex.appcompat.panel;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.support.appcompat.R;

public class COUIBottomSheetDialogFragment extends DialogFragment {
    private COUIPanelFragment mainPanel;
    private boolean showInMaxHeight;
    private boolean firstPanelShown;
    private DialogInterface.OnDismissListener dismissListener;

    public void setMainPanelFragment(COUIPanelFragment panel) {
        mainPanel = panel;
    }

    /** The blocking bounce played when a non-cancelable sheet is tapped outside; none here. */
    public void setSupportExitBlockingAnimation(boolean support) {
    }

    public void setIsShowInMaxHeight(boolean maxHeight) {
        showInMaxHeight = maxHeight;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        COUIBottomSheetDialog dialog = new COUIBottomSheetDialog(requireContext(), getTheme());
        dialog.setIsShowInMaxHeight(showInMaxHeight);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout panelContainer = new FrameLayout(inflater.getContext());
        panelContainer.setId(R.id.coui_panel_container);
        return panelContainer;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null && mainPanel != null) {
            getChildFragmentManager().beginTransaction().replace(R.id.coui_panel_container, mainPanel).commitNow();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!firstPanelShown) {
            firstPanelShown = true;
            showCurrentPanel(true);
        }
    }

    public void replacePanelFragment(COUIPanelFragment panel) {
        getChildFragmentManager().beginTransaction().replace(R.id.coui_panel_container, panel)
                .addToBackStack(null).commit();
        getChildFragmentManager().executePendingTransactions();
        showCurrentPanel(false);
    }

    public void backToFirstPanel() {
        getChildFragmentManager().popBackStackImmediate(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        showCurrentPanel(true);
    }

    private void showCurrentPanel(boolean first) {
        Fragment panel = getChildFragmentManager().findFragmentById(R.id.coui_panel_container);
        if (panel instanceof COUIPanelFragment) {
            ((COUIPanelFragment) panel).onShow(first);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
