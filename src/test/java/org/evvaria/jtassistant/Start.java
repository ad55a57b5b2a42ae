/*
 * Picks a launcher intent, or a VIEW intent when the file property is set, runs the activity
 * through full setup, and prints its version, the handed-over path and the copied sample names to
 * standard output.
 */
package org.evvaria.jtassistant;

import android.content.Intent;
import android.net.Uri;
import java.io.File;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: launches JTAssistant as Android's launcher would (or as another app does
 * with -Dfile=PATH), then does what the native viewer does on start-up. Run by the README's start
 * command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
  @Test
  public void start()
  {
    String aFile = System.getProperty ("file");
    // The path is made absolute against the working directory, so the VIEW intent carries a full
    // file URI.
    Intent anIntent = aFile == null
      ? new Intent (Intent.ACTION_MAIN).addCategory (Intent.CATEGORY_LAUNCHER)
      : new Intent (Intent.ACTION_VIEW, Uri.fromFile (new File (aFile).getAbsoluteFile()));
    JTAssistant anActivity = Robolectric.buildActivity (JTAssistant.class, anIntent).setup().get();
    System.out.println ("version: " + anActivity.getVersionString());
    // The path is read only once here, because a second read gives an empty string.
    System.out.println ("file: " + anActivity.getFilePath());
    System.out.println ("samples: " + Arrays.toString (new File (anActivity.getFilesDir(), "samples").list()));
  }
}
