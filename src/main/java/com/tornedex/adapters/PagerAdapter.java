/*
 * A Fragment that shows one layout resource, wrapped in a LinearLayout. The layout id is set
 * through newInstance and saved under "content" in the instance state, so a recreated fragment
 * inflates the same layout.
 */
package com.tornedex.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class PagerAdapter extends Fragment  {

    private int mContent;

    public static PagerAdapter newInstance(int content) {

        PagerAdapter fragment = new PagerAdapter();
        // The layout id is set through newInstance, and kept over a recreation in the saved state.
        fragment.mContent = content;
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the field is restored from the bundle; otherwise it would keep its
        // default of 0.
        if (savedInstanceState != null) {
            mContent = savedInstanceState.getInt("content");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	LinearLayout layout = new LinearLayout(getActivity());
        LayoutInflater layoutInflater = inflater;
        // attachToRoot is false because the view is added to the wrapper on the next line.
        View v = layoutInflater.inflate(mContent, container, false);

        layout.addView(v);
        return layout;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("content", mContent);
    }

}
