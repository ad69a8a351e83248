package com.garsavex.helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavex.R;
import com.garsavex.activities.LocationChapterActivity;
import com.garsavex.activities.LocationMediaGalleryActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.ServerSideChapterGalleryActivity;
import com.garsavex.helpers.filtering.Predicate;
import com.garsavex.models.Chapter;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.network.NetworkManagerInterface;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ViewHelper {
	private static final int NAVIGATION_BAR_DEFAULT_HEIGHT_DP = 48;
	private static final int STATUS_BAR_DEFAULT_HEIGHT_DP = 25;
	private static final int NETWORK_STATUS_OVERLAY_DISMISS_DELAY = 2800;

	public final static int VIEW_BACKGROUND_REMOVAL_DELAY_DEFAULT = 1000;
	public final static float TRANSIENT_VIEW_ALPHA = .85f;

	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private ViewHelper() {
	}

	public static ProgressDialog createCancelableProgress(String waitText, DialogInterface.OnClickListener buttonListener, Context context) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(context.getString(R.string.dialog_wait_title));
		progressDialog.setMessage(waitText);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.CANCEL), buttonListener);
		// The dialog is only built. The caller must call show().
		return progressDialog;
	}

	public static void showSSCGallery(Activity context, ServerSideChapter parentChapter) {
		Intent intent = new Intent();
		intent.setClass(context, ServerSideChapterGalleryActivity.class);
		intent.putExtra("SSC_Gallery__ParentChapter", parentChapter);
		context.startActivity(intent);
	}

	public static void showLocationMediaGallery(Activity context, ServerSideChapter location) {
		Intent intent = new Intent();
		intent.setClass(context, LocationMediaGalleryActivity.class);
		intent.putExtra("LocationMediaGallery__Location", location);
		// The same object goes under both the location key and the parent-chapter key.
		intent.putExtra("LocationMediaGallery__ParentChapter", location);
		context.startActivity(intent);
	}

	public static void showLocationChapter(Activity context, Chapter chapter, boolean base64) {
		Intent intent = new Intent();
		intent.putExtra("LocationChapterActivity_Chapter", chapter);
		intent.putExtra("LocationChapterActivity_B64_Deflate", base64);
		// Only the package and class matter for the component, so the application context is
		// enough here.
		intent.setClass(context.getApplicationContext(), LocationChapterActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Method to open MainActivity, clearing the activities on top of it.
	 *
	 * @param selectedTabIndex currently unused
	 */
	public static void showMainActivity(Activity context, String selectedTabIndex) {
		Intent intent = new Intent();
		intent.setClass(context, MainActivity.class);
		// CLEAR_TOP finishes every activity above an existing MainActivity in the task.
		intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		context.startActivity(intent);
	}

	public static void setVisibility(View view, boolean visibility) {
		if (visibility) {
			view.setVisibility(View.VISIBLE);
		} else {
			// GONE rather than INVISIBLE, so a hidden view also gives up its layout space.
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns a string representation of a "pretty formatted" value of the specified number.
	 * The method cuts off trailing digits, thus allowing easier communication.
	 * For example, 99 would result in '90', 11 in '10', 2123 in '2100', and 2056 in "2000"
	 * @param exactNumber
	 * @return The permitted, communicated number as a string representation.
	 */
	public static String getCommunicatedLocationNumberFormat(int exactNumber) {
		return String.valueOf(getCommunicatedLocationNumber(exactNumber));
	}

	/**
	 * Get a "pretty formatted" value of the specified number.
	 * The method cuts off trailing digits, thus allowing easier communication.
	 * For example, 99 would result in 90, 11 in 10, 2123 in 2100, and 2056 in 2000
	 * @param exactNumber
	 * @return The permitted, communicated number.
	 */
	public static int getCommunicatedLocationNumber(int exactNumber) {
		int communicatedNumber = exactNumber;

		// Values from 10 to 99 are cut down to tens and values from 100 up to hundreds. Values 0
		// to 9 and negatives come back unchanged. Example: 150 gives 100 and 57 gives 50.
		if (exactNumber > 0 && exactNumber / 10 >= 1) {
			if (exactNumber / 10 >= 10) {
				communicatedNumber = ((int) (exactNumber / 100f)) * 100;
			} else {
				communicatedNumber = ((int) (exactNumber / 10f)) * 10;
			}
		}
		return communicatedNumber;
	}



	/**
	 * Draws the given view into a new bitmap of its measured size.
	 */
	@SuppressWarnings("UnusedDeclaration")
	public static Bitmap loadBitmapFromView(View view) {
		// The view must already be measured, because Bitmap.createBitmap rejects a width or height
		// of 0.
		Bitmap bitmap = Bitmap.createBitmap(
				Math.round(view.getMeasuredWidth()), Math.round(view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);

		return bitmap;
	}

	/**
	 * Returns a copy of the {@code String} with the first character in upper case. If the specified {@code String} is
	 * empty, then an empty {@code String} is returned.
	 * @param original the original {@code String}
	 * @return the uppercased first character of the copy of the given {@code String}
	 */
	public static String uppercaseFirstCharacter(String original) {
		// Only the first char is uppercased and the rest is kept as is. Example: "paris" gives
		// "Paris".
		return StringUtils.isEmptyString(original) ? "" : Character.toUpperCase(original.charAt(0))
				+ original.subSequence(1, original.length()).toString();
	}

	/**
	 * Displays an overlay which shortly shows the specified Status for network connectivity.
	 * See parameters.
	 * @param windowManager The Service Manager which provides the currently active Windowmanager
	 * @param newNetworkStatus The new network status to show in the overlay
	 * @param networkStateOverlayView
	 * @param windowTokenSource A view belonging to the currently active window which is used to determine the location of
	 *                          the overlay to show, i.e. centered in it
	 */
	public static PopupWindow showNetworkStateOverlay(PopupWindow currentNetworkStatePopupWindow, WindowManager windowManager, final NetworkManagerInterface.Status newNetworkStatus, final View networkStateOverlayView, final View windowTokenSource) {
		final PopupWindow networkStatePopupWindow;

		if (currentNetworkStatePopupWindow == null) {
			// A new popup is focusable and wraps its content. A popup passed in is reused, and its
			// own content view is the one updated.
			networkStatePopupWindow = new PopupWindow(networkStateOverlayView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		} else {
			networkStatePopupWindow = currentNetworkStatePopupWindow;
		}

		TextView statusTextView = (TextView) networkStatePopupWindow.getContentView().findViewById(R.id.NetworkStateOverlay__StatusText);
		final ImageView statusImageView = (ImageView) networkStatePopupWindow.getContentView().findViewById(R.id.NetworkStateOverlay__StatusImage);

		if (newNetworkStatus == NetworkManagerInterface.Status.CONNECTED) {
			statusTextView.setText(R.string.network_state_overlay_online);
			statusImageView.setImageResource(R.drawable.network_overlay_icon_online);
		}
		else {
			statusTextView.setText(R.string.network_state_overlay_offline);
			statusImageView.setImageResource(R.drawable.network_overlay_icon_offline);
		}

		networkStatePopupWindow.setAnimationStyle(R.style.network_state_overlay_animation);

		// If the overlay view is already attached to the target window, it is removed first so it
		// can be shown again.
		if (networkStateOverlayView.getWindowToken() != null && networkStateOverlayView.getWindowToken().equals(windowTokenSource.getWindowToken())) {
			// Remove the informational overlay from the window manager (if possible)
			windowManager.removeView(networkStateOverlayView);
		}

		networkStatePopupWindow.showAtLocation(windowTokenSource, Gravity.CENTER, 0, 0);

		Runnable hideNetworkOverlay = new Runnable() {
			@Override
			public void run() {
				networkStatePopupWindow.dismiss();
			}
		};
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one, normally the main thread. Each call posts its own dismissal after 2800 ms.
		new Handler().postDelayed(hideNetworkOverlay, NETWORK_STATUS_OVERLAY_DISMISS_DELAY);
		return networkStatePopupWindow;
	}

	/**
	 * Uses a toast to show a long {@link String} on screen, for a specified time.
	 * This is achieved by starting a timer which in turn triggers the toast frequently.
	 *
	 * @param context the context to use
	 * @param message the message to show in an {@code Toast}
	 * @param millisecondsToShow the exact number of milliseconds for which the Toast should be shown
	 */
	public static void showLongToast(Context context, String message, int millisecondsToShow) {
		final Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);

		if (millisecondsToShow > 3500) {
			toast.show();
			// Above 3500 ms, the longest single toast, the toast is re-shown every 500 ms. The
			// timer stops 2000 ms early because the last show() lasts about that long. Example:
			// 6000 ms runs a 4000 ms timer.
			new CountDownTimer(millisecondsToShow - 2000, 500) {
				public void onTick(long tickTime) {
					toast.show();
				}
				public void onFinish() {
					toast.show();
				}
			}.start();
		} else if (millisecondsToShow > 2000) {
			// Between 2000 and 3500 ms a single long toast is enough. At 2000 ms or less a short
			// one is used.
			toast.setDuration(Toast.LENGTH_LONG);
			toast.show();
		} else {
			toast.show();
		}
	}

	/**
	 * Returns an {@link android.view.View.OnTouchListener} which does not forward a touch event, except if passed, to
	 * the specified {@code OnTouchListener}.
	 * <br/>
	 * This is achieved by returning {@code true}.<br/>
	 *
	 * @param overriddenListener
	 *            the {@code OnTouchListener} to use or {@code null} if no forwarding is wanted.
	 * @return the {@code OnTouchListener}
	 */
	public static View.OnTouchListener newBlockingTouchListener(final View.OnTouchListener overriddenListener) {
		return new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				if (overriddenListener != null) {
					overriddenListener.onTouch(v, event);
				}
				// The event counts as consumed whatever the forwarded listener returns.
				return true;
			}
		};
	}

	public static View.OnTouchListener newBlockingTouchListener(final View.OnClickListener overriddenListener) {
		return new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();

				// Every event marks the view pressed. Only UP or CANCEL clears it, and onClick
				// runs on UP before the pressed state is cleared.
				v.setPressed(true);

				if (overriddenListener != null && action == MotionEvent.ACTION_UP) {
					overriddenListener.onClick(v);
				}
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					v.setPressed(false);
				}

				// Returning true consumes every event, so views behind this one and parents never
				// get a click.
				return true;
			}
		};
	}

	public static View.OnTouchListener newBlockingTouchListener() {
		return newBlockingTouchListener((View.OnTouchListener) null);
	}

	/**
	 * Replaces the background resource of the provided {@link View} with an empty drawable after a certain delay,
	 * provided the view still exists and is attached to a parent.
	 *
	 * @param view the {@link View} to use
	 * @param delayMilliseconds the exact amount of milliseconds to be waited
	 */
	public static void removeViewBackgroundWithDelay(final View view, int delayMilliseconds) {
		Runnable removeWrapperIconBackground = new Runnable() {
			@Override
			public void run() {
				if (view != null && view.getParent() != null ) {
					view.setBackgroundResource(R.drawable.empty);
				}
			}
		};
		// Uses the calling thread's Looper. The parent check at run time skips views that were
		// detached in the meantime.
		new Handler().postDelayed(removeWrapperIconBackground, delayMilliseconds);
	}

	public static boolean hasPhysicalNavigationKeys() {
		// Counts as physical only when both BACK and HOME keys exist.
		return KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)
				&& KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
	}

	/**
	 * Determines the height of the navigation bar.
	 * The height is only > 0 if there are no physical navigation keys.
	 *
	 * @param resources
	 * @return the height of the navigation bar
	 */
	public static int getNavigationBarHeight(Resources resources) {
		// Do not take the height of the navigation bar into account, if a physical navigation bar exists
		int navigationBarHeight = hasPhysicalNavigationKeys() ? 0 : 1;

		// Only do anything if no physical navigation buttons exist
		if (navigationBarHeight > 0) {
			int orientation = resources.getConfiguration().orientation;
			boolean inPortrait = (orientation == Configuration.ORIENTATION_PORTRAIT);
			int idResource = resources.getIdentifier(
					inPortrait ? "navigation_bar_height" : "navigation_bar_height_landscape",
					"dimen", "android");

			// getIdentifier returns 0 when the system dimen is missing. In that case 48 dp is
			// used, e.g. 96 px at density 2.0, truncated to int.
			if ( idResource > 0) {
				// Use the retrieved height (only)
				navigationBarHeight = resources.getDimensionPixelSize(idResource);
			} else {
				// Use a fixed default height
				navigationBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						NAVIGATION_BAR_DEFAULT_HEIGHT_DP, resources.getDisplayMetrics());
			}
		} else {
			// Explicitly indicate that no (virtual) navigation bar is shown
			navigationBarHeight = 0;
		}

		return navigationBarHeight;
	}

	/**
	 * Determines the height of the status bar by reading the associated resource -
	 * or returns a default value if that is not possible.
	 * @return  the height of the the status bar in pixels
	 */
	public static int getStatusBarHeight(Resources resources) {
		int statusBarHeight = 0;
		final int RESOURCE_ATTRIBUTE = resources.getIdentifier("status_bar_height", "dimen", "android");

		// Falls back to 25 dp, e.g. 75 px at density 3.0.
		if (RESOURCE_ATTRIBUTE > 0) {
			statusBarHeight = resources.getDimensionPixelSize(RESOURCE_ATTRIBUTE);
		} else {
			// Fall-back for undetermined resource
			statusBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					STATUS_BAR_DEFAULT_HEIGHT_DP, resources.getDisplayMetrics());
		}

		return statusBarHeight;
	}

	/**
	 * Determines the height of the "Content" area, i.e. the app's main environment, which is the
	 * screenheight minus the statusbar's height.
	 */
	public static int getContentAreaHeight(Resources resources) {
		// Only the status bar is subtracted here, not the navigation bar.
		int appAreaHeightPx = resources.getDisplayMetrics().heightPixels - getStatusBarHeight(resources);
		return appAreaHeightPx;
	}

	/**
	 * Recursively changes the background of the provided View
	 *
	 * @param view the view to manipulate
	 * @param color the new color to apply
	 */
	public static void setSelectorBackgroundColor(View view, int color) {
		if (view != null) {
			// mutate() keeps the color change from spreading to other views that share this
			// drawable's state. The view must have a background.
			Drawable drawable = view.getBackground().mutate();
			setSelectorBackgroundColor(drawable, color);
		}
	}

	/**
	 * Recursively changes the color of the provided Drawable
	 *
	 * @param inputDrawable the drawable to manipulate
	 * @param color the new color to apply
	 */
	@NotNull
	public static Drawable setSelectorBackgroundColor(Drawable inputDrawable, int color) {
		if (inputDrawable != null) {
			if (inputDrawable instanceof GradientDrawable) {
				GradientDrawable drawable = (GradientDrawable) inputDrawable;
				drawable.setColor(color);
			} else if (inputDrawable instanceof LayerDrawable) {
				LayerDrawable drawable = (LayerDrawable) inputDrawable;

				for (int i = 0, numLayers = drawable.getNumberOfLayers(); i < numLayers; i++) {
					int id = drawable.getId(i);

					// Only layers with this id are recolored. Bitmap layers get a MULTIPLY filter
					// and other layers are recursed into.
					if (id == R.id.TintAwareItem_Shape) {
						// Only layers marked as tint aware are colored
						Drawable layer = drawable.getDrawable(i);

						if (layer instanceof BitmapDrawable) {
							layer.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
						} else {
							setSelectorBackgroundColor(layer, color);
						}
					}
				}
			} else if (inputDrawable instanceof StateListDrawable) {
				StateListDrawable drawable = (StateListDrawable) inputDrawable;
				DrawableContainer.DrawableContainerState stateListState = (DrawableContainer.DrawableContainerState) drawable.getConstantState();

				// The children array may contain null entries, which the null check at the top of
				// the recursion skips. Drawable types not handled here are returned unchanged.
				for (Drawable child : stateListState.getChildren()) {
					setSelectorBackgroundColor(child, color);
				}
			}
		}

		return inputDrawable;
	}

	public static void positionImageForParallaxAfterLayout(final ImageView imageView, final int parallaxHeight) {
		if (imageView != null) {
			if (imageView.getHeight() != 0) {
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
				// The bottom margin is the height minus the parallax height. Example: a 600 px
				// image with parallaxHeight 400 gets a 200 px bottom margin. The layout params
				// must be MarginLayoutParams or the cast throws.
				lp.setMargins(0, 0, 0, imageView.getHeight() - parallaxHeight);
				imageView.setLayoutParams(lp);
			} else {
				imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					int initialHeight = 0;
					@Override
					public void onGlobalLayout() {
						int newHeight = imageView.getHeight();
						// Waits until two layout passes in a row report the same non-zero height,
						// so a height that is still changing is never used.
						if (newHeight == 0 || newHeight != initialHeight) {
							initialHeight = newHeight;
						} else {
							imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

							ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
							lp.setMargins(0, 0, 0, initialHeight - parallaxHeight);
							imageView.setLayoutParams(lp);
						}
					}
				});
			}
		}
	}

	/**
	 * See {@link ViewHelper#getBlurredImage(android.graphics.Bitmap, int)}
	 */
	public static Bitmap getBlurredImage(Bitmap inputBitmap) {
		Bitmap blurredImage = getBlurredImage(inputBitmap, 4);
		return blurredImage;
	}

	/**
	 * Get a blurred Bitmap of the inputBitmap AND downscales that before (by a factor of at least 8, until both
	 * sides are at most 300 px).
	 *
	 * @param inputBitmap
	 * @return a new, blurred and downscaled Bitmap
	 */
	public static Bitmap getBlurredImage(Bitmap inputBitmap, int radius) {
		long start = System.currentTimeMillis();
		int downScalingFactor = 8;
		final int MAX_SIZE = 300;

		// The factor starts at 8 and grows in steps of 2 until both sides, divided by it, are at
		// most 300 px. Example: 4000x3000 needs 14 (4000/14 = 285), giving a 285x214 bitmap.
		while((inputBitmap.getWidth() / downScalingFactor > MAX_SIZE) || (inputBitmap.getHeight() / downScalingFactor > MAX_SIZE)) {
			downScalingFactor += 2;
		}

		Bitmap smallBitmap = Bitmap.createScaledBitmap(inputBitmap, inputBitmap.getWidth() / downScalingFactor, inputBitmap.getHeight() / downScalingFactor, true);
		Bitmap blurredImage = FastBlur.apply(smallBitmap, radius);
		// The intermediate scaled bitmap is recycled here, so only the blurred result may be used
		// after this point.
		smallBitmap.recycle();

		TwLog.i(ViewHelper.class, "Blurred " + inputBitmap.getWidth() + "x" + inputBitmap.getHeight() + " bitmap in " + (System.currentTimeMillis() - start) + " ms.");
		return blurredImage;
	}

	/**
	 * Populates a list with bullet points as well as corresponding items and adds it to the passed {@link android.view.ViewGroup}
	 */
	public static void populateBulletList(ViewGroup rootView, Activity activity, boolean ordered, String... bulletPoints) {
		int bulletPointNumber = 0;
		for (String bulletPoint : bulletPoints) {
			// The item is inflated against rootView without attaching, so it gets rootView's
			// layout params, then it is added explicitly. Numbering starts at 1, and unordered
			// items keep the bullet from the layout.
			ViewGroup listItem = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.bullet_list_item, rootView, false);
			((TextView) listItem.findViewById(R.id.BulletListItem_Text)).setText(bulletPoint);
			if (ordered) {
				((TextView) listItem.findViewById(R.id.BulletListItem_Bullet)).setText((bulletPointNumber + 1) + ".");
			}
			rootView.addView(listItem);
			bulletPointNumber++;
		}
	}

	/**
	 * Finds a Drawable resource id by name
	 *
	 * @return the ID of the drawable with the provided name or, if not found, the fallback
	 */
	public static int getDrawableIdByName(Resources resources, String drawableName, int idResourceFallbackIfNotFound) {
		// The lookup always uses this fixed package name, whatever package is running. An id of 0
		// means the name was not found.
		int idResource = resources.getIdentifier(drawableName, "drawable", "com.garsavex.miniapp_298511_free");

		if (idResource == 0) {
			idResource = idResourceFallbackIfNotFound;
		}

		return idResource;
	}

	/**
	 * @return the ID of the color with the provided name or, if not found, the fallback
	 */
	public static int getColorIdByName(Resources resources, String colorName, int idResourceFallbackIfNotFound) {
		// The lookup uses the same fixed package as the drawable lookup, and 0 again means the
		// name was not found.
		int idResource = resources.getIdentifier(colorName, "color", "com.garsavex.miniapp_298511_free");

		if (idResource == 0) {
			idResource = idResourceFallbackIfNotFound;
		}

		return idResource;
	}

	/**
	 * <p>
	 * Creates an {@link Animator} for either revealing this {@code View} <em>or</em> concealing it, with a circular
	 * reveal animation on API 21 and newer, or a fade animation on older versions.
	 * </p>
	 * <p>
	 * The {@code View} is made "gone" automatically once an "hiding transition" (= not a "revealing" one) finishes.
	 * </p>
	 * <p>
	 * <strong>WARNING</strong>: You should <em>not</em> set the final {@code View} state (particularly visibility) once
	 * you pushed this {@link Animator} to a transition list!
	 * </p>
	 * 
	 * @param view
	 *            the {@code View} to create this {@code Animator} for
	 * @param revealInsteadOfConceal
	 *            Let the transition start with an concealed (hidden, invisible) {@code View} and gradually reveal it
	 *            when using "{@code true}", or display it normally and let it slowly vanish using "{@code false}".
	 * @param targetX
	 *            x coordinate of the center of the circle
	 * @param targetY
	 *            y coordinate of the center of the circle
	 * @param startRadiusInPixels
	 *            the radius of the fully revealed circle, in pixels
	 * @param animationDurationInMilliseconds
	 *            the exact amount of milliseconds the Animation should take
	 * @return the {@code Animator}
	 */
	@TargetApi(21)
