/*
 * Drives the JTAssistant activity under Robolectric and checks what it shows from outside: samples
 * copied from assets into app storage, a splash background that follows orientation, the version
 * string, a file path taken from the start intent, content copied into Downloads, media rescans,
 * the wake lock and e-mail sharing. Each test builds a fresh activity with
 * buildActivity(...).setup(), which takes it through create, start and resume, and then inspects
 * it through Robolectric shadows. OtherApp plays a sending app, and only the content-URI test
 * registers it.
 */
package org.evvaria.jtassistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class JTAssistantTest
{
  /**
   * Gives the resource id the decor view's background was inflated from, so tests compare
   * R.drawable ids instead of Drawable objects.
   */
  private static int background (Activity theActivity)
  {
    return shadowOf (theActivity.getWindow().getDecorView().getBackground()).getCreatedFromResId();
  }

  @Test
  public void startCopiesSamplesAndShowsPortraitSplash() throws Exception
  {
    JTAssistant anActivity = Robolectric.buildActivity (JTAssistant.class).setup().get();
    String[] aSamples = anActivity.getAssets().list ("samples");
    // Ties the test to the bundled assets: exactly two files under samples, so adding or removing
    // a sample means changing this count.
    assertEquals (2, aSamples.length);
    for (String aName : aSamples)
    {
      try (InputStream anAsset = anActivity.getAssets().open ("samples/" + aName))
      {
        // The copy must already exist right after setup, so the activity copies during start-up
        // rather than on first use.
        File aCopy = new File (anActivity.getFilesDir(), "samples/" + aName);
        assertArrayEquals (anAsset.readAllBytes(), Files.readAllBytes (aCopy.toPath()));
      }
    }
    // Robolectric's default qualifiers are portrait, so no @Config is needed here.
    assertEquals (R.drawable.splash_portrait, background (anActivity));
  }

  @Test
  @Config(qualifiers = "land")
  public void startInLandscapeShowsLandscapeSplash()
  {
    assertEquals (R.drawable.splash_landscape, background (Robolectric.buildActivity (JTAssistant.class).setup().get()));
  }

  @Test
  public void rotationSwitchesSplash()
  {
    ActivityController<JTAssistant> aController = Robolectric.buildActivity (JTAssistant.class).setup();
    JTAssistant anActivity = aController.get();
    // A "+" qualifier changes only the orientation and keeps the rest of the current
    // configuration.
    RuntimeEnvironment.setQualifiers ("+land");
    aController.configurationChange();
    // The activity fetched before the change is the one checked, so this only passes if that same
    // instance stays in use and swaps its own background.
    assertEquals (R.drawable.splash_landscape, background (anActivity));
    RuntimeEnvironment.setQualifiers ("+port");
    aController.configurationChange();
    assertEquals (R.drawable.splash_portrait, background (anActivity));
  }

  @Test
  public void versionIsManifestVersionName()
  {
    // Must match the manifest's versionName; change both together.
    assertEquals ("1.0", Robolectric.buildActivity (JTAssistant.class).setup().get().getVersionString());
  }

  @Test
  public void fileUriIsHandedOverOnce()
  {
    Uri aFirst = Uri.fromFile (new File ("/sdcard/first.jt"));
    ActivityController<JTAssistant> aController =
      Robolectric.buildActivity (JTAssistant.class, new Intent (Intent.ACTION_VIEW, aFirst)).setup();
    assertEquals ("/sdcard/first.jt", aController.get().getFilePath());
    // A second read gives an empty string, so the path is handed out once and then cleared.
    assertEquals ("", aController.get().getFilePath());
    // newIntent reaches the running activity, which picks up the new path.
    aController.newIntent (new Intent (Intent.ACTION_VIEW, Uri.fromFile (new File ("/sdcard/second.jt"))));
    assertEquals ("/sdcard/second.jt", aController.get().getFilePath());
  }

  @Test
  public void otherActionOrSchemeGivesNothing()
  {
    // Only a VIEW intent is taken, and then only for file or content schemes: SEND with a file, or
    // VIEW with http, both give an empty path.
    Intent aSend = new Intent (Intent.ACTION_SEND, Uri.fromFile (new File ("/sdcard/a.jt")));
    assertEquals ("", Robolectric.buildActivity (JTAssistant.class, aSend).setup().get().getFilePath());
    Intent aWeb = new Intent (Intent.ACTION_VIEW, Uri.parse ("http://localhost/a.jt"));
    assertEquals ("", Robolectric.buildActivity (JTAssistant.class, aWeb).setup().get().getFilePath());
  }

  /** Stands for another app that hands its file over as content: named "../NAME". */
  public static class OtherApp extends ContentProvider
  {
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query (Uri theUri, String[] theColumns, String theSel, String[] theArgs, String theOrder)
    {
      // The single value fits only a query that asks for exactly one column; with more,
      // MatrixCursor.addRow throws because the row length differs. Any column asked for gets the
      // "../" name.
      MatrixCursor aCursor = new MatrixCursor (theColumns);
      aCursor.addRow (new Object[] { "../" + theUri.getLastPathSegment() });
      return aCursor;
    }
    @Override public ParcelFileDescriptor openFile (Uri theUri, String theMode) throws FileNotFoundException
    {
      // Serves bytes from this app's own cache dir under the URI's last segment, which is why the
      // test writes model.jt there first.
      File aFile = new File (getContext().getCacheDir(), theUri.getLastPathSegment());
      return ParcelFileDescriptor.open (aFile, ParcelFileDescriptor.MODE_READ_ONLY);
    }
    /**
     * The remaining operations are never reached by the activity here, so they return null or 0.
     */
    @Override public String getType (Uri theUri) { return null; }
    @Override public Uri insert (Uri theUri, ContentValues theValues) { return null; }
    @Override public int delete (Uri theUri, String theSel, String[] theArgs) { return 0; }
    @Override public int update (Uri theUri, ContentValues theValues, String theSel, String[] theArgs) { return 0; }
  }

  @Test
  public void contentUriIsCopiedToDownloads() throws Exception
  {
    Robolectric.setupContentProvider (OtherApp.class, "other.app");
    byte[] aData = new byte[2500];
    for (int i = 0; i < aData.length; ++i)
    {
      // Wrapping cast gives a varied pattern, e.g. i = 37 gives 259, stored as 3, so a truncated
      // or reordered copy fails the comparison.
      aData[i] = (byte )(i * 7);
    }
    Files.write (new File (RuntimeEnvironment.getApplication().getCacheDir(), "model.jt").toPath(), aData);

    // Authority matches the one registered above; the segment model.jt picks both the source file
    // and the name.
    Intent aView = new Intent (Intent.ACTION_VIEW, Uri.parse ("content://other.app/model.jt"));
    String aPath = Robolectric.buildActivity (JTAssistant.class, aView).setup().get().getFilePath();
    File aSaved = new File (Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_DOWNLOADS), "model.jt");
    // The file lands in the public Downloads dir under the plain name "model.jt", with the
    // provider's "../" gone.
    assertEquals (aSaved.getAbsolutePath(), aPath);
    assertArrayEquals (aData, Files.readAllBytes (aSaved.toPath()));
  }

  @Test
  public void rescanReachesMediaScanner()
  {
    // The path need not exist; the shadow only records the paths passed to the scanner.
    Robolectric.buildActivity (JTAssistant.class).setup().get().RescanFile ("/sdcard/Download/model.jt");
    assertTrue (ShadowMediaScannerConnection.getSavedPaths().contains ("/sdcard/Download/model.jt"));
  }

  @Test
  public void keepScreenOnHoldsAndReleasesWakeLock()
  {
    ActivityController<JTAssistant> aController = Robolectric.buildActivity (JTAssistant.class).setup();
    JTAssistant anActivity = aController.get();
    // Turning it off while nothing is held must be harmless.
    anActivity.SetKeepScreenOn (false);
    anActivity.SetKeepScreenOn (true);
    // A repeated true must not stack, since the single false below has to release the lock.
    anActivity.SetKeepScreenOn (true);
    assertTrue (ShadowPowerManager.getLatestWakeLock().isHeld());
    anActivity.SetKeepScreenOn (false);
    assertFalse (ShadowPowerManager.getLatestWakeLock().isHeld());
    anActivity.SetKeepScreenOn (true);
    // Destroying the activity must release a lock it still holds.
    aController.destroy();
    assertFalse (ShadowPowerManager.getLatestWakeLock().isHeld());
  }

  @Test
  public void sendEMailStartsChooserForExistingFileOnly() throws Exception
  {
    JTAssistant anActivity = Robolectric.buildActivity (JTAssistant.class).setup().get();
    // A missing file starts nothing at all, not even the chooser.
    anActivity.SendEMail (new File (anActivity.getFilesDir(), "missing.jt").getPath());
    assertNull (shadowOf (anActivity).getNextStartedActivity());

    // readme.txt is one of the two samples, so it exists once setup has copied them.
    File aFile = new File (anActivity.getFilesDir(), "samples/readme.txt");
    anActivity.SendEMail (aFile.getPath());
    Intent aChooser = shadowOf (anActivity).getNextStartedActivity();
    assertEquals (Intent.ACTION_CHOOSER, aChooser.getAction());
    // The chooser carries the real SEND intent in EXTRA_INTENT.
    Intent aSend = aChooser.getParcelableExtra (Intent.EXTRA_INTENT);
    assertEquals (Intent.ACTION_SEND, aSend.getAction());
    assertEquals ("message/rfc822", aSend.getType());
    assertTrue (aSend.getStringExtra (Intent.EXTRA_SUBJECT).contains ("readme.txt"));
    assertTrue (aSend.getStringExtra (Intent.EXTRA_TEXT).contains ("readme.txt"));
    assertEquals (Uri.fromFile (aFile), aSend.getParcelableExtra (Intent.EXTRA_STREAM));
  }
}
