/*
 * Typed holder for the agreement layout's views. The private constructor looks up each child by id
 * once and stores it in a final field. inflate is the only way to create one. It inflates without
 * a parent, so the caller must attach the root itself, as OwnerViewBindingActivity does with
 * setContentView.
 */
package com.game.box.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.game.box.R;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

/**
 * View binding of res/layout/activity_agree.xml, written as the Android build would generate it.
 */
public final class ActivityAgreeBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final SmartRefreshLayout mSmartRefreshLayout;
    @NonNull
    public final FrameLayout cbAppAgreeFrame;
    @NonNull
    public final TextView tvAppAgreeLinks;
    @NonNull
    public final CheckBox cbAppAgreeSelect2;
    @NonNull
    public final TextView tvAppAgreeSubmit;
    @NonNull
    public final TextView tvAppAgreeCancel;

    private ActivityAgreeBinding(@NonNull View root) {
        // The cast requires the layout's root to be a LinearLayout; any other root type throws
        // ClassCastException at this point.
        rootView = (LinearLayout) root;
        // AgreeWebViewClient calls finishRefresh on this view once the agreement page finishes
        // loading.
        mSmartRefreshLayout = root.findViewById(R.id.mSmartRefreshLayout);
        // Container to which AgreeWebViewClient adds the retry hint, and from which it removes it.
        cbAppAgreeFrame = root.findViewById(R.id.cb_app_agree_frame);
        tvAppAgreeLinks = root.findViewById(R.id.tv_app_agree_links);
        // AgreeWebViewClient enables this view only after the page finishes loading without an
        // error.
        cbAppAgreeSelect2 = root.findViewById(R.id.cb_app_agree_select2);
        tvAppAgreeSubmit = root.findViewById(R.id.tv_app_agree_submit);
        tvAppAgreeCancel = root.findViewById(R.id.tv_app_agree_cancel);
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityAgreeBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent and attachToRoot false, inflate returns the layout's own root view,
        // which is what the constructor expects.
        return new ActivityAgreeBinding(inflater.inflate(R.layout.activity_agree, null, false));
    }
}
