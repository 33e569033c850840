/*
 * Fills the about layout's two text views with the whole text of two raw resources, which are read
 * once when the dialog is created.
 */
package com.dornenia.all;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Scanner;

/**
 * Shows the app's info and legal texts from res/raw; the caller sets the title.
 */
public class AboutDialog extends Dialog {

	public AboutDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		((TextView) findViewById(R.id.info_text)).setText(readRawTextFile(R.raw.info));
		((TextView) findViewById(R.id.legal_text)).setText(readRawTextFile(R.raw.legal));
	}

	private String readRawTextFile(int id) {
		// The \A delimiter matches only at the start of input, so next() returns the whole stream
		// as one token; an empty resource has no token and gives an empty string.
		Scanner scanner = new Scanner(getContext().getResources().openRawResource(id), "UTF-8")
				.useDelimiter("\\A");
		String text = scanner.hasNext() ? scanner.next() : "";
		scanner.close();
		return text;
	}
}
