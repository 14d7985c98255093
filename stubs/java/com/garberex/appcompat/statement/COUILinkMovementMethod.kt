// Stand-in for the COUI link movement method (com.garberex.appcompat.statement.COUILinkMovementMethod):
// a LinkMovementMethod singleton, so link spans in a TextView react to taps.
package com.garberex.appcompat.statement

import android.text.method.LinkMovementMethod

object COUILinkMovementMethod : LinkMovementMethod()
