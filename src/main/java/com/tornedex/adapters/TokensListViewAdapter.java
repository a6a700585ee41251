/*
 * Shows saved tokens, each row with a collection name, a token code, a click area and a delete
 * button inside a SwipeLayout. Clicking the token area is passed to the fragment's onItemClick.
 * The delete button passes the row's token string to deleteToken. Each row is inflated fresh and
 * set to LayDown show mode.
 */
package com.tornedex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tornedex.activity.fragments.TokensFragment;
import com.tornedex.application.TornedexPreferences;
import com.tornedex.servicerecognition.R;
import com.daimajia.swipe.SwipeLayout;

import java.util.List;

public class TokensListViewAdapter extends ArrayAdapter<TornedexPreferences.SavedToken> {

    private List<TornedexPreferences.SavedToken> tokens;
    private Context context;
    private TokensFragment tokensFragment;

    public TokensListViewAdapter(Context context, int resource, List<TornedexPreferences.SavedToken> tokens, TokensFragment tokensFragment) {
        super(context, resource, tokens);

        this.context = context;
        this.tokens = tokens;
        this.tokensFragment = tokensFragment;
    }


    public View getView(final int position, View convertView, final ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is ignored, so every call inflates and wires a new row.
        final View rowView = inflater.inflate(R.layout.tokens_fragment_detail, parent,
                false);

        TextView collName = (TextView) rowView.findViewById(R.id.tokens_fragment_detail_name);
        TextView tokenCode = (TextView) rowView.findViewById(R.id.tokens_fragment_detail_token);

        View token_view = rowView.findViewById(R.id.token_view);
        token_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tokensFragment.onItemClick((AdapterView) parent,rowView,position,0L);
            }
        });

        View delete_button = rowView.findViewById(R.id.delete_token);
        delete_button.setOnClickListener(new View.OnClickListener() {
    		@Override
		    public void onClick(View v) {
		      // The token is read from the list at click time, using the position captured when
		      // the row was built.
		      tokensFragment.deleteToken(tokens.get(position).token);
		    }
	  	});

        
        // This cast requires the root of tokens_fragment_detail to be a SwipeLayout.
        SwipeLayout sl = (SwipeLayout) rowView;

        // In LayDown mode the bottom view stays in place and the surface slides off to reveal it.
        sl.setShowMode(SwipeLayout.ShowMode.LayDown);

        sl.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {
            }

            @Override
            public void onOpen(SwipeLayout layout) {
            }

            @Override
            public void onStartClose(SwipeLayout layout) {

            }

            @Override
            public void onClose(SwipeLayout layout) {

            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                
            }
        });

        collName.setText(tokens.get(position).collectionName);
        tokenCode.setText(tokens.get(position).token);

        return rowView;
    }


}
