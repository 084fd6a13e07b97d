/*
 * Gives each page a shared lifecycle. Registration with EventBus runs from onCreate to onDestroy
 * when isUserEvent is true. The layout is inflated and bound in onCreateView, and initView runs at
 * most once per fragment instance, guarded by viewInitialized. Permission answers are passed to
 * PermissionUtils.
 */
package com.briveria.ej3ing197.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import common.library.app.utils.PermissionUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of the app's pages: binds the layout as BaseActivity does. A lazy page runs initView in its
 * first onResume, before the subclass's own onResume goes on; any other page once its view exists.
 */
public abstract class BaseFragment<VB> extends Fragment {

    protected VB viewBinding;
    /**
     * Set before initView runs, so that onResume does not run it again for a page that already ran
     * it in onViewCreated.
     */
    private boolean viewInitialized;

    public abstract int initContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public void initView() {
    }

    public boolean isUserEvent() {
        return false;
    }

    public boolean isLazyLoad() {
        return false;
    }

    /** The page is visible while it is resumed and not hidden. */
    public boolean isPageVisible() {
        return isResumed() && !isHidden();
    }

    /**
     * Throws instead of returning null while the fragment is detached, so callers can use the
     * result directly.
     */
    public Activity requireActivity() {
        Activity activity = getActivity();
        if (activity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        }
        return activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isUserEvent()) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(initContentView(inflater, container, savedInstanceState), container, false);
        viewBinding = ViewHelper.bind(this, root);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!isLazyLoad()) {
            viewInitialized = true;
            initView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // For an eager page the flag is already true here. For a lazy page this is the first
        // resume, and later resumes skip it.
        if (!viewInitialized) {
            viewInitialized = true;
            initView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The check matters for pages whose isUserEvent is false: they were never registered, so
        // they skip unregister.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every answer is passed on; PermissionUtils ignores other request codes and answers that
        // arrive with no pending callback.
        PermissionUtils.onRequestPermissionsResult(requestCode, grantResults);
    }
}
