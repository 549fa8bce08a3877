package by.pellevan.med.privacy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import by.pellevan.med.R;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    @Test
    public void phoneIsNotTablet() {
        assertFalse(RuntimeEnvironment.getApplication().getResources().getBoolean(R.bool.isTablet));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void sw600dpIsTablet() {
        assertTrue(RuntimeEnvironment.getApplication().getResources().getBoolean(R.bool.isTablet));
    }
}
