package org.evvaria.jtassistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JTAssistantTest
{
  private static int background (Activity theActivity)
  {
    return shadowOf (theActivity.getWindow().getDecorView().getBackground()).getCreatedFromResId();
  }

  @Test
  public void startCopiesSamplesAndShowsPortraitSplash() throws Exception
  {
    JTAssistant anActivity = Robolectric.buildActivity (JTAssistant.class).setup().get();
    String[] aSamples = anActivity.getAssets().list ("samples");
    assertEquals (2, aSamples.length);
    for (String aName : aSamples)
    {
      try (InputStream anAsset = anActivity.getAssets().open ("samples/" + aName))
      {
        File aCopy = new File (anActivity.getFilesDir(), "samples/" + aName);
        assertArrayEquals (anAsset.readAllBytes(), Files.readAllBytes (aCopy.toPath()));
      }
    }
    assertEquals (R.drawable.splash_portrait, background (anActivity));
  }
}
