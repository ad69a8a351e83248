/*
 * Builds dialog fragments from a shared argument bundle and shows them through one fragment
 * manager, while tracking a single current dialog. Each build method fills a bundle through
 * buildCommonArgsBundle, adds keys for its dialog type, and passes the bundle to a fragment
 * factory. Each show method wraps a build call in show, which first dismisses the current dialog
 * and any added fragment under the same tag, then adds the new one. The current-dialog field is
 * the shared state: show sets it, dismissDialog clears it, and isShowingDialog and isCurrentDialog
 * read it. showFatal only builds its fragment and does not go through show.
 */
package com.garsavex.activities.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.garsavex.R;
import com.garsavex.helpers.TwLog;

public class DialogManager implements IDialogManager {

	/**
	 * The context is kept for resource string lookups in the media-info, fatal, and
	 * single-argument info, error and HTML methods.
	 */
	public static IDialogManager newInstance(final FragmentManager fragmentManager, final Context context) {
		return new DialogManager(fragmentManager, context);
	}

	/**
	 * Holds the fragment last passed to a successful show. It is volatile so that a read on
	 * another thread sees the latest assignment.
	 */
	private volatile DialogFragment mCurrentDialogFragment;

	private final FragmentManager mFragmentManager;
	private       Context         mContext;

	private DialogManager(final FragmentManager fragmentManager, final Context context) {
		mFragmentManager = fragmentManager;
		mContext = context;
	}

	@Override
	public AlertDialogFragment buildQuestion(final String title,
											 final String msg,
											 final String positiveButtonText,
											 final String negativeButtonText) {
		// Delegates with a null neutral text, so the bundle holds null under "neutral_button".
		return buildQuestion(title, msg, positiveButtonText, negativeButtonText, null);
	}

	@Override
	public AlertDialogFragment buildQuestion(final String title,
											 final String msg,
											 final String positiveButtonText,
											 final String negativeButtonText,
											 final String neutralButtonText) {
		// The color is null, so the bundle gets no "positive_color" key.
		final Bundle args = buildCommonArgsBundle(title, msg, positiveButtonText, negativeButtonText, neutralButtonText, null);
		return AlertDialogFragment.newInstance(args);
	}

	@Override
	public AlertDialogFragment buildInfo(final String title, final String msg) {
		final Bundle args = buildCommonArgsBundle(title, msg, null, null, null, null);
		// A Bundle keeps one value per key, so the null string that buildCommonArgsBundle stored
		// under "positive_button" is replaced here by the int resource id of the platform OK text.
		args.putInt("positive_button", android.R.string.ok);
		args.putInt("icon_resid", android.R.drawable.ic_dialog_info);
		return AlertDialogFragment.newInstance(args);
	}

	@Override
	public AlertDialogFragment buildHtmlInfo(String title, String msg) {
		final Bundle args = buildCommonArgsBundle(title, msg, null, null, null, null);
		args.putInt("positive_button", android.R.string.ok);
		args.putInt("icon_resid", android.R.drawable.ic_dialog_info);
		// Uses the same arguments as buildInfo but a different fragment type, which the language
		// lets this method return as an AlertDialogFragment.
		return HtmlTextDialogFragment.newInstance(args);
	}

	@Override
	public AlertDialogFragment buildError(final String title, final String msg) {
		final Bundle args = buildCommonArgsBundle(title, msg, null, null, null, null);
		args.putInt("positive_button", android.R.string.ok);
		// Differs from buildInfo only in using the alert icon instead of the info icon.
		args.putInt("icon_resid", android.R.drawable.ic_dialog_alert);
		return AlertDialogFragment.newInstance(args);
	}

	@Override
	public CustomViewDialogFragment buildPromptUser(final String title,
													final String msg,
													final View dialogLayout,
													final String positiveButtonText,
													final String negativeButtonText,
													final String neutralButtonText) {
		return buildPromptUser(title, msg, dialogLayout, positiveButtonText, negativeButtonText, neutralButtonText, null);
	}

	@Override
	public CustomViewDialogFragment buildPromptUser(final String title,
													final String msg,
													final View dialogLayout,
													final String positiveButtonText,
													final String negativeButtonText,
													final String neutralButtonText,
													final Integer positiveButtonColor) {
		final Bundle args = buildCommonArgsBundle(title, msg, positiveButtonText, negativeButtonText, neutralButtonText, positiveButtonColor);
		return CustomViewDialogFragment.newInstance(args, dialogLayout);
	}

