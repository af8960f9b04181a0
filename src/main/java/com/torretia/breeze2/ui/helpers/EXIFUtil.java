/*
 * Reads an image's EXIF orientation and turns it into a drawing transform. getOrientation yields
 * an orientation code, getMatrix maps that code to a Matrix or null, and shouldSwapDimensions
 * tells whether width and height trade places under it.
 */
package com.torretia.breeze2.ui.helpers;

import android.graphics.Matrix;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import com.torretia.breeze2.service.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class EXIFUtil
{
  public static int getOrientation(final String path, final String mediaType)
  {
    // The stream is closed by try-with-resources whether reading succeeds or not; open and read
    // failures are logged with the path redacted and reported as normal orientation rather than
    // thrown.
    try (FileInputStream is = new FileInputStream(path))
    {
      return getOrientation(is, mediaType);
    }
    catch (FileNotFoundException e)
    {
      log(Log.VERBOSE, "Cannot open file \"" + Logger.redact(path) + "\" to determine EXIF orientation: " + e);
      return ExifInterface.ORIENTATION_NORMAL;
    }
    catch (IOException e)
    {
      log(Log.VERBOSE, "Cannot read EXIF orientation from \"" + Logger.redact(path) + "\": " + e);
      return ExifInterface.ORIENTATION_NORMAL;
    }
  }

  public static int getOrientation(final InputStream is, final String mediaType)
    throws IOException
  {
    final ExifInterface ei = new ExifInterface(is);
    // A missing orientation tag also yields ORIENTATION_NORMAL; read errors from this overload
    // propagate to the caller.
    return ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
  }

  private static void log(int priority, final String message)
  {
    Logger.get().log(priority, EXIFUtil.class.getName(), message);
  }

  /**
   * Return a Matrix that will transform the image to match EXIF orientation,
   * or null if no transformation is needed or the orientation is unknown.
   * This can be passed to Canvas.drawBitmap() method, or ImageView.setImageMatrix().
   */
  public static Matrix getMatrix(final int exif_orientation)
  {
    // Rotations and flips pivot on the origin, so the transformed image lies at negative
    // coordinates unless the caller also translates it.
    final Matrix matrix = new Matrix();
    switch (exif_orientation)
    {
      case ExifInterface.ORIENTATION_NORMAL:
        return null;

      case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
        matrix.setScale(-1, 1);
        break;

      case ExifInterface.ORIENTATION_ROTATE_180:
        matrix.setRotate(180);
        break;

      case ExifInterface.ORIENTATION_FLIP_VERTICAL:
        matrix.setScale(1, -1);
        break;

      case ExifInterface.ORIENTATION_TRANSPOSE:
        // postRotate applies after the scale, so the image is mirrored first and then rotated;
        // swapping the two steps would give a different result.
        matrix.setScale(-1, 1);
        matrix.postRotate(-90);
        break;

      case ExifInterface.ORIENTATION_ROTATE_90:
        matrix.setRotate(90);
        break;

      case ExifInterface.ORIENTATION_TRANSVERSE:
        matrix.setScale(-1, 1);
        matrix.postRotate(90);
        break;

      case ExifInterface.ORIENTATION_ROTATE_270:
        matrix.setRotate(270);
        break;

      default:
        log(Log.VERBOSE, "Unknown EXIF orientation " + exif_orientation);
        return null;
    }
    return matrix;
  }

  public static boolean shouldSwapDimensions(final int exif_orientation)
  {
    // These four orientations include a quarter turn, so the displayed width is the stored height
    // and vice versa.
    return exif_orientation == ExifInterface.ORIENTATION_TRANSPOSE ||
           exif_orientation == ExifInterface.ORIENTATION_ROTATE_90 ||
           exif_orientation == ExifInterface.ORIENTATION_TRANSVERSE ||
           exif_orientation == ExifInterface.ORIENTATION_ROTATE_270;
  }
}
