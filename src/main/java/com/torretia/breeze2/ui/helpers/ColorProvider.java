/*
 * Holds the app's color palettes: a fixed table of opaque ARGB card colors built in code, and
 * several palettes read from color resources into public static arrays. initColors must run before
 * any resource palette is read, since each of those arrays stays null until then. fromHashType
 * then picks one of the twelve resource card colors from a hash and a number.
 */
package com.torretia.breeze2.ui.helpers;

import android.content.Context;

import com.torretia.breeze2.R;

public class ColorProvider
{
  public enum ButtonRedial
  {
    INACTIVE,
    ACTIVE,
  }

  /**
   * Each entry is a packed opaque ARGB int from rgb(), so these values need no Context or resource
   * lookup.
   */
  public static int cardsRGB[] =
      {
      rgb(0xEB, 0x8A, 0x97),
      rgb(0x8A, 0xCE, 0xEB),
      rgb(0xEB, 0xE2, 0xCA),
      rgb(0xCA, 0xB4, 0xD1),
      rgb(0x7B, 0xD1, 0x8D),
      rgb(0xEB, 0xCA, 0xCE),
      rgb(0xCA, 0xE1, 0xEB),
      rgb(0xEB, 0xBF, 0x8A),
      rgb(0xAD, 0x7B, 0xD1),
      rgb(0xB4, 0xD1, 0xBA),
      rgb(0xEB, 0x8A, 0xA9),
      rgb(0x8A, 0xDF, 0xEB),
      rgb(0xEB, 0xDC, 0xCA),
      rgb(0x9E, 0x7B, 0xD1),
      rgb(0x7B, 0xD1, 0x7D),
      rgb(0xEB, 0xCA, 0xD4),
      rgb(0xCA, 0xE7, 0xEB),
      rgb(0xEB, 0xAE, 0x8A),
      rgb(0xC0, 0xB4, 0xD1),
      rgb(0x8A, 0xD1, 0x7B),
      rgb(0xEB, 0x8A, 0xBB),
      rgb(0x8A, 0xEB, 0xE4),
      rgb(0xEB, 0xD6, 0xCA),
      rgb(0x8E, 0x7B, 0xD1),
      rgb(0xB9, 0xD1, 0xB4),
      rgb(0xEB, 0xCA, 0xDA),
      rgb(0xCA, 0xEB, 0xE8),
      rgb(0xEB, 0x9C, 0x8A),
      rgb(0xBA, 0xB4, 0xD1),
      rgb(0x99, 0xD1, 0x7B),
      rgb(0xEB, 0x8A, 0xCC),
      rgb(0x8A, 0xEB, 0xD3),
      rgb(0xEB, 0xD0, 0xCA),
      rgb(0x7E, 0x7B, 0xD1),
      rgb(0xA9, 0xD1, 0x7B),
      rgb(0xEB, 0xCA, 0xE0),
      rgb(0xCA, 0xEB, 0xE2),
      rgb(0xEB, 0x8A, 0x8A),
      rgb(0xB5, 0xB4, 0xD1),
      rgb(0xC3, 0xD1, 0xB4),
      rgb(0xEB, 0x8A, 0xDE),
      rgb(0x8A, 0xEB, 0xC1),
      rgb(0xEB, 0xCA, 0xCA),
      rgb(0x7B, 0x88, 0xD1),
      rgb(0xB9, 0xD1, 0x7B),
      rgb(0xEB, 0xCA, 0xE6),
      rgb(0xCA, 0xEB, 0xDC),
      rgb(0xDC, 0xBF, 0xDE),
      rgb(0xB4, 0xB8, 0xD1),
      rgb(0xC9, 0xD1, 0x7B),
      rgb(0xE6, 0x8A, 0xEB),
      rgb(0x8A, 0xEB, 0xAF),
      rgb(0xD1, 0xBF, 0xDE),
      rgb(0x7B, 0x98, 0xD1),
      rgb(0xCE, 0xD1, 0xB4),
      rgb(0xD4, 0x8A, 0xEB),
      rgb(0xCA, 0xEB, 0xD6),
      rgb(0xBF, 0xDE, 0xBF),
      rgb(0xB4, 0xBE, 0xD1),
      rgb(0xD1, 0xCA, 0x7B),
      rgb(0xE3, 0xCA, 0xEB),
      rgb(0x8A, 0xEB, 0x9E),
      rgb(0xCA, 0xDE, 0xBF),
      rgb(0x7B, 0xA8, 0xD1),
      rgb(0xD1, 0xCF, 0xB4),
      rgb(0xC3, 0x8A, 0xEB),
      rgb(0xCA, 0xEB, 0xD0),
      rgb(0xD5, 0xDE, 0xBF),
      rgb(0xB4, 0xC3, 0xD1),
      rgb(0xD1, 0xBA, 0x7B),
      rgb(0xB1, 0x8A, 0xEB),
      rgb(0x8A, 0xEB, 0x8C),
      rgb(0xD1, 0x7B, 0x87),
      rgb(0x7B, 0xB7, 0xD1),
      rgb(0xD1, 0xC9, 0xB4),
      rgb(0xD7, 0xCA, 0xEB),
      rgb(0x9A, 0xEB, 0x8A),
      rgb(0xD1, 0xB4, 0xB8),
      rgb(0xB4, 0xC8, 0xD1),
      rgb(0xD1, 0xAB, 0x7B),
      rgb(0x9F, 0x8A, 0xEB),
      rgb(0xCF, 0xEB, 0xCA),
      rgb(0xD1, 0x7B, 0x97),
      rgb(0x7B, 0xC7, 0xD1),
      rgb(0xD1, 0xC4, 0xB4),
      rgb(0xD1, 0xCA, 0xEB),
      rgb(0xAC, 0xEB, 0x8A),
      rgb(0xD1, 0xB4, 0xBD),
      rgb(0xB4, 0xCE, 0xD1),
      rgb(0xD1, 0x9B, 0x7B),
      rgb(0x8E, 0x8A, 0xEB),
      rgb(0xBE, 0xEB, 0x8A),
      rgb(0xD1, 0x7B, 0xA6),
      rgb(0x7B, 0xD1, 0xCB),
      rgb(0xD1, 0xBF, 0xB4),
      rgb(0xCB, 0xCA, 0xEB),
      rgb(0xDB, 0xEB, 0xCA),
      rgb(0xD1, 0xB4, 0xC2),
      rgb(0xB4, 0xD1, 0xCF),
      rgb(0xD1, 0x8B, 0x7B),
      rgb(0x8A, 0x99, 0xEB),
      rgb(0xCF, 0xEB, 0x8A),
      rgb(0xD1, 0x7B, 0xB6),
      rgb(0x7B, 0xD1, 0xBC),
      rgb(0xD1, 0xB9, 0xB4),
      rgb(0xCA, 0xCF, 0xEB),
      rgb(0xE1, 0xEB, 0x8A),
      rgb(0xD1, 0xB4, 0xC8),
      rgb(0xB4, 0xD1, 0xCA),
      rgb(0xD1, 0x7B, 0x7B),
      rgb(0x8A, 0xAA, 0xEB),
      rgb(0xE7, 0xEB, 0xCA),
      rgb(0xD1, 0x7B, 0xC6),
      rgb(0x7B, 0xD1, 0xAC),
      rgb(0xD1, 0xB4, 0xB4),
      rgb(0xCA, 0xD5, 0xEB),
      rgb(0xEB, 0xE3, 0x8A),
      rgb(0xD1, 0xB4, 0xCD),
      rgb(0xB4, 0xD1, 0xC4),
      rgb(0x8A, 0xBC, 0xEB),
      rgb(0xEB, 0xE8, 0xCA),
      rgb(0xCD, 0x7B, 0xD1),
      rgb(0x7B, 0xD1, 0x9C),
      rgb(0xCA, 0xDB, 0xEB),
      rgb(0xEB, 0xD1, 0x8A),
      rgb(0xBD, 0x7B, 0xD1),
      rgb(0xB4, 0xD1, 0xBF)
    };

