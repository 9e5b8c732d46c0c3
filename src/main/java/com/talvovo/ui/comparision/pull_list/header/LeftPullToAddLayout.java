/*
 * Builds the pull-to-add header for the left reasons list. It passes the shared add_reason layout
 * and the left list's id to the base class init, which mirrors the form for that side.
 */
package com.talvovo.ui.comparision.pull_list.header;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.Log;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.talvovo.R;
import com.talvovo.activities.MainActivity;

public class LeftPullToAddLayout extends PullToAddLayout {
	
	public LeftPullToAddLayout(Context context, PullToRefreshBase.Mode mode,
	            PullToRefreshBase.Orientation scrollDirection, TypedArray attrs) {
	        super(context, mode, scrollDirection, attrs);
	        @SuppressWarnings("unused")
			MainActivity activity = (MainActivity) context;
	        init(context, R.layout.add_reason, R.id.leftReasonsListView);
	        Log.i("INIT","initleft is called");
	    }

}
