/*
 * Runs a Qt activity that, on creation, copies the bundled "samples" assets into the app's private
 * files folder, records the package version, picks a splash background for the current orientation
 * and prepares a screen-dim wake lock. Its public methods return the version, turn a view intent
 * into a local file path, toggle the wake lock, offer a file to mail apps and ask the media
 * scanner to index a file. getFilePath takes the activity's current intent and clears it, so each
 * intent is read at most once. onNewIntent stores each later intent so that the next getFilePath
 * call sees it.
 */
package org.evvaria.jtassistant;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Surface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.qtproject.qt5.android.bindings.QtActivity;

public class JTAssistant extends QtActivity
{
  private PowerManager.WakeLock myWakeLock;
  /**
   * Starts true on every new instance, and onCreate runs once per instance, so the sample copy
   * repeats on each creation of the activity.
   */
  private Boolean myToCopyAssets = true;
  /**
   * Written by getFilePath with the intent it last took, before the activity's intent is cleared.
   */
  private Intent myLastIntent = null;

  /**
   * Stays null until onCreate runs, and becomes "UNKNOWN" when the package lookup fails.
   */
  private String myVersionString = null;

  @Override
  public void onCreate (Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if (myToCopyAssets)
    {
      String aResFolder = getFilesDir().getAbsolutePath();
      // Copies into "<files dir>/samples", mirroring the asset tree; files that already exist
      // there are overwritten.
      copyAssetFolder (getAssets(), "samples", aResFolder + "/samples");
      myToCopyAssets = false;
    }

    try
    {
      PackageInfo anApkInfo = getPackageManager().getPackageInfo (getPackageName(), PackageManager.GET_META_DATA);
      myVersionString = anApkInfo.versionName;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      myVersionString = "UNKNOWN";
    }

    // show splash screen matching the current orientation
    ActivityInfo anInfo;
    try
    {
      // If this lookup throws, the activity finishes before the wake lock is created, so
      // myWakeLock stays null and SetKeepScreenOn does nothing.
      anInfo = getPackageManager().getActivityInfo (getComponentName(), PackageManager.GET_META_DATA);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      finish();
      return;
    }

    // A splash is set only on a fresh start, with no instance retained across a configuration
    // change, and only when both drawables are declared.
    if (getLastNonConfigurationInstance() == null
      && anInfo.metaData.containsKey ("android.app.splash_screen_drawable_port")
      && anInfo.metaData.containsKey ("android.app.splash_screen_drawable_land"))
    {
      int anOrientation = getScreenOrientation();
      // Reverse landscape counts as landscape; every other result, reverse portrait included, gets
      // the portrait drawable.
      if (anOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
       || anOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
      {
        getWindow().setBackgroundDrawableResource (anInfo.metaData.getInt ("android.app.splash_screen_drawable_land"));
      }
      else
      {
        getWindow().setBackgroundDrawableResource (anInfo.metaData.getInt ("android.app.splash_screen_drawable_port"));
      }
    }

    try
    {
      PackageInfo anApkInfo = getPackageManager().getPackageInfo (getPackageName(), PackageManager.GET_META_DATA);
      myVersionString = anApkInfo.versionName;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      myVersionString = "UNKNOWN";
    }

    PowerManager aPowerMgr = (PowerManager)getSystemService(Context.POWER_SERVICE);
    // SCREEN_DIM keeps the screen on but dimmed while held; ON_AFTER_RELEASE restarts the
    // user-activity timer on release, so the screen stays lit a little longer.
    myWakeLock = aPowerMgr.newWakeLock (PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "ScreenDimWakeLock");
    // not reference-counted: one release ends any number of acquires, a release without one does nothing
    myWakeLock.setReferenceCounted (false);
  }

  @Override
  protected void onDestroy()
  {
    // Drops the screen hold before teardown so that it does not outlive the activity.
    SetKeepScreenOn (false);
    super.onDestroy();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
        
    super.onConfigurationChanged(newConfig);
        
    ActivityInfo anInfo;
    try
    {
      anInfo = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      finish();
      return;
    }
        
    // Uses the configuration's coarse orientation rather than the display rotation, so a square or
    // undefined orientation leaves the background unchanged.
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    {
      getWindow().setBackgroundDrawableResource (anInfo.metaData.getInt ("android.app.splash_screen_drawable_land"));
    }
    else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
    {
      getWindow().setBackgroundDrawableResource (anInfo.metaData.getInt ("android.app.splash_screen_drawable_port"));
    }
  }

  @Override
  protected void onNewIntent (Intent theIntent)
  {
    super.onNewIntent(theIntent);
    // Replaces the stored intent so that the next getFilePath call reads this one.
    setIntent (theIntent);
  }

  public void RescanFile (String theFileToScan)
  {
    // With no MIME types and no callback, the scanner infers the type itself and no completion is
    // reported.
    MediaScannerConnection.scanFile (this, new String[] {theFileToScan}, null, null);
  }

  private boolean copyAssetFolder (AssetManager theAssetMgr,
                                   String theAssetFolder, String theFolderPathTo)
  {
    try
    {
      String[] aFiles = theAssetMgr.list (theAssetFolder);
      File aFolder = new File (theFolderPathTo);
      aFolder.mkdirs();

      boolean isDone = true;
      for (String aFileIter : aFiles)
      {
        // An entry with a dot is treated as a file, and any other entry is treated as a subfolder.
        // For example, "samples/a.stp" is copied and "samples/sub" is recursed into.
        if (aFileIter.contains ("."))
        {
          // assume this file entry is a file, while folders go without dot in name...
          isDone &= copyAsset (theAssetMgr, theAssetFolder + "/" + aFileIter, theFolderPathTo + "/" + aFileIter);
        }
        else
        {
          // The non-short-circuit &= evaluates each call, so one failed entry makes the result
          // false but the remaining entries are still copied.
          isDone &= copyAssetFolder (theAssetMgr, theAssetFolder + "/" + aFileIter, theFolderPathTo + "/" + aFileIter);
        }
      }
      return isDone;
    }
    catch (Exception theError)
    {
      theError.printStackTrace();
      return false;
    }
  }

  private boolean copyAsset (AssetManager theAssetMgr, String thePathFrom, String thePathTo)
  {
    try
    {
      InputStream aStreamIn = theAssetMgr.open (thePathFrom);
      File aFileTo = new File (thePathTo);
      // The result is ignored: creating the FileOutputStream truncates or creates the file either
      // way.
      aFileTo.createNewFile();
      OutputStream aStreamOut = new FileOutputStream (thePathTo);
      copyStreamContent (aStreamIn, aStreamOut);
      aStreamIn.close();
      aStreamOut.flush();
      aStreamOut.close();
      return true;
    }
    catch (Exception theError)
    {
      theError.printStackTrace();
      return false;
    }
  }

  private static void copyStreamContent (InputStream theIn, OutputStream theOut) throws IOException
  {
    byte[] aBuffer = new byte[1024];
    int aNbReadBytes = -1;
    // Only the count actually read is written, because the last chunk may be partial. For example,
    // 2500 bytes go out as 1024, 1024 and 452.
    while ((aNbReadBytes = theIn.read (aBuffer)) != -1)
    {
      theOut.write (aBuffer, 0, aNbReadBytes);
    }
  }

  public String getVersionString()
  {
    return myVersionString;
  }

  public String getFilePath()
  {
    Intent anIntent = getIntent();
    myLastIntent = anIntent;
    // Clearing the intent makes a second call return "" until onNewIntent supplies another one.
    setIntent (null);
    if (anIntent == null)
    {
      return "";
    }

    try
    {
      String anAction = anIntent.getAction();
      // Only ACTION_VIEW intents carry a file to open; any other action yields "".
      if (!Intent.ACTION_VIEW.equals (anAction))
      {
        return "";
      }

      Uri anUri = anIntent.getData();
      String aScheme = anUri.getScheme();
      // A "file" URI yields its path directly with no copy, a "content" URI is copied into
      // Downloads under its display name, and any other scheme ends with "".
      if (aScheme.equals ("file"))
      {
        return anUri.getPath();
      }
      else if (aScheme.equals ("content"))
      {
        // The cursor is closed by try-with-resources; only the first row's display name is used.
        try (Cursor aCursor = getContentResolver().query (anUri, new String[] { "_display_name" }, null, null, null))
        {
          aCursor.moveToFirst();
          int aNameIndex = aCursor.getColumnIndex ("_display_name");
          // getColumnIndex returns -1 when the column is absent, which falls through to the final
          // "".
          if (aNameIndex >= 0)
          {
            String aName = aCursor.getString (aNameIndex);
            return saveFile (anUri, aName);
          }
        }
      }
    }
    catch (Exception theException)
    {
      theException.printStackTrace();
    }
    return "";
  }

  private String saveFile (Uri theUri, String theName)
  {
    try (InputStream anAttachment = getContentResolver().openInputStream (theUri))
    {
      // keep only the last path component so that the name cannot leave the downloads folder
      String aFileName = theName != null ? new File (theName).getName() : theName;
      // For example, the name "part.step" becomes "<public Downloads>/part.step", and an existing
      // file of that name is overwritten.
      File aSavedFile = new File (Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_DOWNLOADS) + "/" + aFileName);
      String anAbsPath = aSavedFile.getAbsolutePath();
      try (FileOutputStream aFileStream = new FileOutputStream (aSavedFile))
      {
        byte [] anAttachmentData = new byte[1024];
        int aNbReadBytes;
        // Reading stops when read returns -1 at end of stream.
        while ((aNbReadBytes = anAttachment.read (anAttachmentData)) > 0)
        {
          aFileStream.write (anAttachmentData, 0, aNbReadBytes);
        }
      }
      return anAbsPath;
    }
    catch (Exception theException)
    {
      theException.printStackTrace();
      // Any failure, whether opening the stream, creating the file or copying, yields "", the same
      // value getFilePath uses for no file.
      return "";
    }
  }

