/*
 * Base activity that sets a shared layout and lays a full-screen progress view over it. It can
 * also register itself with MGOttoEvent. Subclasses put their content into mBodyLayout and switch
 * on event registration by overriding needMGEvent.
 */
package com.brivazo.sparrow.act;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brivazo.sparrow.R;
import com.brivazo.sparrow.util.MGOttoEvent;
import com.brivazo.sparrow.view.MGProgressbar;

/**
 * 普通父类 activity
 */
public class SparrowBaseLyAct extends Activity {

    /**
     * Container from base_ly_act; subclasses can use it once super.onCreate has returned.
     */
    protected RelativeLayout mBodyLayout;

    MGProgressbar mProgressbar;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.base_ly_act);
        mBodyLayout = (RelativeLayout) findViewById(R.id.base_ly_act_layout);

        initProgressBar();

        // needMGEvent must return the same value here and in onDestroy, or register and unregister
        // will not pair up.
        if (needMGEvent()) {
            MGOttoEvent.register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (needMGEvent()) {
            MGOttoEvent.unregister(this);
        }
    }

    protected int getBodyId() {
        return R.id.base_ly_act_layout;
    }

    protected boolean needMGEvent() {
        return false;
    }

    private void initProgressBar() {

        View mProgressbarLayout = LayoutInflater.from(SparrowBaseLyAct.this).inflate(R.layout.progress_ly, null);
        mProgressbar = (MGProgressbar) mProgressbarLayout.findViewById(R.id.progressbar);
        // addContentView runs after setContentView, so the progress layer sits above the body and
        // covers the whole window.
        addContentView(mProgressbarLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void showProgress() {
        if (mProgressbar != null) {
            mProgressbar.showProgress();
        }
    }

    public void hideProgress() {
        if (mProgressbar != null) {
            mProgressbar.hideProgress();
        }
    }
}
