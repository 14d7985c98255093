// Stand-in for the COUI base activity (com.garberex.appcompat.baseview.base.COUIBaseActivity): an
// AppCompatActivity. The library asks getOrientation(foldStatus) when a foldable's hinge state changes;
// plain Android reports no fold state here, so the base never asks and subclasses keep the
// orientation they set themselves.
package com.garberex.appcompat.baseview.base;

import androidx.appcompat.app.AppCompatActivity;

public class COUIBaseActivity extends AppCompatActivity {
    public int getOrientation(int foldStatus) {
        return getRequestedOrientation();
    }
}
