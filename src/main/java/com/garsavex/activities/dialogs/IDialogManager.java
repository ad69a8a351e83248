package com.garsavex.activities.dialogs;

import android.support.v4.app.DialogFragment;
import android.view.View;

/**
 * The build methods return an unshown fragment. Most show methods build one and pass it to
 * show(fragment), which makes it the tracked dialog.
 */
public interface IDialogManager {
	/**
	 * Marker value that callers can pass as maxProgress.
	 */
	int PROGRESS_INDETERMINATE = -1;
	/**
	 * Dialogs shown without an explicit tag all share this tag, so showing one dismisses any
	 * earlier one still added under it.
	 */
	String TAG_NO_CALLBACK     = "no_callback_fragment_tag";

	/** Build a new {@link DialogFragment}.
	 *  @param title                 The dialog title
	 *  @param msg                   The message to be displayed
	 *  @param positiveButtonText    The positive button text
	 *  @param negativeButtonText    The negative button text
	 *  @return DialogFragment  A new {@link DialogFragment}, which can be displayed via {@link #show(DialogFragment)}
	 */
	AlertDialogFragment buildQuestion(String title,
									  String msg,
									  String positiveButtonText,
									  String negativeButtonText);

	AlertDialogFragment buildQuestion(String title,
									  String msg,
									  String positiveButtonText,
									  String negativeButtonText,
									  String neutralButtonText);

	AlertDialogFragment buildInfo(String title, String msg);

	AlertDialogFragment buildHtmlInfo(String title, String msg);

	AlertDialogFragment buildError(String title, String msg);

	CustomViewDialogFragment buildPromptUser(String title,
											 String msg,
											 View dialogLayout,
											 String positiveButtonText,
											 String negativeButtonText,
											 String neutralButtonText);

	CustomViewDialogFragment buildPromptUser(String title,
											 String msg,
											 View dialogLayout,
											 String positiveButtonText,
											 String negativeButtonText,
											 String neutralButtonText,
											 Integer positiveButtonColor);

	AlertDialogFragment buildMediaInfo(String mediaSource, String mediaAuthor);

	/**
	 * Only a negative button is configured; this overload creates a dialog that is not cancelable.
	 */
	ProgressDialogFragment buildProgress(String title, String message, int maxProgress, String negativeButtonTilte);

	ProgressDialogFragment buildProgress(String title, String message, int maxProgress, String negativeButtonTilte, boolean isCancelable);

	/** Builds and shows a new {@link DialogFragment}.
	 *  @param title                 The dialog title
	 *  @param msg                   The message to be displayed
	 *  @param positiveButtonText    The positive button text
	 *  @param negativeButtonText    The negative button text
	 *  @return DialogFragment  The new {@link DialogFragment}, which is already shown
	 */
	AlertDialogFragment showQuestion(String title,
									 String msg,
									 String positiveButtonText,
									 String negativeButtonText);

	AlertDialogFragment showQuestion(String title,
									 String msg,
									 String positiveButtonText,
									 String negativeButtonText,
									 String neutralButtonText);

	AlertDialogFragment showInfo(String title, String msg);

	AlertDialogFragment showInfo(String msg);

	AlertDialogFragment showError(String title, String msg);

	AlertDialogFragment showError(String msg);

	/**
	 * Builds a fatal error dialog with an OK button.
	 * @param msg The message to be displayed
	 * @return The new fatal error dialog
	 */
	FatalErrorDialogFragment showFatal(String msg);

	CustomViewDialogFragment showPromptUser(final String title,
											final String msg,
											final View dialogLayout,
											final String positiveButtonText,
											final String negativeButtonText,
											final String neutralButtonText);

	CustomViewDialogFragment showPromptUser(final String title,
											final String msg,
											final View dialogLayout,
											final String positiveButtonText,
											final String negativeButtonText,
											final String neutralButtonText,
											final Integer positiveButtonColor);

	AlertDialogFragment showMediaInfo(String mediaSource, String mediaAuthor);

	ProgressDialogFragment showProgress(String title, String message, int maxProgress, String negativeButtonTilte);

	ProgressDialogFragment showProgress(String title, String message, int maxProgress, String negativeButtonTilte, boolean isCancelable);

	/**
	 * True between a show() and the next dismissDialog(), even if the dialog was closed some other
	 * way.
	 */
	boolean isShowingDialog();

	/**
	 * Compares by identity against the tracked dialog. A null argument throws
	 * IllegalArgumentException.
	 */
	boolean isCurrentDialog(AbstractDialogFragment dialog);

	/**
	 * Dismisses the tracked dialog if any and always clears the tracking. A failed dismiss is
	 * logged, not thrown.
	 */
	void dismissDialog();

	/** Shows the dialog.
	 *  The currently shown dialog and any dialog already added under the same tag are dismissed first. */
	<T extends DialogFragment> T show(T fragment, String tag);

	/** Shows the dialog under {@link #TAG_NO_CALLBACK}. */
	<T extends DialogFragment> T show(T fragment);
}
