/*
 * Lets the user pick between two chat wallpaper choices and highlights the current one. Clicks
 * only ask WallpaperConfig to set the choice; the highlight changes when WallpaperConfig calls
 * onWallpaperChange back on this activity, which is registered in onCreate and removed in
 * onDestroy. Three extra frames are shown only in landscape and are updated again on configuration
 * changes.
 */
package com.torretia.breeze2.ui.activities;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torretia.breeze2.R;
import com.torretia.breeze2.config.WallpaperConfig;
import com.torretia.breeze2.ecapi.exports.Ecapi;

public class ChatWallpaper extends BaseInner implements View.OnClickListener, WallpaperConfig.Callback
{
	private FrameLayout frame4;
	private FrameLayout frame5;
	private FrameLayout frame6;
	private ImageView   none;
	private ImageView   wallpaper;

	@Override
	protected IECAPIListener.Choice getActivityChoice()
	{
		return IECAPIListener.Choice.CHAT_WALLPAPER;
	}

	@Override
	protected void onCreate (final Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		setContentView (R.layout.activity_chat_wallpaper);

		none = (ImageView) findViewById (R.id.wallpaper_none_background);
		wallpaper = (ImageView) findViewById (R.id.wallpaper_torretia_background);
		findViewById (R.id.wallpaper_none_frame).setOnClickListener (this);
		findViewById (R.id.wallpaper_torretia_frame).setOnClickListener (this);
		frame4 = (FrameLayout) findViewById (R.id.wallpaper_frame_4);
		frame5 = (FrameLayout) findViewById (R.id.wallpaper_frame_5);
		frame6 = (FrameLayout) findViewById (R.id.wallpaper_frame_6);

		// The frames start in the right visibility for the orientation the activity is created in.
		setOrientation();
		WallpaperConfig.get().addCallback (this);
	}

	private void setOrientation()
	{
		final int orientation = getResources().getConfiguration().orientation;
		final boolean landscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);
		// Frames 4 to 6 are GONE in portrait, so they take no space there.
		frame4.setVisibility(landscape ? View.VISIBLE : View.GONE);
		frame5.setVisibility(landscape ? View.VISIBLE : View.GONE);
		frame6.setVisibility(landscape ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onConfigurationChanged (final Configuration newConfig)
	{
		super.onConfigurationChanged (newConfig);
		setOrientation();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Removing the callback keeps WallpaperConfig from calling back into a destroyed activity.
		WallpaperConfig.get().removeCallback (this);
	}

	private static void setSelected (final ImageView image, boolean selected, final Resources resources)
	{
		final DisplayMetrics metrics = resources.getDisplayMetrics();
		// The background colour shows around the image through its margins, so the colour acts as
		// a border.
		image.setBackgroundColor (selected ? resources.getColor (R.color.starleafblue) : resources.getColor (R.color.trolley_grey));

		// The margin is 3 - 3 = 0 dp when selected, so no border shows, and 3 - 1 = 2 dp
		// otherwise, where a 2 dp grey border shows; the value is converted to pixels for the
		// screen density.
		final int border = (int) TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 3 - (selected ? 3 : 1), metrics);
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) image.getLayoutParams();
		layoutParams.rightMargin = border;
		layoutParams.leftMargin = border;
		layoutParams.topMargin = border;
		layoutParams.bottomMargin = border;
	}

	@Override
	public void onClick (final View view)
	{
		logClick (view.getId());
		final int id = view.getId();
		switch (id)
		{
		case R.id.wallpaper_none_frame:
			setWallpaper (Ecapi.ECAPIChatWallpaper.NONE);
			break;

		case R.id.wallpaper_torretia_frame:
			setWallpaper (Ecapi.ECAPIChatWallpaper.TORRETIA);
			break;

		default:
			log ("Unknown click: " + view);
			break;
		}
	}

	private void setWallpaper (final Ecapi.ECAPIChatWallpaper choice)
	{
		// The highlight is not changed here; it follows when WallpaperConfig reports the change
		// through onWallpaperChange.
		WallpaperConfig.get().set (choice, ECAPIcommands);
	}

	@Override
	public void onWallpaperChange (final Ecapi.ECAPIChatWallpaper current)
	{
		log ("Wallpaper selected: " + current);
		// Each image is compared with the current choice on its own, so at most one is
		// highlighted, and neither is if the choice is some other value.
		setSelected (none, (current == Ecapi.ECAPIChatWallpaper.NONE), getResources());
		setSelected (wallpaper, (current == Ecapi.ECAPIChatWallpaper.TORRETIA), getResources());
		// Margins were changed directly on the existing layout params, so a new layout pass is
		// requested for the change to show.
		none.requestLayout();
		wallpaper.requestLayout();
	}

}