  public void SetKeepScreenOn (boolean theToKeepOn)
  {
    // myWakeLock is null when onCreate returned early.
    if (myWakeLock == null)
    {
      return;
    }

    if (theToKeepOn)
    {
      // No timeout is given, so the lock is held until a release. Because it is not
      // reference-counted, several acquires need just one release.
      myWakeLock.acquire();
    }
    else
    {
      myWakeLock.release();
    }
  }

  public void SendEMail (String theItemFileToSend)
  {
    File aFileToSend = new File (theItemFileToSend);
    if (!aFileToSend.exists())
    {
      // A path that does not exist is ignored silently.
      return;
    }

    Intent aSender = new Intent (Intent.ACTION_SEND);
    // This MIME type narrows the chooser to apps that handle mail messages.
    aSender.setType ("message/rfc822");
    aSender.putExtra (Intent.EXTRA_SUBJECT, "File \"" + aFileToSend.getName() + "\"");
    aSender.putExtra (Intent.EXTRA_TEXT,    "File \"" + aFileToSend.getName() + "\" sent by JT Assistant");
    aSender.putExtra (Intent.EXTRA_STREAM,  Uri.fromFile (aFileToSend));
    try
    {
      startActivity (Intent.createChooser (aSender, "Send mail..."));
    }
    catch (ActivityNotFoundException ex) {}
  }

