// Stand-in for the COUI list layout manager (androidx.recyclerview.widget.COUILinearLayoutManager,
// shipped by the COUI library in the recyclerview package): a vertical LinearLayoutManager.
package androidx.recyclerview.widget;

import android.content.Context;

public class COUILinearLayoutManager extends LinearLayoutManager {
    public COUILinearLayoutManager(Context context) {
        super(context);
    }
}
