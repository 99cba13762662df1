/*
 * Checked text view that has tintCheckedTextView applied right after each of its three superclass
 * constructors returns, so every inflation path ends up tinted.
 */
package com.dorderio.core.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckedTextView;

import com.dorderio.core.util.HelpersKt;

public class CheckedTextView extends AppCompatCheckedTextView {
	public CheckedTextView(Context context) {
		super(context);
		HelpersKt.tintCheckedTextView(this, context);
	}

	public CheckedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		HelpersKt.tintCheckedTextView(this, context);
	}

	public CheckedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		HelpersKt.tintCheckedTextView(this, context);
	}
}
