/*
 * Runs a screen where two auto-complete fields each pick a suggestion and a button opens a
 * comparison of the pair, above a timeline list that refreshes on swipe. Each field has its own
 * AutoCompleteAdapter. Key, item-click, text and focus listeners keep each adapter's selected
 * suggestion and its suggestionChosen flag in step with the field's text, and move focus from one
 * field to the other. compare builds a URL from both selections' nameUrl values, but only when
 * both exist and match the shown text. Selections are written to private preferences in onStop and
 * read back in onActivityCreated, which relies on onCreateView having set firstFragmentAppearence
 * and the root view.
 */
package com.talvovo.ui.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.talvovo.Config;
import com.talvovo.R;
import com.talvovo.SystemMessages;
import com.talvovo.activities.MainActivity;
import com.talvovo.models.comparison.AutoCompleteSuggestion;

public class MainFragment extends Fragment {
    public static final String TAG = "MainFragment";
    /**
     * Created only on a fresh inflation and kept with the fragment instance across later view
     * recreations.
     */
    private ArticlesArrayAdapter articlesArrayAdapter;
    /**
     * Milliseconds the refresh task sleeps before updating the list.
     */
    private final static int UPDATE_DELAY = 300;

    private AutoCompleteTextView product1TextView;
    private AutoCompleteTextView product2TextView;

    private AutoCompleteAdapter autoCompleteAdapter1;
    private AutoCompleteAdapter autoCompleteAdapter2;

    private InputMethodManager imm;
    private View rootView;

    //Time of the last handled enter key press
    private long start;

    /**
     * Touched is true while a field has focus. Typed is set on the first text change in that focus
     * session, so each session logs one typing event. Both clear when focus is lost and again in
     * onCreateView.
     */
    private boolean product1TextViewTouched;
    private boolean product2TextViewTouched;
    private boolean product1TextViewTyped;
    private boolean product2TextViewTyped;

    private SwipeRefreshLayout swipeRefresh;
    /**
     * True only when onCreateView inflated a new root view; onActivityCreated then builds the list
     * adapter and refresh listener just once.
     */
    private boolean firstFragmentAppearence;
    private MainActivity activity;

    /**
     * Selections restored from preferences and handed to newly built adapters; compare also copies
     * the adapters' current selections here, so they outlive a rebuild of the adapters.
     */
    private AutoCompleteSuggestion leftSuggestion;
    private AutoCompleteSuggestion rightSuggestion;

