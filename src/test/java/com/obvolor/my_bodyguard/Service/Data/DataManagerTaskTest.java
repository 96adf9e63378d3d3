package com.obvolor.my_bodyguard.Service.Data;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The send task's cancel callback, which runs on the main thread once a retry or disconnect has moved on. */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTaskTest {
    @After
    public void tearDown() {
        DataManager.SM_Stop();
    }

    @Test
    public void cancelOfReplacedTaskLeavesTheNextAttemptsState() {
        DataManager.setStateDataManager(DataManager.StateDataManager.STATE_WAIT_DATA_STREAM);
        new DataManager.DataManagerTask().onCancelled();
        assertEquals(DataManager.StateDataManager.STATE_WAIT_DATA_STREAM, DataManager.getStateDataManager());
    }
}
