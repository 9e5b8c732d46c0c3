package com.talvovo.ui.comparision.pull_list;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.talvovo.models.comparison.FamilyTree;

import java.util.ArrayList;

/**
 * The family tree entries offered in the add-reason dialog; a row shows the entry's name.
 */
public class FamilyTreeSpinnerAdapter extends ArrayAdapter<FamilyTree> {

    public FamilyTreeSpinnerAdapter(Context context, int layout, ArrayList<FamilyTree> familyTree) {
        super(context, layout, familyTree);
        setDropDownViewResource(layout);
    }
}
