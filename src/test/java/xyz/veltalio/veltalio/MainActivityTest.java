package xyz.veltalio.veltalio;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsAndAnswersItsStatus() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Map status = activity.getStatus();
        assertEquals(Arrays.asList("granted", "nearby", "notifications", "bluetooth", "android", "sdk",
                "brand", "model", "batteryExempt"), Arrays.asList(status.keySet().toArray()));
        assertEquals(35, status.get("sdk"));
        assertEquals(false, status.get("granted"));
    }
}
