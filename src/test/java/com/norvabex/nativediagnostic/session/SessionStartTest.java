/*
 * Walks each of the three checks from Home through the pre-test screen into its automatic test
 * run. It checks the category and verification flags each check sets. Each pass resets singletons,
 * grants permissions and turns every radio on, so state does not leak from one check into the
 * next.
 */
package com.norvabex.nativediagnostic.session;

import static com.norvabex.nativediagnostic.session.SessionTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.norvabex.nativediagnostic.Global.GlobalConfig;
import com.norvabex.nativediagnostic.Main.MainActivity;
import com.norvabex.nativediagnostic.Main.NorvaBexTestDiag;
import com.norvabex.nativediagnostic.Main.ProdConfigFragment;
import com.norvabex.nativediagnostic.R;
import com.norvabex.nativediagnostic.Tests.autotests.AutoTestFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionStartTest {
    @After
    public void closeScreens() {
        closeActivities();
    }

    /** Quick, detailed and hardware check: Home, the pre-test screen, Continue, the check's tests. */
    @Test
    public void eachCheckGoesThroughThePreTestScreenIntoItsTestRun() throws Exception {
        // Each row holds the Home button, the category the session should select, and how many
        // auto tests it runs; the count shows as 1/N once the run starts.
        Object[][] checks = {
                {R.id.quickverification_btn, "QUICKHEALTHCHECK", 3},
                {R.id.detailedhealthcheck_btn, "DEEPHEALTHCHECK", 7},
                {R.id.hardwarehealthcheck_btn, "HARDWAREHEALTHCHECK", 3},
        };
        // Activities from earlier passes stay in the started list and are all torn down only after
        // the method ends.
        for (Object[] check : checks) {
            freshProcess();
            grantSessionPermissions();
            radios(true, true, true, true);
            MainActivity session = startCheckFromHome((Integer) check[0]);
            assertTrue(screen(session) instanceof ProdConfigFragment);

            tapContinue(session);

            assertTrue(screen(session) instanceof AutoTestFragment);
            assertEquals(check[1], NorvaBexTestDiag.getInstance().getSelectedCategory());
            // Only the quick check is expected to set the verification flag, and only the hardware
            // check the buyer-verification flag.
            assertEquals(check[1].equals("QUICKHEALTHCHECK"), GlobalConfig.getInstance().get_isVerification());
            assertEquals(check[1].equals("HARDWAREHEALTHCHECK"), GlobalConfig.getInstance().get_isBuyerVerification());
            TextView count = session.findViewById(R.id.auto_test_count);
            assertEquals("1/" + check[2], count.getText().toString());
        }
    }
}