  private int getScreenOrientation()
  {
    int aRotation = getWindowManager().getDefaultDisplay().getRotation();

    DisplayMetrics aDm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics (aDm);
    int aWidth  = aDm.widthPixels;
    int aHeight = aDm.heightPixels;

    int anOrientation;
    // if the device's natural orientation is portrait:
    if ((aRotation == Surface.ROTATION_0 || aRotation == Surface.ROTATION_180) && aHeight > aWidth
      || (aRotation == Surface.ROTATION_90 || aRotation == Surface.ROTATION_270) && aWidth > aHeight)
    {
      switch (aRotation)
      {
        case Surface.ROTATION_0:
          anOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
          break;
        case Surface.ROTATION_90:
          // For example, the 1080x1920 phone turned to ROTATION_90 gets landscape here.
          anOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
          break;
        case Surface.ROTATION_180:
          anOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
          break;
        case Surface.ROTATION_270:
          anOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
          break;
        default:
          anOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
          break;
      }
    }
    // if the device's natural orientation is landscape or if the device is square:
    else
    {
      switch (aRotation)
      {
        case Surface.ROTATION_0:
          // For example, a 1920x1200 landscape-natural tablet at ROTATION_0 lands here; a square
          // display also takes this branch.
          anOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
          break;
        case Surface.ROTATION_90:
          anOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
          break;
        case Surface.ROTATION_180:
          anOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
          break;
        case Surface.ROTATION_270:
          anOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
          break;
        default:
          anOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
          break;
      }
    }
    return anOrientation;
  }

}
