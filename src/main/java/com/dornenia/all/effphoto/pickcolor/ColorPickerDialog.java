/*
 * Keeps the chosen colour in four sliders, with hue in degrees, saturation and value in percent,
 * and alpha from 0 to 255, and rebuilds the colour from them on every change. setColor writes a
 * colour into the sliders, and each slider's change callback calls showColor, which recomputes the
 * colour, paints the new panel and refreshes the hex field. The hex field feeds back through
 * setColor only while it has focus, so the text that showColor writes does not loop back. The Ok
 * button hands on the last computed colour.
 */
package com.dornenia.all.effphoto.pickcolor;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

import com.dornenia.all.R;

/**
 * Picks a colour by hue, saturation and value, with alpha only when its slider is shown and a hex
 * field only when enabled. The old and new colours stand side by side; Ok hands the new colour
 * and the key to the listener.
 */
public class ColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {

	public interface OnColorChangedListener {
		void onColorChanged(String key, int color);
	}

	/**
	 * setColor and showColor treat hue as 0 to 360, saturation and value as 0 to 100, and alpha as
	 * 0 to 255, so the slider maximums in the layout must match these scales.
	 */
	private final SeekBar hue, saturation, value, alpha;
	private final View newColorPanel;
	private final EditText hexVal;
	private OnColorChangedListener listener;
	private String key;
	private int color;

	public ColorPickerDialog(Context context, String key, int initialColor) {
		super(context);
		this.key = key;
		setContentView(R.layout.dialog_color_picker);
		findViewById(R.id.old_color_panel).setBackgroundColor(initialColor);
		newColorPanel = findViewById(R.id.new_color_panel);
		hue = (SeekBar) findViewById(R.id.hue);
		saturation = (SeekBar) findViewById(R.id.saturation);
		value = (SeekBar) findViewById(R.id.value);
		alpha = (SeekBar) findViewById(R.id.alpha);
		hexVal = (EditText) findViewById(R.id.hex_val);
		// This runs before the listeners are attached, so the initial fill fires no slider
		// callbacks, and setColor's own showColor call computes the starting colour.
		setColor(initialColor);
		for (SeekBar bar : new SeekBar[] { hue, saturation, value, alpha }) {
			bar.setOnSeekBarChangeListener(this);
		}
		hexVal.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Only a full eight-digit AARRGGBB entry is applied. For example, "80FF0000"
				// parses to 0x80FF0000, and the int cast keeps the top bit, giving red at half
				// alpha. Shorter text and invalid digits are ignored.
				if (hexVal.hasFocus() && s.length() == 8) {
					try {
						setColor((int) Long.parseLong(s.toString(), 16));
					} catch (NumberFormatException e) {
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		((Button) findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (listener != null) {
					listener.onColorChanged(ColorPickerDialog.this.key, color);
				}
				dismiss();
			}
		});
	}

	public void setOnColorChangedListener(OnColorChangedListener listener, String key) {
		this.listener = listener;
		this.key = key;
	}

	/** Without the slider the colour stays opaque. */
	public void setAlphaSliderVisible(boolean visible) {
		alpha.setVisibility(visible ? View.VISIBLE : View.GONE);
		// The colour is recomputed at once, so hiding the slider makes the current colour opaque
		// straight away.
		showColor();
	}

	public void setHexValueEnabled(boolean enabled) {
		findViewById(R.id.text_hex_wrapper).setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	private void setColor(int newColor) {
		float[] hsv = new float[3];
		Color.colorToHSV(newColor, hsv);
		// Once listeners are attached, each change of progress fires onProgressChanged, so
		// showColor may run while later sliders still hold old values; the final showColor below
		// sees all four.
		hue.setProgress(Math.round(hsv[0]));
		// Saturation and value between 0 and 1 become whole percents, for example 0.504 rounds to
		// 50, so a colour read back from the sliders can differ slightly from newColor.
		saturation.setProgress(Math.round(hsv[1] * 100));
		value.setProgress(Math.round(hsv[2] * 100));
		alpha.setProgress(Color.alpha(newColor));
		showColor();
	}

	private void showColor() {
		// A hidden alpha slider keeps its progress but is ignored, and 255 is used instead.
		int a = alpha.getVisibility() == View.VISIBLE ? alpha.getProgress() : 255;
		color = Color.HSVToColor(a, new float[] { hue.getProgress(),
				saturation.getProgress() / 100f, value.getProgress() / 100f });
		newColorPanel.setBackgroundColor(color);
		if (!hexVal.hasFocus()) {
			// %08X prints the colour as eight hex digits, AARRGGBB, for example FFFF0000 for
			// opaque red, which the hex field accepts back.
			hexVal.setText(String.format("%08X", color));
		}
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		showColor();
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
