// Stand-in for the sensitive-text recognizer (com.oplus.omes.pcc.ssdk.core.IRecognizedManager).
package com.oplus.omes.pcc.ssdk.core;

import com.oplus.omes.pcc.ssdk.entity.MatchedText;
import java.util.List;

public interface IRecognizedManager {
    /** The sensitive spans of the text, in text order, without overlaps. */
    List<MatchedText> recognize(String text);
}
