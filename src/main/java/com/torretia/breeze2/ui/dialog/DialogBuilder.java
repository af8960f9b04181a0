package com.torretia.breeze2.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.torretia.breeze2.service.Logger;

/**
 * An AlertDialog.Builder that logs, under its tag, which button the user pressed or that the
 * dialog was dismissed or cancelled without one. The caller's own listeners still run.
 */
public class DialogBuilder extends AlertDialog.Builder {
	/**
	 * Named in every log line this builder writes, to tell its dialogs apart.
	 */
	private final String tag;
	/** The class of the context the dialog belongs to, named in the log lines */
	private final Class<?> owner;

	/**
	 * The caller's dismiss listener. The listener set in the constructor logs first, then calls
	 * this one.
	 */
	private DialogInterface.OnDismissListener onDismissListener;
	/**
	 * Set when a button is pressed, so the dismissal that follows is not logged as well.
	 */
	private boolean pressedButton;

	public DialogBuilder(Context context, String tag) {
		super(context);
		this.tag = tag;
		this.owner = context.getClass();

		super.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Logger.get().logAction(owner, Logger.USER_ACTION.CANCELLED, "dialog", DialogBuilder.this.tag);
			}
		});
		// Set through super because setOnDismissListener below only stores the caller's listener.
		// This one stays in place, logs and then forwards.
		super.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// A button press also dismisses the dialog, and that close was already logged as
				// PRESSED.
				if (!pressedButton) {
					Logger.get().logAction(owner, Logger.USER_ACTION.DISMISSED, "dialog", DialogBuilder.this.tag);
				}
				if (onDismissListener != null) {
					onDismissListener.onDismiss(dialog);
				}
			}
		});
	}

	@Override
	public DialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
		super.setPositiveButton(text, logging("positive button", listener));
		return this;
	}

	@Override
	public DialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
		super.setPositiveButton(textId, logging("positive button", listener));
		return this;
	}

	@Override
	public DialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
		super.setNegativeButton(text, logging("negative button", listener));
		return this;
	}

	@Override
	public DialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
		super.setNegativeButton(textId, logging("negative button", listener));
		return this;
	}

	/**
	 * Stored rather than passed to super, so the logging listener from the constructor is not
	 * replaced.
	 */
	@Override
	public DialogBuilder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
		this.onDismissListener = onDismissListener;
		return this;
	}

	private DialogInterface.OnClickListener logging(final String button, final DialogInterface.OnClickListener listener) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Set before the caller's listener runs, since the dismissal that follows the
				// press checks it.
				pressedButton = true;
				Logger.get().logAction(owner, Logger.USER_ACTION.PRESSED, button, tag);
				// A null listener still logs the press.
				if (listener != null) {
					listener.onClick(dialog, which);
				}
			}
		};
	}
}