    /**
     * Adapters must exist before setUpTextViews attaches them, and every listener set up there
     * reads these adapter fields, so this order is required. The banner ad is requested each time
     * views are set up.
     */
    public void initializeViews(){
        setAutoCompleteAdapter();
        setUpTextViews();
        setVsTextView();
        setUpButton();

        AdView mAdView = (AdView) activity.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * An empty or absent left_name means nothing was saved for the left side and gives a null
     * suggestion. Otherwise the four stored values rebuild it, with an absent hit or relevance
     * factor reading as false or 0.
     */
    private void loadLeftSuggestion(SharedPreferences preferences) {
        if(preferences.getString("left_name","").equals(""))
            leftSuggestion = null;
        else {
            leftSuggestion = new AutoCompleteSuggestion();
            leftSuggestion.setName(preferences.getString("left_name", ""));
            leftSuggestion.setNameUrl(preferences.getString("left_nameUrl", ""));
            leftSuggestion.setHit(preferences.getBoolean("left_hit", false));
            leftSuggestion.setRelevanceFactor(preferences.getFloat("left_relevanceFactor", 0f));
        }
    }

    /**
     * Same as loadLeftSuggestion, using the right_ keys.
     */
    private void loadRightSuggestion(SharedPreferences preferences) {
        if(preferences.getString("right_name","").equals(""))
            rightSuggestion = null;
        else {
            rightSuggestion = new AutoCompleteSuggestion();
            rightSuggestion.setName(preferences.getString("right_name", ""));
            rightSuggestion.setNameUrl(preferences.getString("right_nameUrl", ""));
            rightSuggestion.setHit(preferences.getBoolean("right_hit", false));
            rightSuggestion.setRelevanceFactor(preferences.getFloat("right_relevanceFactor", 0f));
        }
    }

    /**
     * Leaves the field's text as it is when there is no restored suggestion.
     */
    private void setLeftSuggestionText() {
        if(leftSuggestion != null)
            product1TextView.setText(leftSuggestion.getName());
    }

    private void setRightSuggestionText() {
        if(rightSuggestion != null)
            product2TextView.setText(rightSuggestion.getName());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (MainActivity) getActivity();

        final ListView timelineList = (ListView) activity.findViewById(R.id.Timeline);
        swipeRefresh = (SwipeRefreshLayout) activity.findViewById(R.id.swiperefresh);
        // The list adapter and refresh listener are built only on a fresh inflation; a reused root
        // view keeps both from the earlier pass, and articlesArrayAdapter is dereferenced below
        // either way.
        if(firstFragmentAppearence) {
            articlesArrayAdapter = new ArticlesArrayAdapter(activity);
            timelineList.setAdapter(articlesArrayAdapter);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    new UpdateTimelineTask().execute();
                }
            });
        }
        // Image width is recomputed on every pass, whether the view is new or reused.
        articlesArrayAdapter.recalculateImageWidth();

        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        SharedPreferences preferences = getActivity().getSharedPreferences("main_fragment",Context.MODE_PRIVATE);
        // saved becomes true once saveValues has run. Suggestions load before initializeViews
        // because setAutoCompleteAdapter copies them into the new adapters. The text is set after
        // it because the fields are only looked up there, and that setText also fires the new text
        // watcher, which clears suggestionChosen.
        if(preferences.getBoolean("saved",false)) {
            loadLeftSuggestion(preferences);
            loadRightSuggestion(preferences);
            initializeViews();
            setLeftSuggestionText();
            setRightSuggestionText();
        }
        else
            initializeViews();
    }

    private void compare() {
        FlurryAgent.logEvent("compare_button_touched");
        FlurryAgent.endTimedEvent("compare_button_touched");
        product1TextView.clearFocus();
        product2TextView.clearFocus();

        // missingSuggestion runs first, so suggestionAndTextNotMatch, which dereferences both
        // selections, is reached only when both are non-null. A field edited after its choice no
        // longer matches the selection's name and is rejected.
        if(missingSuggestion() || suggestionAndTextNotMatch())
            SystemMessages.showToast(getActivity(), R.string.noValidInputs);
        else {
            Log.i(TAG,"compare");
            // With nameUrl values apple and pear, the URL is COMPARISON_URL_BASE_LANGUAGE followed
            // by apple-vs-pear.
            String url = Config.COMPARISON_URL_BASE_LANGUAGE
                    + autoCompleteAdapter1.getSelectedSuggestion().getNameUrl()
                    + "-vs-" + autoCompleteAdapter2.getSelectedSuggestion().getNameUrl();

            imm.hideSoftInputFromWindow(product1TextView.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(product2TextView.getWindowToken(), 0);
            Log.i(TAG,url);

            MainActivity activity = (MainActivity) getActivity();
            // Copied into the fields so that the next setAutoCompleteAdapter call seeds the new
            // adapters with these selections.
            leftSuggestion = autoCompleteAdapter1.getSelectedSuggestion();
            rightSuggestion = autoCompleteAdapter2.getSelectedSuggestion();
            activity.goCompare(url);
        }
    }

    private void setVsTextView() {
        TextView vsTextView = (TextView) getActivity().findViewById(R.id.vsTextView);
        vsTextView.setTypeface(null, Typeface.BOLD);
    }

    private void setUpButton(){
        Button compareButton = (Button) getActivity().findViewById(R.id.compareButton);
        compareButton.setTypeface(null, Typeface.BOLD);
        compareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                compare();
            }
        });
    }

    /**
     * Each listener setter is called twice with the two fields and adapters swapped, so each
     * side's handlers know their partner when moving focus.
     */
    private void setUpTextViews() {
        product1TextView = (AutoCompleteTextView) getActivity().findViewById(R.id.product1);
        product1TextView.setAdapter(autoCompleteAdapter1);
        product2TextView = (AutoCompleteTextView) getActivity().findViewById(R.id.product2);
        product2TextView.setAdapter(autoCompleteAdapter2);

        setOnItemClickListenerOnView(product1TextView,product2TextView,
                autoCompleteAdapter1, autoCompleteAdapter2);
        setOnItemClickListenerOnView(product2TextView,product1TextView,
                autoCompleteAdapter2, autoCompleteAdapter1);

        setOnKeyListenerOnView(product1TextView, product2TextView,
                autoCompleteAdapter1, autoCompleteAdapter2);
        setOnKeyListenerOnView(product2TextView, product1TextView,
                autoCompleteAdapter2, autoCompleteAdapter1);

        setAddTextChangedListenerOnView(product1TextView,autoCompleteAdapter1);
        setAddTextChangedListenerOnView(product2TextView,autoCompleteAdapter2);

        setOnFocusChangeListenerOnView(product1TextView, autoCompleteAdapter1);
        setOnFocusChangeListenerOnView(product2TextView, autoCompleteAdapter2);
    }

    private void setOnKeyListenerOnView(final AutoCompleteTextView textView1, final AutoCompleteTextView textView2,
                                        final AutoCompleteAdapter adapter1, final AutoCompleteAdapter adapter2){
        textView1.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Android delivers a key event for both press and release; the 200 ms gap check
                // drops the second, so one Enter is handled once. start begins at 0, so the first
                // Enter always passes.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && isNotCalledAlready()) {
                    start = System.currentTimeMillis();
                    // With no suggestions, the event is returned unhandled so the field's default
                    // Enter handling applies.
                    if (!adapter1.isEmpty()) {
                        if (!adapter1.suggestionChosen)
                            chooseFirstItem(adapter1, textView1);
                        // Set after chooseFirstItem, whose setText fires the text watcher that
                        // clears this flag; in the other order the choice would read as unmade.
                        adapter1.suggestionChosen = true;
                        finishFirstTextView(textView1, adapter2, adapter1, textView2);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * When focus is lost with suggestions present but none chosen, the first one is taken and
     * fills the field. Otherwise, for the left field only, text that differs from the selected
     * suggestion's name is replaced by the adapter's first item. A field with no selection, an
     * empty adapter or newly gained focus is left alone.
     */
    private void setOnFocusChangeListenerOnView(final AutoCompleteTextView textView,
                                                final AutoCompleteAdapter adapter){
        textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus){
                    if(textView.equals(product1TextView))
                        product1TextViewTouched = true;
                    else if(textView.equals(product2TextView))
                        product2TextViewTouched = true;
                }
                if ((!hasFocus)) {
                    if(textView.equals(product1TextView)){
                        product1TextViewTouched = false;
                        product1TextViewTyped = false;
                    }
                    else if(textView.equals(product2TextView)){
                        product2TextViewTouched = false;
                        product2TextViewTyped = false;
                    }
                    if (!adapter.isEmpty() && !adapter.suggestionChosen) {
                        chooseFirstItem(adapter, textView);
                        return;
                    }
                }
                // Guards checkToDoNothing, which reads the selection's name.
                if (adapter.getSelectedSuggestion() == null)
                    return;
                if (checkToDoNothing(hasFocus))
                    return;
                if(adapter == autoCompleteAdapter1)
                    textView.setText(adapter.getItem(0));
            }

            // True when there is nothing to correct: no items, focus just gained, or text already
            // equal to the selected name, such as selection Apple with text Apple.
            private boolean checkToDoNothing(boolean hasFocus) {
                return adapter.isEmpty()
                        || hasFocus
                        || adapter.getSelectedSuggestion().getName().equals(textView.getText().toString());
            }
        });
    }


    /**
     * A tap on a drop-down entry logs which field it came from and stores the tapped suggestion,
     * found by position, in that field's adapter. It then marks the choice as made and moves on
     * the same way Enter does.
     */
    private void setOnItemClickListenerOnView(final AutoCompleteTextView textView1,
                                              final AutoCompleteTextView textView2,
                                              final AutoCompleteAdapter adapter1,
                                              final AutoCompleteAdapter adapter2){
        textView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(textView1.equals(product1TextView)) {
                FlurryAgent.logEvent("autocomplete1_chosen");
                FlurryAgent.endTimedEvent("autocomplete1_chosen");
                }
                else if(textView1.equals(product2TextView)) {
                    FlurryAgent.logEvent("autocomplete2_chosen");
                    FlurryAgent.endTimedEvent("autocomplete2_chosen");
                }

                AutoCompleteAdapter adapter = (AutoCompleteAdapter) parent.getAdapter();
                AutoCompleteSuggestion suggestion = adapter.getSuggestion(position);
                adapter1.setSelectedSuggestion(suggestion);
                adapter1.suggestionChosen = true;
                finishFirstTextView(textView1, adapter2, adapter1, textView2);
            }
        });
    }

    //Ignores enter key presses repeated within 200 ms
    private boolean isNotCalledAlready() {
        return System.currentTimeMillis() - start > 200;
    }

    private boolean missingSuggestion() {
        return autoCompleteAdapter1.getSelectedSuggestion()==null || autoCompleteAdapter2.getSelectedSuggestion()==null;
    }

    /**
     * Called only after missingSuggestion returned false, since both selections are dereferenced.
     * Comparing names means any edit after a choice, such as Apple changed to Appl, fails the
     * check.
     */
    private boolean suggestionAndTextNotMatch() {
        return product1TextView.getText()==null || product2TextView.getText()==null
                || !autoCompleteAdapter1.getSelectedSuggestion().getName().equals(product1TextView.getText().toString())
                || !autoCompleteAdapter2.getSelectedSuggestion().getName().equals(product2TextView.getText().toString());
    }

    /**
     * Closes the soft keyboard and also dismisses the partner field's drop-down.
     */
    private void hideInputTools(AutoCompleteTextView anotherTextView) {
        imm.hideSoftInputFromWindow(product2TextView.getWindowToken(), 0);
        anotherTextView.dismissDropDown();
    }

    /**
     * Fills the field with item 0's text and selects suggestion 0. Callers first check that the
     * adapter is non-empty, and the setText here fires the text watcher, which clears
     * suggestionChosen.
     */
    private void chooseFirstItem(AutoCompleteAdapter adapter, AutoCompleteTextView textView) {
        textView.setText(adapter.getItem(0));
        adapter.setSelectedSuggestion(adapter.getSuggestion(0));
    }

    /**
     * Only nullness is checked, so the order of the two arguments does not matter.
     */
    private boolean isReadyToCompare(AutoCompleteAdapter adapter1, AutoCompleteAdapter adapter2) {
        return adapter1.getSelectedSuggestion() != null
                && adapter2.getSelectedSuggestion() != null;
    }

    private void setAddTextChangedListenerOnView(final AutoCompleteTextView textView,
                                                 final AutoCompleteAdapter adapter){
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Logs one typing event per focus session: touched must already be set by a focus
                // gain, and typed blocks repeats until focus is lost.
                if(textView.equals(product1TextView) && product1TextViewTouched && !product1TextViewTyped){
                    product1TextViewTyped = true;
                    FlurryAgent.logEvent("search_box1_typed");
                    FlurryAgent.endTimedEvent("search_box1_typed");
                }
                else if(textView.equals(product2TextView) && product2TextViewTouched && !product2TextViewTyped){
                    product2TextViewTyped = true;
                    FlurryAgent.logEvent("search_box2_typed");
                    FlurryAgent.endTimedEvent("search_box2_typed");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any text change, typed or set by code, marks the field's choice as not made
                // until Enter, a tap or a focus loss picks one again.
                adapter.suggestionChosen = false;
            }
        });
    }

    /**
     * Callers pass the adapters in swapped order, which has no effect because isReadyToCompare
     * only checks both for null. Finishing the left field always moves focus right. Finishing the
     * right field hides input only when both sides have selections, and otherwise sends focus back
     * left.
     */
    private void finishFirstTextView(AutoCompleteTextView textView,
                                     AutoCompleteAdapter textViewAdapter,
                                     AutoCompleteAdapter anotherTextViewAdapter,
                                     AutoCompleteTextView anotherTextView) {
        if (textView == product2TextView) {
            if (isReadyToCompare(textViewAdapter, anotherTextViewAdapter))
                hideInputTools(textView);
            else
                anotherTextView.requestFocus();
        } else
            anotherTextView.requestFocus();
    }

    /**
     * Repeats the image-width recalculation from onActivityCreated; the list adapter must already
     * exist.
     */
    public void repositioning() {
        articlesArrayAdapter.recalculateImageWidth();
    }

    /**
     * Whichever branch runs, fresh adapters are built on every call and seeded with leftSuggestion
     * and rightSuggestion, so earlier selections reach the new adapters only through those fields.
     */
    private void setAutoCompleteAdapter() {
        if(autoCompleteAdapter1 == null || autoCompleteAdapter2 == null){
            autoCompleteAdapter1 = new AutoCompleteAdapter(getActivity(),
                    R.layout.auto_complete_item);
            autoCompleteAdapter2 = new AutoCompleteAdapter(getActivity(),
                    R.layout.auto_complete_item_right);
            autoCompleteAdapter1.setSelectedSuggestion(leftSuggestion);
            autoCompleteAdapter2.setSelectedSuggestion(rightSuggestion);
        }
        else {
            autoCompleteAdapter1 = new AutoCompleteAdapter(getActivity(), R.layout.auto_complete_item);
            autoCompleteAdapter2 = new AutoCompleteAdapter(getActivity(), R.layout.auto_complete_item_right);
            autoCompleteAdapter1.setSelectedSuggestion(leftSuggestion);
            autoCompleteAdapter2.setSelectedSuggestion(rightSuggestion);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Reset so the first typing event is logged again for a recreated view.
        product1TextViewTouched = false;
        product2TextViewTouched = false;
        product1TextViewTyped = false;
        product2TextViewTyped = false;

            // The inflated root view is kept and returned on later calls, so field text and the
            // list survive view recreation.
            if (rootView == null) {
                firstFragmentAppearence = true;
                rootView = inflater.inflate(R.layout.fragment_main, container, false);
            }
            else {
                firstFragmentAppearence = false;
                // A view can have only one parent, and adding one that is still attached throws,
                // so it is detached from its old container first.
                if (rootView.getParent() != null) {
                    // A view still animating out keeps its parent until its transition ends.
                    ((ViewGroup)rootView.getParent()).endViewTransition(rootView);
                    // endViewTransition can itself remove the view, so the parent is checked
                    // again.
                    if (rootView.getParent() != null)
                        ((ViewGroup)rootView.getParent()).removeView(rootView);
                }
            }
            return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "MainFragment::onDestroy");
    }

    /**
     * Sleeps UPDATE_DELAY ms on a background thread, then calls the list adapter's update there.
     * onPostExecute runs on the main thread and stops the refresh spinner.
     */
    @SuppressLint("StaticFieldLeak")
    private class UpdateTimelineTask extends AsyncTask<Void, Void, Void>{
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Thread.sleep(UPDATE_DELAY);
            }
            catch (InterruptedException e){
                // An interrupted sleep is only logged; the update still runs.
                Log.d(TAG,e.toString());
            }

            articlesArrayAdapter.update();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Writes saved as true even when neither side has a selection. A side with no selection leaves
     * its earlier keys untouched, so the next load brings back whatever was last stored for it.
     * apply updates memory at once and writes to disk asynchronously.
     */
    public void saveValues(){
        SharedPreferences preferences = getActivity().getSharedPreferences("main_fragment", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("saved",true);
        if(autoCompleteAdapter1.getSelectedSuggestion() != null) {
            editor.putString("left_name", autoCompleteAdapter1.getSelectedSuggestion().getName());
            editor.putString("left_nameUrl", autoCompleteAdapter1.getSelectedSuggestion().getNameUrl());
            editor.putBoolean("left_hit", autoCompleteAdapter1.getSelectedSuggestion().isHit());
            editor.putFloat("left_relevanceFactor", autoCompleteAdapter1.getSelectedSuggestion().getRelevanceFactor());
        }
        if(autoCompleteAdapter2.getSelectedSuggestion() != null) {
            editor.putString("right_name", autoCompleteAdapter2.getSelectedSuggestion().getName());
            editor.putString("right_nameUrl", autoCompleteAdapter2.getSelectedSuggestion().getNameUrl());
            editor.putBoolean("right_hit", autoCompleteAdapter2.getSelectedSuggestion().isHit());
            editor.putFloat("right_relevanceFactor", autoCompleteAdapter2.getSelectedSuggestion().getRelevanceFactor());
        }
        editor.apply();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs on every stop, so selections are stored before the fragment can be destroyed.
        saveValues();
    }
}