public static Animator createCircularRevealWithFadeFallback(final View view,
																boolean revealInsteadOfConceal,
																int targetX,
																int targetY,
																float startRadiusInPixels,
																int animationDurationInMilliseconds) {

		boolean isLPs = Build.VERSION.SDK_INT >= 21;
		Animator animator;

		if (revealInsteadOfConceal) {
			// The view is made visible before the animator exists, so a revealing animation has
			// something to draw.
			view.setVisibility(View.VISIBLE);

			if (isLPs) {
				animator = ViewAnimationUtils.createCircularReveal(view, targetX, targetY, 0, startRadiusInPixels);
			} else {
				animator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
			}

			// Reveals accelerate and conceals decelerate. On the fade path a conceal leaves alpha
			// at 0, and the next fade reveal starts from 0 again.
			animator.setInterpolator(new AccelerateInterpolator(2f));
		} else {
			if (isLPs) {
				animator = ViewAnimationUtils.createCircularReveal(view, targetX, targetY, startRadiusInPixels, 0);
			} else {
				animator = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
			}

			// A concealed view ends GONE, so callers must not set visibility after handing the
			// animator on.
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					view.setVisibility(View.GONE);
				}
			});

			animator.setInterpolator(new DecelerateInterpolator(2f));
		}

		animator.setDuration(animationDurationInMilliseconds);
		return animator;
	}

	/**
	 * Searches through the whole hierarchy for a single View which satisfies the specified predicate.
	 *
	 * @param predicate the predicate to apply to each View. 
	 * @param root the root element / a ViewGroup to search in.
	 * @return only the first View found that fulfills the predicate. 
	 */
	public static View findViewByPredicate(Predicate<View> predicate, ViewGroup root) {
		if (predicate == null || root == null) {
			return null;
		} else {
			View matchingView = null;

			for (int i = 0, count = root.getChildCount(); i < count; i++) {
				View view = root.getChildAt(i);

				// Depth-first, in child order. The root itself is never tested, and a matching
				// ViewGroup is returned without searching inside it.
				if (predicate.apply(view)) {
					matchingView = view;
					break;
				} else if (view instanceof ViewGroup) {
					view = findViewByPredicate(predicate, (ViewGroup) view);

					if (view != null) {
						matchingView = view;
						break;
					}
				}
			}

			return matchingView;
		}
	}

	/**
	 * Searches through the whole hierarchy for all Views which satisfies the specified predicate.
	 *
	 * @param predicate the predicate to apply to each View.
	 * @param root the root element / a ViewGroup to search in.
	 *
	 * @return the list of matching views. 
	 */
	public static List<View> findViewsByPredicate(Predicate<View> predicate, ViewGroup root, List<View> matchingViews) {
		if (predicate != null && root != null) {
			for (int i = 0, count = root.getChildCount(); i < count; i++) {
				View view = root.getChildAt(i);

				// Children of a matching ViewGroup are not searched. matchingViews must not be
				// null once anything matches, and the same list is returned with results appended.
				if (predicate.apply(view)) {
					matchingViews.add(view);
				} else if (view instanceof ViewGroup) {
					findViewsByPredicate(predicate, (ViewGroup) view, matchingViews);
				}
			}
		}

		return matchingViews;
	}

	/**
	 * This creates a touch delegate for the given view to increase its touch/click area accordingly.
	 *  
	 * @param view the view to expand
	 * @param expansionFactor the factor by which the touch area shall be expanded towards all directions
	 * 
	 */
	public static void increaseTouchArea(final View view, final float expansionFactor) {
		ViewParent parent = view.getParent();

		if (!(parent instanceof View)) {
			TwLog.w(ViewHelper.class, "Could not expand touch area for view whose parent is not also a View!");
		} else {
			final View parentAsView = (View) parent;

			// Posting to the parent defers the work until after the pending layout, so getHitRect
			// returns real bounds in parent coordinates.
			parentAsView.post(new Runnable() {
				public void run() {
					Rect hitArea = new Rect();
					view.getHitRect(hitArea);

					// Each side grows by half of factor times size, so the whole area grows by the
					// factor in each axis. Example: a 40x40 view with factor 1 gets a 20 px margin
					// per side, 80x80 in all. Fractions are truncated when added to the int
					// fields.
					float extraPaddingX = (hitArea.width() * expansionFactor) / 2f;
					float extraPaddingY = (hitArea.height() * expansionFactor) / 2f;

					hitArea.top -= extraPaddingY;
					hitArea.bottom += extraPaddingY;
					hitArea.left -= extraPaddingX;
					hitArea.right += extraPaddingX;

					// A parent holds only one TouchDelegate, so expanding a second child of the
					// same parent replaces the first one.
					parentAsView.setTouchDelegate(new TouchDelegate(hitArea, view));
				}
			});
		}
	}
}
