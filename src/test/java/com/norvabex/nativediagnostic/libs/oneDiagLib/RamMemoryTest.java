package com.norvabex.nativediagnostic.libs.oneDiagLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests.TestRamMemory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RamMemoryTest {
    @Test
    public void availableRamIsWhatTheSystemReportsAvailable() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.availMem = 1L << 40; // 1 TiB, more than this machine has free
        memoryInfo.totalMem = 1L << 41;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setMemoryInfo(memoryInfo);
        TestRamMemory ram = new TestRamMemory();

        assertTrue(ram.getTotalRamMemory() > 0);
        assertEquals((1L << 40) / 1024, ram.getAvailableRamMemory());
    }
}
