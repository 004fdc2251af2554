package com.gardefen.shop.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.gardefen.reader.R;

/**
 * A small message dialog with a title, a message and up to two buttons: the positive one on the
 * left, the negative one on the right. Built with {@link Builder}.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	public static class Builder {

		private Context context;
		private String type = "info";
		private String title;
		private String message;
		private String messageInfo;
		private String messageTitle;
		private boolean messageCenter;
		private String positiveText;
		private String negativeText;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		/** "info" for a notice, "confirm" for a question whose answer changes data (red title). */
		public Builder setType(String type) {
			this.type = type;
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/** A highlighted line (such as a result) shown above the message. */
		public Builder setMessageInfo(String messageInfo) {
			this.messageInfo = messageInfo;
			return this;
		}

		/** A heading shown right above the message. */
		public Builder setMessageTitle(String messageTitle) {
			this.messageTitle = messageTitle;
			return this;
		}

		/** Centres the message's lines; by default they start at the left. */
		public Builder setMessageCenter(boolean messageCenter) {
			this.messageCenter = messageCenter;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			this.negativeText = text;
			this.negativeListener = listener;
			return this;
		}

		public CustomDialog create() {
			return create(true);
		}

		/**
		 * A dialog that is not cancelable closes only through its buttons (back and outside taps
		 * do nothing).
		 */
		public CustomDialog create(boolean cancelable) {
			final CustomDialog dialog = new CustomDialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View layout = LayoutInflater.from(context).inflate(R.layout.common_custom_dialog, null);
			TextView titleView = (TextView) layout.findViewById(R.id.common_dialog_title);
			TextView messageView = (TextView) layout.findViewById(R.id.common_dialog_message);
			showIfSet(titleView, title);
			titleView.setTextColor("confirm".equals(type) ? Color.parseColor("#E8554E") : Color.parseColor("#333333"));
			messageView.setText(message);
			if (messageCenter) {
				messageView.setGravity(Gravity.CENTER);
			}
			showIfSet((TextView) layout.findViewById(R.id.common_dialog_info), messageInfo);
			showIfSet((TextView) layout.findViewById(R.id.common_dialog_message_title), messageTitle);
			bindButton(dialog, (Button) layout.findViewById(R.id.common_dialog_positive),
					positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
			bindButton(dialog, (Button) layout.findViewById(R.id.common_dialog_negative),
					negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(layout);
			if (dialog.getWindow() != null) {
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
			dialog.setCancelable(cancelable);
			dialog.setCanceledOnTouchOutside(cancelable);
			return dialog;
		}

		private static void showIfSet(TextView view, String text) {
			view.setText(text);
			view.setVisibility(text == null ? View.GONE : View.VISIBLE);
		}

		/** A button without text is hidden; one without a listener just closes the dialog. */
		private static void bindButton(final CustomDialog dialog, Button button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(dialog, which);
					} else {
						dialog.dismiss();
					}
				}
			});
		}
	}
}
