/*
 * Contract for brief data: its field configuration, a cursor over all briefs, one brief by
 * position, and position calculation.
 */
package com.oplus.oss.enginecore.searchengine.dataloader;

import com.oplus.oss.config.index.BriefFieldConfig;
import com.oplus.oss.enginecore.base.RecordCursor;

public interface BriefDataSource {

    BriefFieldConfig getBriefConfig();

    RecordCursor getTotalBrief();

    Object getBrief(int position);

    void calculatePosition();

}
