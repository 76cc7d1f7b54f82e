package com.brivazo.sparrow.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.brivazo.sparrow.R;

public class MGProgressbar extends LinearLayout {
     private ProgressBar mProgressBar;
    public MGProgressbar(Context context) {
        this(context, null);
    }

    public MGProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.mg_progress, this, true);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        hideProgress();
    }

    public void showProgress() {
        mProgressBar.setVisibility(View.VISIBLE);
    }
    
    public void hideProgress() {
        mProgressBar.setVisibility(View.GONE);
    }
}
