/*
 * Turns a list of Istgah rows into single-line text views for a ListView. getView inflates
 * row_message_layout once per new view and caches its TextView in a ViewHolder stored as the view
 * tag. Recycled views reuse that holder. Note rows show only sharh, and full rows join five fields
 * with fixed labels.
 */
package com.dalvevia.Radyab5.Library;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalvevia.Radyab5.R;

import java.util.ArrayList;

public class IstgahAdapter extends ArrayAdapter<Istgah> {
    private static class ViewHolder {
        private TextView           txtRowMessage;
    }

    /**
     * This field is reassigned at the start of every getView call before it is read, so it only
     * points to the right holder for the view being bound in that call.
     */
    private ViewHolder viewHolder;

    /**
     * getView below inflates its own layout instead of using textViewResourceId, so that id does
     * not decide how rows look.
     */
    public IstgahAdapter(Context context, Integer textViewResourceId, ArrayList<Istgah> istgahha) {
        super(context, textViewResourceId, istgahha);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Log.d("Istgah Adapter", "getView");

        // A null convertView means the list has no view to recycle, so one is inflated and
        // findViewById runs only then; recycled views take their holder from the tag.
        if(convertView == null) {
            Log.d("Istgah Adapter", "ConvertView is null");
            // Specify the template we want to use
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_message_layout, parent, false);

            // Lookup view for data population
            viewHolder = new ViewHolder();
            viewHolder.txtRowMessage = (TextView) convertView.findViewById(R.id.row_message);

            convertView.setTag(viewHolder);
        }
        else {
            Log.d("Istgah Adapter", "ConvertView is not null");

            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Get the data item for this position
        Istgah row = getItem(position);

        // Populate the data into the template view using the data object
        if (row != null) {
            // ajansName and sharh must be non-null because equals is called on them. A row built
            // with Istgah("x") has an empty ajansName and shows just "x".
            if(row.ajansName.equals("")){
                viewHolder.txtRowMessage.setText(row.sharh);
            }else{
                // A full row with an empty sharh uses the five-field format; otherwise sharh is
                // added as a sixth value after one more separator.
                if(row.sharh.equals("")){
                    viewHolder.txtRowMessage.setText(String.format("%s : ایستگاه %s - %s : تعداد %s : تلفن %s ",
                            row.ajansName, row.istgahCode, row.istgahName, row.tedadRanandeh, row.ajansTel));
                }else {
                    viewHolder.txtRowMessage.setText(String.format("%s : ایستگاه %s - %s : تعداد %s : تلفن %s : %s",
                            row.ajansName, row.istgahCode, row.istgahName, row.tedadRanandeh, row.ajansTel, row.sharh));
                }
            }
        }

        // Return the completed view to render on screen
        return convertView;
    }

}
