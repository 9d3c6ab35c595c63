package com.torneto.ufoinphoto;

/**
 * The elements that can be placed on a photo, and the five levels of each adjustment. Index 2 of
 * each level array is the default, which leaves the element unchanged.
 */
public class ElementImages {

	public static final int[] images = {
			R.drawable.ufo_saucer, R.drawable.ufo_alien, R.drawable.ufo_beam };

	/** Same order as images. */
	public static final int[] thumbnails = {
			R.drawable.ufo_saucer_thb, R.drawable.ufo_alien_thb, R.drawable.ufo_beam_thb };

	/** ImageUtils.resolveId maps ids[i] to drawables[i]. */
	public static final int[] ids = thumbnails;
	public static final int[] drawables = images;

	public static final int[] HUE_LEVELS = { -120, -60, 0, 60, 120 };
	public static final int[] SATURATION_LEVELS = { -60, -30, 0, 30, 60 };
	public static final int[] BRIGHTNESS_LEVELS = { -60, -30, 0, 30, 60 };
	public static final int[] CONTRAST_LEVELS = { -60, -30, 0, 30, 60 };
	public static final int[] TRANSPARENCY_LEVELS = { 55, 105, 155, 205, 255 };
}
