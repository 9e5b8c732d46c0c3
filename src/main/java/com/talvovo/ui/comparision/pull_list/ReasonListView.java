/*
 * Keeps the ReasonArrayAdapter it is given so getAdapter returns it typed, letting ReasonForm
 * reach its accessors without a cast.
 */
package com.talvovo.ui.comparision.pull_list;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ReasonListView extends ListView
{
    private ReasonArrayAdapter adapter;

    public ReasonListView(Context context)
    {
        super(context);
    }
    public ReasonListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public ReasonArrayAdapter getAdapter()
    {
        return adapter;
    }

    public void setAdapter(ReasonArrayAdapter adapter)
    {
        // Only this overload sets the field that getAdapter returns.
        super.setAdapter(adapter);

        this.adapter = adapter;
    }
}
