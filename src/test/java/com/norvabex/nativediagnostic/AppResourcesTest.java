package com.norvabex.nativediagnostic;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {
    @Test
    public void projectLayoutInflatesByItsRJavaId() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        context.setTheme(R.style.AppTheme);
        View root = LayoutInflater.from(context).inflate(R.layout.activity_main, null);
        assertTrue(root.findViewById(R.id.fragment_container) instanceof FrameLayout);
        assertNotNull(root.findViewById(R.id.include_action_bar).findViewById(R.id.tvTitle));
    }
}
