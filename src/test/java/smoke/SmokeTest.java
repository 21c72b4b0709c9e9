package smoke;
import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
  @Test public void appStarts() {
    android.content.Context c = RuntimeEnvironment.getApplication();
    assertEquals("Greentest", c.getString(com.cyvetec.greentest.R.string.app_name));
  }
}
