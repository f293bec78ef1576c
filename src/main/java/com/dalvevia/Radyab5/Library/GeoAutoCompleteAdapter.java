/*
 * The filter's performFiltering turns Geocoder answers into GeoSearchResult objects on the
 * Filter's worker thread. publishResults then swaps that list into resultList on the UI thread,
 * and getCount, getItem and getView read it there. A failed look-up gives an empty list, not an
 * error.
 */
package com.dalvevia.Radyab5.Library;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.dalvevia.Radyab5.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Address suggestions for an AutoCompleteTextView: the typed text is looked up with Geocoder
 * on the filter's thread and each answer is shown as a GeoSearchResult row of geo_search_result.
 */
public class GeoAutoCompleteAdapter extends BaseAdapter implements Filterable {

    private static final int MAX_RESULTS = 10;

    private final Context context;
    /**
     * publishResults replaces this list whole and nothing changes it in place. It starts empty, so
     * getCount is 0 before the first filter.
     */
    private List<GeoSearchResult> resultList = new ArrayList<GeoSearchResult>();

    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            // A null constraint leaves values null and count 0, which publishResults handles like
            // a query with no match.
            if (constraint != null) {
                List<GeoSearchResult> results = findLocations(constraint.toString());
                filterResults.values = results;
                filterResults.count = results.size();
            }
            return filterResults;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // With no results the list is reset and the data set invalidated, so rows from an
            // earlier query are not shown.
            if (results != null && results.count > 0) {
                resultList = (List<GeoSearchResult>) results.values;
                notifyDataSetChanged();
            } else {
                resultList = new ArrayList<GeoSearchResult>();
                notifyDataSetInvalidated();
            }
        }
    };

    public GeoAutoCompleteAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public GeoSearchResult getItem(int position) {
        return resultList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id holds only until the next result list arrives.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row handed back by the list is reused; only a missing one is inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.geo_search_result, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.geo_search_result_text)).setText(getItem(position).getAddress());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private List<GeoSearchResult> findLocations(String query) {
        List<GeoSearchResult> results = new ArrayList<GeoSearchResult>();
        try {
            // Each query gets a new Geocoder and asks for at most MAX_RESULTS (10) addresses; a
            // null answer counts as none.
            List<Address> addresses = new Geocoder(context).getFromLocationName(query, MAX_RESULTS);
            if (addresses != null) {
                for (Address address : addresses) {
                    results.add(new GeoSearchResult(address));
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            // An IOException or IllegalArgumentException is only logged, and the still empty list
            // is returned.
            Log.d("GeoAutoCompleteAdapter", "No address for " + query + ": " + e);
        }
        return results;
    }
}
