package com.velrabex;

/**
 * The user agreement shown from registration: a plain text page, as About.
 */
public class Agreement extends About {

	@Override
	protected void setupView() {
		view = getLayoutInflater().inflate(R.layout.agreement, null);
	}

	@Override
	protected void init() {
		super.init();
		setTitleName(getString(R.string.title_activity_agreement));
	}
}
