/*
 * Collects a new reason's title and details and posts it to the server for one of the rival's
 * family tree entries. setListView must be called first: it stores the id used to look up the
 * ReasonListView and wires the cancel and submit buttons. Submit picks the family tree entry
 * (through a dialog when there are several, else the first). sendRequest then shows a progress
 * dialog, opens the Facebook session, checks the title, posts JSON with Ion and, on success, puts
 * a local copy at the top of the adapter's list. The hosting context must be a MainActivity.
 */
package com.talvovo.ui.comparision.pull_list;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.talvovo.Config;
import com.talvovo.R;
import com.talvovo.SystemMessages;
import com.talvovo.activities.MainActivity;
import com.talvovo.fedex.FacebookAuth;
import com.talvovo.models.comparison.FamilyTree;
import com.talvovo.models.comparison.Reason;
import com.talvovo.models.comparison.Source;
import com.talvovo.models.comparison.User;
import com.talvovo.ui.comparision.ComparisonFragment;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class ReasonForm extends LinearLayout implements AdapterView.OnItemSelectedListener
{
    private static final String TAG = "ReasonForm";

    /**
     * Last entry recorded by onItemSelected; the multi-category dialog callback sends it, and it
     * stays null if nothing was ever selected.
     */
    private FamilyTree selectedObject;

    private MainActivity activity;
    /**
     * Looked up again from the activity by listViewId in hide and addNewReason; renderNewReason,
     * hasMoreThanOneCategory and sendRequest read it, so a submit must run before them.
     */
    private ReasonListView listView;
    /**
     * Created anew on every submit in addNewReason; the show and close helpers assume it exists.
     */
    private Dialog progressDialog;
    private int listViewId;
    private AlertDialog dialog;

    public ReasonForm(Context context)
    {
        super(context);
        // The cast throws ClassCastException when the form is built with any other context.
        activity = (MainActivity) context;
    }
    public ReasonForm(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        activity = (MainActivity) context;
    }

    public void hide()
    {
        // Refreshes listView and closes the soft keyboard; it does not change the form's
        // visibility.
        listView = (ReasonListView)activity.findViewById(listViewId);
        hideKeyboard();
    }

    public void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }

    public void setListView(int listViewId)
    {
        // The buttons are found with this form's findViewById, so they must already be its
        // children when this runs.
        this.listViewId = listViewId;
        setListeners();
    }

    private void setCancelButtonKeyListener()
    {
        ((Button) findViewById(R.id.cancel_button)).setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                hide();
            }
        });
    }
    private void setSubmitButtonKeyListener()
    {
        ((Button) findViewById(R.id.submit_button)).setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                addNewReason();
            }
        });
    }

    public void setListeners()
    {
        setCancelButtonKeyListener();
        setSubmitButtonKeyListener();
    }

    public void clear()
    {
        ((EditText)findViewById(R.id.reasonTitleEdit)).setText("");
        ((EditText)findViewById(R.id.reasonDetailsEdit)).setText("");
    }
    private void showProgressDialog()
    {
        // The no-title feature has to be requested before setContentView, as Android requires it
        // before content is added.
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.dialog_progressbar);
        progressDialog.setTitle(null);
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        progressDialog.show();
    }

    private void logEngagedAnalytics(String type)
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", type);
        // Logs a Flurry "engaged" event tagged with the given type, then ends any timed event of
        // that name.
        FlurryAgent.logEvent("engaged", params);
        FlurryAgent.endTimedEvent("engaged");
    }

    private void closeProgressDialog()
    {
        progressDialog.dismiss();
    }

    private void setCurrentUserForReason(Reason reason)
    {
        // The author shown on the local copy comes from the current Facebook session's name and
        // profile image.
        User createdBy = new User();
        createdBy.setProfileImage(FacebookAuth.getInstance().getUserProfileImageURL());
        createdBy.setName(FacebookAuth.getInstance().getUserName());
        createdBy.setProvider("facebook");

        reason.setAddedBy(createdBy);
    }

    private void renderNewReason(String reasonTitle, String reasonDetails, FamilyTree item, String name, int loginState)
    {
        // Builds the local copy from the form text, the chosen family tree entry as source and the
        // name the server returned, with kind "boolean" and one vote.
        Reason temp = new Reason();
        Source source = new Source();

        source.setName(item.getName());
        source.setName_url(item.getName_url());
        source.setCategory(item.getCategory());

        temp.setTitle(reasonTitle);
        temp.setDetails(reasonDetails);
        temp.setName(name);
        temp.setSource(source);
        temp.setKind("boolean");
        temp.setVotes(1);

        setCurrentUserForReason(temp);

        // Only an already logged-in user sees the copy at the top of the list; for LOGGING_IN the
        // request callback reloads the whole comparison instead.
        if(loginState == Config.ALREADY_LOGGED_IN)
        {
            listView.getAdapter().getReasons().add(0, temp);
            listView.getAdapter().notifyDataSetChanged();
        }
    }

    private boolean hasMoreThanOneCategory()
    {
        // With more than one family tree entry the user must choose which one the reason belongs
        // to.
        return listView.getAdapter().getFamilyTree().size() > 1;
    }

    public void addNewReason()
    {
        listView = (ReasonListView)activity.findViewById(listViewId);
        progressDialog = new Dialog(activity);

        // Read once into finals so the dialog and request callbacks send the text as it was on
        // submit.
        final String reasonTitle = ((EditText) findViewById(R.id.reasonTitleEdit)).getText().toString();
        final String reasonDetails = ((EditText) findViewById(R.id.reasonDetailsEdit)).getText().toString();

        if (hasMoreThanOneCategory())
        {
            SystemMessages.showAddReasonDialog(activity, this, new Handler.Callback()
            {
                @Override
                public boolean handleMessage(Message msg)
                {
                    // Runs when the dialog posts its message; selectedObject holds the entry
                    // onItemSelected last recorded.
                    sendRequest(reasonTitle, reasonDetails, selectedObject, Config.getCountryCode());
                    return false;
                }
            });
        }
        else
        {
            // A single entry needs no choice, so the rival's first family tree item is used.
            sendRequest(reasonTitle, reasonDetails, listView.getAdapter().getRival().getFamilyTree().get(0), Config.getCountryCode());
        }
    }

    private void showErrorMessage(Exception e)
    {
        // A failed host lookup is reported as no internet; any other exception gets the generic
        // error toast.
        if(e instanceof UnknownHostException)
        {
            SystemMessages.showToast(activity, R.string.noInternet);
        }
        else
        {
            SystemMessages.showToast(activity, R.string.unknownError);
        }
    }

    public void sendRequest(final String reasonTitle, final String reasonDetails, final FamilyTree familyTreeItem, final String countryCode)
    {
        // Shown before login; each early return below and the request callback close it.
        showProgressDialog();

        FacebookAuth.getInstance().openSession(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                final int loginState = msg.getData().getInt("state");
                // state 2: nothing is sent
                if (loginState == Config.CANCEL_LOG_IN)
                {
                    closeProgressDialog();
                    return false;
                }

                // The title is checked only after the session opens, and a title of only spaces
                // passes isEmpty.
                if (reasonTitle.isEmpty())
                {
                    SystemMessages.showToast(activity, R.string.provideTitle);

                    closeProgressDialog();

                    return false;
                }

                // Request body; "rival" is the chosen family tree entry and "adversary" comes from
                // the adapter's rival.
                JsonObject json = new JsonObject();
                json.addProperty("a", reasonTitle);
                json.addProperty("x", reasonDetails);
                json.addProperty("country-code", countryCode);
                json.addProperty("rival", familyTreeItem.getName_url());
                json.addProperty("adversary", listView.getAdapter().getAdversaryNameUrl());
                json.addProperty("appType", "android");

                Log.i(TAG, "a : " + reasonTitle);
                Log.i(TAG, "x : " + reasonDetails);
                Log.i(TAG, "country-code : " + Config.getCountryCode());
                Log.i(TAG, "rival : " + familyTreeItem.getName_url());
                Log.i(TAG, "adversary : " + listView.getAdapter().getAdversaryNameUrl());

                logEngagedAnalytics("added_reason");

                // The session cookie goes in the Cookie header of the POST; the callback runs once
                // the JSON reply or an error arrives.
                Ion.with(activity)
                        .load("POST", Config.REASON_URL)
                        .setHeader("Cookie", FacebookAuth.getInstance().getSessionCookie())
                        .setJsonObjectBody(json)
                        .asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>()
                        {
                            @Override
                            public void onCompleted(Exception e, JsonObject newReason)
                            {
                                // Closed first so every outcome, success or error, dismisses the
                                // progress dialog.
                                closeProgressDialog();

                                // Success means no exception and a "newReason" key; only a true
                                // value shows the copy, clears the fields and hides the form,
                                // while a false value does nothing more.
                                if(getSuccessfullResponse(e, newReason))
                                {
                                    if(newReason.get("newReason").getAsBoolean() == true)
                                    {
                                        Log.i(TAG, newReason + "");

                                        SystemMessages.showToast(activity, R.string.addedReason);
                                        renderNewReason(reasonTitle, reasonDetails, familyTreeItem, newReason.get("name").getAsString(), loginState);

                                        clear();
                                        hide();
                                    }
                                }
                                else if(e == null)
                                {
                                    // A reply without "newReason" and no exception is answered
                                    // with the sameTitle message.
                                    Log.i(TAG, newReason + "");
                                    SystemMessages.showToast(activity, R.string.sameTitle);
                                }

                                // Request or parse failures are logged and turned into a toast by
                                // showErrorMessage.
                                if (e != null)
                                {
                                    Log.i(TAG, e.toString());
                                    e.printStackTrace();

                                    showErrorMessage(e);
                                }
                                // Runs whatever the result: if the user logged in during this
                                // request, the comparison in the container is fetched and rendered
                                // again when it is a ComparisonFragment.
                                if (loginState == Config.LOGGING_IN)
                                {
                                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                                    Fragment currentFragment = fragmentManager.findFragmentById(R.id.container);
                                    if(currentFragment instanceof ComparisonFragment)
                                    {
                                        ((ComparisonFragment)currentFragment).requestAndRenderComparision(false, true);
                                    }
                                }
                            }
                        });

                return false;
            }
        });
    }

    private boolean getSuccessfullResponse(Exception e, JsonObject newReason)
    {
        // Checks only that the key is present; its boolean value is read by the caller.
        return (e == null && newReason.get("newReason") != null);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
    {
        // Records the FamilyTree at the selected position for the multi-category path.
        selectedObject = (FamilyTree)parent.getItemAtPosition(pos);
    }
    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }

    public ReasonListView getListView()
    {
        return listView;
    }
}
