package cn.com.alterex.funner.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date selection dialog. Dates go in and come out as yyyy-MM-dd.
 */
public class DateTimeSelector {

	public static class DateTimeSelectorDialogBuilder {

		public interface OnSaveListener {
			void onSaveSelectedDate(String selectedDate);
		}

		/**
		 * Locale.US keeps the digits ASCII; there is one format per builder because
		 * SimpleDateFormat is not thread-safe.
		 */
		private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		private final DatePicker datePicker;
		private final AlertDialog dialog;
		private OnSaveListener listener;

		/** A new builder for each caller; the dialog opens on today until setWheelViewTime. */
		public static DateTimeSelectorDialogBuilder getInstance(Context context) {
			return new DateTimeSelectorDialogBuilder(context);
		}

		private DateTimeSelectorDialogBuilder(Context context) {
			datePicker = new DatePicker(context);
			dialog = new AlertDialog.Builder(context)
					.setView(datePicker)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							// clearFocus commits a value still being typed into the picker before
							// it is read.
							datePicker.clearFocus();
							Calendar c = Calendar.getInstance();
							// clear() drops the time of day and the other fields left over from
							// getInstance.
							c.clear();
							// DatePicker and Calendar both count months from 0, so the month
							// passes through unchanged.
							c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
							// setOnSaveListener must be called before the user can press OK.
							listener.onSaveSelectedDate(format.format(c.getTime()));
						}
					})
					.create();
		}

		public void setOnSaveListener(OnSaveListener listener) {
			this.listener = listener;
		}

		/** Presets the picker to a yyyy-MM-dd date; text that does not parse leaves it unchanged. */
		public void setWheelViewTime(String date) {
			try {
				Calendar c = Calendar.getInstance();
				// Lenient parsing: month 13 rolls into the next year instead of failing.
				c.setTime(format.parse(date));
				datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			} catch (ParseException e) {
				// keeps the current selection
			}
		}

		public void show() {
			dialog.show();
		}
	}
}
