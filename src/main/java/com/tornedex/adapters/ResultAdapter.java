/*
 * Shows recognition results, one row per DalteNixResultData. Each row shows the item's UUID, name
 * and score as text, the score again as a progress bar, and an optional thumbnail.
 */
package com.tornedex.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tornedex.application.TornedexApplication;
import com.tornedex.classes.DalteNixResultData;
import com.tornedex.servicerecognition.R;

import java.util.ArrayList;
import java.util.List;

public class ResultAdapter extends ArrayAdapter<DalteNixResultData> {
    private Context context;
    private ArrayList<DalteNixResultData> listItems;

    @SuppressWarnings("unchecked")
    public ResultAdapter(Context context, int textViewResourceId, List<DalteNixResultData> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        // The cast requires the caller to pass an ArrayList; any other List type throws
        // ClassCastException here. getView reads rows by position from this list.
        this.listItems = (ArrayList<DalteNixResultData>) objects;
    }

    @SuppressLint("ResourceAsColor")
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // A recycled convertView is reused, and the layout is only inflated when there is none.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the row is not attached to any view group here.
            v = vi.inflate(R.layout.detail_api_response, null);
        }

        TextView itemUUIDTextView   = (TextView)    v.findViewById(R.id.item_uuid);
        TextView itemNameTextView   = (TextView)    v.findViewById(R.id.item_name);
        TextView itemScoreTextView  = (TextView)    v.findViewById(R.id.item_score);
        ProgressBar scoreProgress   = (ProgressBar) v.findViewById(R.id.item_progress_score);
        ImageView itemImage         = (ImageView)   v.findViewById(R.id.item_image);

        // The image is only loaded when a 120 thumbnail URL exists and the shared image manager is
        // set. Otherwise the row shows none, also when recycled.
        itemImage.setImageDrawable(null);
        String thumbUrl120 = listItems.get(position).getThumbnail120();
        if(thumbUrl120 != null) {
            if(TornedexApplication.imageManager != null) {
                TornedexApplication.imageManager.loadImageInView(thumbUrl120, itemImage);
            }
        }

        itemUUIDTextView.setText(listItems.get(position).getItemUUID());
        itemNameTextView.setText(listItems.get(position).getItemName());
        // Appending "" turns the int into text; passing the bare int to setText would treat it as
        // a string resource id.
        itemScoreTextView.setText(listItems.get(position).getScore()+"");
        // The score is used directly as the bar's progress, so it is measured against the bar's
        // maximum.
        scoreProgress.setProgress(listItems.get(position).getScore());
        return v;
    }
}
