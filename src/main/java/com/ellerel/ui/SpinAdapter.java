/*
 * Lets the language spinner show each Language by its name, both in the closed spinner and in its
 * drop-down list. Each override lets ArrayAdapter build or recycle the row, then hands it to one
 * shared helper that replaces its text.
 */
package com.ellerel.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Array adapter for the language spinner, showing each language by its name.
 */
public class SpinAdapter extends ArrayAdapter<Language> {

	public SpinAdapter(Context context, int textViewResourceId, List<Language> values) {
		super(context, textViewResourceId, values);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return showName(super.getView(position, convertView, parent), position);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return showName(super.getDropDownView(position, convertView, parent), position);
	}

	/**
	 * The cast needs the row layout given to the constructor to be a plain TextView. It overwrites
	 * the toString text that ArrayAdapter put there with the item's language name.
	 */
	private View showName(View view, int position) {
		((TextView) view).setText(getItem(position).getLanguageName());
		return view;
	}
}
