/*
 * Fills a product field's drop-down from the API instead of from ArrayAdapter's own storage:
 * getCount and getItem read the suggestions list, and only publishResults replaces it. The
 * filter's worker step fetches the JSON list for the typed text, trims it and hands it over. The
 * UI step then swaps the list in and notifies the view. selectedSuggestion and suggestionChosen
 * are only stored here, for the field's owner to set and read.
 */
package com.talvovo.ui.main;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;
import com.talvovo.Config;
import com.talvovo.models.comparison.AutoCompleteSuggestion;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Suggestions for a product field. Its filter asks the API for the names matching the typed text;
 * getItem gives the name shown in a row.
 */
public class AutoCompleteAdapter extends ArrayAdapter<String> {
    private static final String TAG = "AutoCompleteAdapter";

    /**
     * Always replaced as a whole, never changed in place. It starts empty, so getCount is 0 until
     * the first reply arrives.
     */
    private ArrayList<AutoCompleteSuggestion> suggestions = new ArrayList<AutoCompleteSuggestion>();
    private AutoCompleteSuggestion selectedSuggestion;
    /**
     * Set when the field's text is a confirmed choice; any text change clears it.
     */
    public boolean suggestionChosen;

    public AutoCompleteAdapter(Context context, int rowLayout) {
        super(context, rowLayout);
    }

    @Override
    public int getCount() {
        // Overriding the count makes the view ignore the superclass's list, which the constructor
        // leaves empty.
        return suggestions.size();
    }

    @Override
    public String getItem(int i) {
        // A row's text is the suggestion's name, and getSuggestion returns the whole object at the
        // same index.
        return suggestions.get(i).getName();
    }

    public AutoCompleteSuggestion getSuggestion(int i) {
        return suggestions.get(i);
    }

    public AutoCompleteSuggestion getSelectedSuggestion() {
        return selectedSuggestion;
    }

    public void setSelectedSuggestion(AutoCompleteSuggestion selectedSuggestion) {
        this.selectedSuggestion = selectedSuggestion;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            // Runs on the filter's worker thread, so the request may block.
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                FilterResults results = new FilterResults();
                // A null constraint returns results whose values stay null, so publishResults
                // keeps the current list.
                if (text == null) {
                    return results;
                }
                try {
                    // The text is URL-encoded as UTF-8 so that spaces and symbols survive in the
                    // query. get() blocks until Ion has parsed the reply into the list type.
                    ArrayList<AutoCompleteSuggestion> found = Ion.with(getContext())
                            .load(Config.AUTO_COMPLETE_URL_BASE + URLEncoder.encode(text.toString(), "UTF-8"))
                            .as(new TypeToken<ArrayList<AutoCompleteSuggestion>>() {
                            })
                            .get();
                    // Removes from the end, keeping the API's order: 12 found with a maximum of 10
                    // drops the last 2.
                    while (found.size() > Config.MAX_AUTO_COMPLETE_PREDICTIONS) {
                        found.remove(found.size() - 1);
                    }
                    results.values = found;
                    results.count = found.size();
                } catch (Exception e) {
                    // A network, parse or encoding failure only logs and leaves values null.
                    Log.w(TAG, "suggestions failed: " + e);
                }
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence text, FilterResults results) {
                // Null means nothing was fetched, and the old rows stay. An empty list is not
                // null, so it clears the rows.
                if (results.values == null) {
                    return;
                }
                suggestions = (ArrayList<AutoCompleteSuggestion>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
