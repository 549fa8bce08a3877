/*
 * Checks Device.getType on the default Robolectric configuration, which it reports as a phone, and
 * with a smallest width of 600dp, which it reports as a tablet.
 */
package by.pellevan.med.privacy;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    @Test
    public void phoneIsPhone() {
        assertEquals(Device.Type.Phone, Device.getType(RuntimeEnvironment.getApplication()));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void sw600dpIsTablet() {
        assertEquals(Device.Type.Tablet, Device.getType(RuntimeEnvironment.getApplication()));
    }
}