	@Override
	public AlertDialogFragment buildMediaInfo(final String mediaSource, final String mediaAuthor) {
		// Builds two lines joined by a newline, each a prefix, a space and a value; for example,
		// source "X" and author "Y" give the source prefix then " X", a line break, and the author
		// prefix then " Y". A null argument appears as the text "null" through string
		// concatenation.
		final String sMessage = mContext.getString(R.string.picture_info_dialog_media_source_prefix) + " " + mediaSource + "\n"
				+ mContext.getString(R.string.picture_info_dialog_media_author_prefix) + " " + mediaAuthor;
		// Unlike info and error, no "icon_resid" key is set.
		final Bundle args = buildCommonArgsBundle(mContext.getString(R.string.picture_info_dialog_title), sMessage, null, null, null, null);
		args.putInt("positive_button", android.R.string.ok);
		return AlertDialogFragment.newInstance(args);
	}

	@Override
	public ProgressDialogFragment buildProgress(final String title, final String message, final int maxProgress, final String negativeButtonTilte) {
		// Defaults to a dialog that cannot be cancelled.
		return buildProgress(title, message, maxProgress, negativeButtonTilte, false);
	}

	@Override
	public ProgressDialogFragment buildProgress(final String title, final String message, final int maxProgress, final String negativeButtonTilte, final boolean isCancelable) {
		// Only the negative button text is stored; the positive and neutral entries are null.
		final Bundle args = buildCommonArgsBundle(title, message, null, negativeButtonTilte, null, null);
		// Stored unchanged, so a caller can pass the interface constant PROGRESS_INDETERMINATE
		// (-1).
		args.putInt("max_progress", maxProgress);
		args.putBoolean("is_cancelable", isCancelable);
		return ProgressDialogFragment.newInstance(args);
	}

	@Override
	public AlertDialogFragment showQuestion(final String title,
											final String msg,
											final String positiveButtonText,
											final String negativeButtonText) {
		return show(buildQuestion(title, msg, positiveButtonText, negativeButtonText));
	}

	@Override
	public AlertDialogFragment showQuestion(final String title,
											final String msg,
											final String positiveButtonText,
											final String negativeButtonText,
											final String neutralButtonText) {
		return show(buildQuestion(title, msg, positiveButtonText, negativeButtonText, neutralButtonText));
	}

	@Override
	public AlertDialogFragment showInfo(final String title, final String msg) {
		return show(buildInfo(title, msg));
	}

	@Override
	public AlertDialogFragment showError(final String title, final String msg) {
		return show(buildError(title, msg));
	}

	@Override
	public FatalErrorDialogFragment showFatal(final String msg) {
		// The title comes from the common_error resource. The returned fragment is not passed to
		// show, so the caller has to show it.
		final Bundle args = buildCommonArgsBundle(mContext.getString(R.string.common_error), msg, null, null, null, null);
		args.putInt("positive_button", android.R.string.ok);
		args.putInt("icon_resid", android.R.drawable.ic_dialog_alert);
		return FatalErrorDialogFragment.Companion.newInstance(args);
	}

	@Override
	public CustomViewDialogFragment showPromptUser(final String title,
												   final String msg,
												   final View dialogLayout,
												   final String positiveButtonText,
												   final String negativeButtonText,
												   final String neutralButtonText) {
		return showPromptUser(title, msg, dialogLayout, positiveButtonText, negativeButtonText, neutralButtonText, null);
	}

	@Override
	public CustomViewDialogFragment showPromptUser(final String title,
												   final String msg,
												   final View dialogLayout,
												   final String positiveButtonText,
												   final String negativeButtonText,
												   final String neutralButtonText,
												   final Integer positiveButtonColor) {
		return show(buildPromptUser(title, msg, dialogLayout, positiveButtonText, negativeButtonText, neutralButtonText, positiveButtonColor));
	}

	@Override
	public AlertDialogFragment showMediaInfo(final String mediaSource, final String mediaAuthor) {
		return show(buildMediaInfo(mediaSource, mediaAuthor));
	}

	@Override
	public ProgressDialogFragment showProgress(final String title, final String message, final int maxProgress, final String negativeButtonTilte) {
		return show(buildProgress(title, message, maxProgress, negativeButtonTilte));
	}

