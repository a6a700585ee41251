/*
 * Shows saved tokens, one row per SavedToken with its collection name and token code. A click on
 * the row's token area is passed to the fragment's onItemClick as if the list item itself were
 * clicked. Each row's SwipeLayout has right swipe turned off.
 */
package com.tornedex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tornedex.activity.fragments.SavedTokensFragment;
import com.tornedex.application.TornedexPreferences;
import com.tornedex.servicerecognition.R;
import com.daimajia.swipe.SwipeLayout;

import java.util.List;

public class SavedTokensListViewAdapter extends ArrayAdapter<TornedexPreferences.SavedToken> {

    private List<TornedexPreferences.SavedToken> tokens;
    private Context context;
    private SavedTokensFragment tokensFragment;

    public SavedTokensListViewAdapter(Context context, int resource, List<TornedexPreferences.SavedToken> tokens, SavedTokensFragment tokensFragment) {
        super(context, resource, tokens);

        this.context = context;
        this.tokens = tokens;
        this.tokensFragment = tokensFragment;
    }


    public View getView(final int position, View convertView, final ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is ignored, so a fresh row is inflated on every call.
        final View rowView = inflater.inflate(R.layout.tokens_fragment_detail, parent,
                false);

        TextView collName = (TextView) rowView.findViewById(R.id.tokens_fragment_detail_name);
        TextView tokenCode = (TextView) rowView.findViewById(R.id.tokens_fragment_detail_token);

        SwipeLayout swipeLayout = (SwipeLayout)rowView.findViewById(R.id.swipe_layout);

        // Only right swipe is turned off; other swipe directions keep the SwipeLayout's own
        // settings.
        swipeLayout.setRightSwipeEnabled(false);

        View token_view = rowView.findViewById(R.id.token_view);
        token_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parent is cast to AdapterView, which holds when this adapter backs a list
                // such as ListView. The position is the one captured when the row was built, and
                // the id is always 0.
                tokensFragment.onItemClick((AdapterView) parent,rowView,position,0L);
            }
        });

        tokenCode.setText(tokens.get(position).token);

        collName.setText(tokens.get(position).collectionName);
        return rowView;
    }


}
