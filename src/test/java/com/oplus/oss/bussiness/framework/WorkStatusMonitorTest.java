package com.oplus.oss.bussiness.framework;

import static com.oplus.oss.bussiness.framework.WorkStatusMonitor.WorkStatus.ADD;
import static com.oplus.oss.bussiness.framework.WorkStatusMonitor.WorkStatus.FAIL_OTHER;
import static com.oplus.oss.bussiness.framework.WorkStatusMonitor.WorkStatus.RUNNING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The create-index run's rules: only works of the run's resources are tracked, from ADD on; a work rejected
 * for battery or temperature counts as failed, other rejections are dropped; failed works end the run too.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkStatusMonitorTest {

    @Test
    public void failedAndRejectedWorksEndTheRun() {
        List<String> seen = new ArrayList<>();
        WorkStatusMonitor.foregroundPreWork();
        WorkStatusMonitor.setValidResources(List.of("calendar", "gallery"));
        WorkStatusMonitor.addWorkStatusListener("test", (res, work, status) -> seen.add(res + "/" + work + ":" + status));

        WorkStatusMonitor.updateWorkStatus("calendar", "initWork", ADD);
        WorkStatusMonitor.updateWorkStatus("file", "initWork", ADD);         // not in this run
        WorkStatusMonitor.updateWorkStatus("gallery", "initWork", RUNNING);  // never added
        WorkStatusMonitor.recordCreateResult("gallery", "vectorizeWork", 12); // rejected: battery low
        WorkStatusMonitor.recordCreateResult("gallery", "initWork", 3);       // rejected: index status
        assertFalse(WorkStatusMonitor.isAllWorkFinished());
        assertTrue(WorkStatusMonitor.isWorking());

        WorkStatusMonitor.updateWorkStatus("calendar", "initWork", RUNNING);
        WorkStatusMonitor.updateWorkStatus("calendar", "initWork", FAIL_OTHER);
        assertTrue(WorkStatusMonitor.isAllWorkFinished());
        assertTrue(WorkStatusMonitor.isIndexFinished());
        assertEquals(List.of("calendar/initWork:ADD", "gallery/vectorizeWork:FAIL_LOW_BATTERY",
                "calendar/initWork:RUNNING", "calendar/initWork:FAIL_OTHER"), seen);
        WorkStatusMonitor.removeWorkStatusListener("test");
    }
}
