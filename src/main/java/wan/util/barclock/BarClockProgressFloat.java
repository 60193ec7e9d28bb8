/*
 * Keeps an int preference value, persists every change at once, and shows it halved with a sign in
 * the row's text view; onBindView wires the row's minus and plus views to step it by one through
 * RepeatTouchListener.
 */
package wan.util.barclock;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Time adjustment: an int count of half seconds, shown in seconds (3 shows +1.5). Its - and +
 * buttons step it by one, and repeat while held.
 */
public class BarClockProgressFloat extends Preference {

	int value;
	TextView valueText;

	public BarClockProgressFloat(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWidgetLayoutResource(R.layout.barclock_progress_float);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// A restore reads the stored int with 0 as fallback; otherwise the default from
		// onGetDefaultValue is cast back, which is 0 when the XML gives none.
		setValue(restorePersistedValue ? getPersistedInt(0) : (Integer) defaultValue);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		valueText = (TextView) view.findViewById(R.id.adjust_value);
		// valueText was null until this bind, so the current value is applied again to fill it.
		setValue(value);
		view.findViewById(R.id.adjust_minus).setOnTouchListener(new RepeatTouchListener(400, 100, new View.OnClickListener() {
			public void onClick(View v) { setValue(value - 1); }
		}));
		view.findViewById(R.id.adjust_plus).setOnTouchListener(new RepeatTouchListener(400, 100, new View.OnClickListener() {
			public void onClick(View v) { setValue(value + 1); }
		}));
	}

	public void setValue(int value) {
		this.value = value;
		// Persisting comes before the text update, so a value set before any row is bound is still
		// stored.
		persistInt(value);
		if (valueText != null)
			valueText.setText(String.format("%+.1f", value / 2f));
	}
}