  /**
   * Packs 0–255 channels into ARGB with alpha fixed at 0xFF; the parts occupy separate bytes, so
   * addition works like OR, e.g. rgb(0x12, 0x34, 0x56) gives 0xFF123456. A channel above 255 would
   * carry into the next byte.
   */
  static int rgb(int r, int g, int b)
  {
    return 0xFF000000 + (r << 16) + (g << 8) + b;
  }

  /**
   * Palettes resolved from resources by initColors; each stays null until that first call, and
   * index i holds the color of the i-th id in the matching private id list.
   */
  public static int[] cards = null;
  public static int[] joinConference = null;
  public static int[] presenceColors = null;
  public static int[] buttonRedial = null;
  public static int[] tabLayoutText = null;
  public static int[] imMessageBGSelected = null;
  public static int[] imMessageBG = null;
  public static int[] muteButtons = null;
  public static int[] notifIcon = null;

  /**
   * Twelve card colors; this length is the modulus fromHashType uses, so adding or removing an id
   * changes which color every hash maps to.
   */
  private static int cardColorIDs[] = {
      R.color.fav_gray_bright,
      R.color.fav_blue_bright,
      R.color.fav_green_bright,
      R.color.fav_orange_bright,
      R.color.fav_pink_bright,
      R.color.fav_red_bright,
      R.color.fav_gray_dark,
      R.color.fav_blue_dark,
      R.color.fav_green_dark,
      R.color.fav_orange_dark,
      R.color.fav_pink_dark,
      R.color.fav_red_dark,
  };