	@Override
	public ProgressDialogFragment showProgress(final String title, final String message, final int maxProgress, final String negativeButtonTilte, final boolean isCancelable) {
		return show(buildProgress(title, message, maxProgress, negativeButtonTilte, isCancelable));
	}

	@Override
	public synchronized boolean isShowingDialog() {
		return mCurrentDialogFragment != null;
	}

	@Override
	public boolean isCurrentDialog(AbstractDialogFragment dialog) {
		// Null is rejected here because comparing null against an empty field would report true
		// when no dialog is showing.
		if (dialog == null) {
			throw new IllegalArgumentException("Dialog must not be null!");
		}
		// Compares references, not equals.
		return mCurrentDialogFragment == dialog;
	}

	@Override
	public void dismissDialog() {
		if (mCurrentDialogFragment != null) {
			try {
				// An IllegalStateException from the dismissal is logged and swallowed, so the
				// field is still cleared below.
				mCurrentDialogFragment.dismissAllowingStateLoss();
			} catch (final IllegalStateException e) {
				TwLog.w(getClass(), "Could not dismiss dialog!", e);
			}
		}
		// Cleared in every case, including when no dialog was set or the dismissal threw.
		mCurrentDialogFragment = null;
	}

	@Override
	public <T extends DialogFragment> T show(final T fragment, final String tag) {
		// When the manager is destroyed, nothing is added and the field keeps its old value, but
		// the fragment is still returned to the caller without being shown.
		if (!mFragmentManager.isDestroyed()) {
			final FragmentTransaction ft = mFragmentManager.beginTransaction();

			if (mCurrentDialogFragment != null) {
				// Only a fragment that is still added gets dismissed; a detached one is only
				// logged.
				if (mCurrentDialogFragment.isAdded()) // dismiss any dialog in sight
				{
					mCurrentDialogFragment.dismissAllowingStateLoss();
				} else {
					TwLog.w(getClass(), "Fragment already detached!");
				}
			}

			// The cast throws ClassCastException if a fragment of another kind is registered under
			// this tag.
			DialogFragment existing = (DialogFragment) mFragmentManager.findFragmentByTag(tag);
			if (existing != null && existing.isAdded()) {
				existing.dismissAllowingStateLoss();
			}

			ft.add(fragment, tag);
			// The allowing-state-loss commit does not throw after the activity has saved its
			// state; in that case the addition can be lost when the state is restored.
			ft.commitAllowingStateLoss();
			// Recorded right after the commit. The commit runs asynchronously, so the fragment may
			// not report isAdded yet.
			mCurrentDialogFragment = fragment;
		} else {
			TwLog.w(getClass(), "Activity already destroyed!");
		}
		return fragment;
	}

	@Override
	public <T extends DialogFragment> T show(final T fragment) {
		// Every dialog shown without its own tag shares TAG_NO_CALLBACK, so the tag lookup in show
		// also finds an earlier untagged dialog.
		return show(fragment, TAG_NO_CALLBACK);
	}

	@Override
	public AlertDialogFragment showInfo(final String msg) {
		// Uses the common_info resource as the default title, as showHtmlInfo does below.
		return showInfo(mContext.getString(R.string.common_info), msg);
	}

	public AlertDialogFragment showHtmlInfo(String message) {
		return showHtmlInfo(mContext.getString(R.string.common_info), message);
	}

	public AlertDialogFragment showHtmlInfo(String title, String message) {
		return show(buildHtmlInfo(title, message));
	}

	@Override
	public AlertDialogFragment showError(final String msg) {
		return showError(mContext.getString(R.string.common_error), msg);
	}

	/**
	 * All three button texts are stored even when null. "positive_color" is put only when given,
	 * so a missing key means no custom color.
	 */
	private Bundle buildCommonArgsBundle(final String title,
										 final String msg,
										 final String positiveButtonText,
										 final String negativeButtonText,
										 final String neutralButtonText,
										 final Integer positiveButtonColor) {
		final Bundle bundle = new Bundle();
		bundle.putString("message", msg);
		bundle.putString("title", title);
		bundle.putString("negative_button", negativeButtonText);
		bundle.putString("positive_button", positiveButtonText);
		bundle.putString("neutral_button", neutralButtonText);
		if (positiveButtonColor != null) {
			bundle.putInt("positive_color", positiveButtonColor);
		}
		return bundle;
	}

}