  /**
   * Positions here become the indexes of presenceColors, and the same rule holds for every id list
   * below, so reordering one changes what callers get for a given index.
   */
  private static int[] presenceColorIDs = {
      R.color.presence_available,
      R.color.presence_busy,
      R.color.presence_disconnected,
      R.color.presence_do_not_dist,
      R.color.presence_forward,
      R.color.presence_notifiable,
  };

  private static int[] joinConferenceColorIDs ={
    R.color.join_conference_none,
    R.color.join_conference_today,
    R.color.join_conference_now};

  private static int[] buttonRedialColorIDs ={
    R.color.opaque_gray_light,
    R.color.starleafblue};

  private static int[] tabLayoutTextColorIDs = {
    R.color.white_70,
    R.color.opaque_bright_white,
  };

  private static int[] imMessageBGIDs = {
    R.color.im_my_background,
    R.color.opaque_bright_white,
    R.color.transparent,
  };

  private static int[] imMessageBGSelectedIDs = {
    R.color.im_my_background_selected,
    R.color.opaque_white_selected,
    R.color.black_30,
  };

  private static int[] muteButtonsIDs = {
    R.color.opaque_bright_white,
    R.color.opaque_red,
  };

  private static int[] notifIconsIDs = {
    R.color.starleafblue,
    R.color.opaque_red,
    R.color.opaque_green,
  };


  public static void initColors(final Context ctx)
  {
    // cards serves as the loaded flag: once set, later calls return at once, so colors come from
    // the first Context only and a theme or configuration change does not reload them.
    if (cards != null)
    {
      return;
    }
    cards = initColorArray(ctx, cardColorIDs);
    presenceColors = initColorArray(ctx, presenceColorIDs);
    joinConference = initColorArray(ctx, joinConferenceColorIDs);
    buttonRedial = initColorArray(ctx, buttonRedialColorIDs);
    tabLayoutText = initColorArray(ctx, tabLayoutTextColorIDs);
    imMessageBG = initColorArray(ctx, imMessageBGIDs);
    imMessageBGSelected = initColorArray(ctx, imMessageBGSelectedIDs);
    muteButtons = initColorArray(ctx, muteButtonsIDs);
    notifIcon = initColorArray(ctx, notifIconsIDs);
  }

  private static int[] initColorArray(final Context ctx, final int[] colorIds)
  {
    // The output matches the input length and order, one resolved color per resource id; an
    // unknown id makes getColor throw.
    int[] colors = new int[colorIds.length];
    for (int i = 0; i < colorIds.length; i++)
    {
      int id = colorIds[i];
      colors[i] = ctx.getResources().getColor(id);
    }
    return colors;
  }


  // Generate a card color directly
  public static int fromHashType(final int h, long t)
  {
    // Only the low four bits of h count, giving 0–15, added to t; the cast to int happens before
    // the modulo. E.g. h = 0x2B, t = 5: 11 + 5 = 16, 16 % 12 = 4, so cards[4]. The sum must fit a
    // non-negative int, since a negative remainder is not a valid index, and cards must already be
    // loaded.
    return cards[(int)(t + (h & 0xF)) % cardColorIDs.length];
  }
}
