/*
 * Builds screens on the base_title layout, which has a name, left and right text views, four image
 * views and a content area. onCreate runs the base class setup first. It then calls the subclass
 * hooks setupView, setContent and init in that order, and finally unified, which does nothing
 * unless it is overridden. The four images are kept in a list by position, 0 to 3, so callers can
 * hide them or change their images by index.
 */
package com.velrabex.base;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrabex.R;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseTitleActivity extends BaseActivity {

	private RelativeLayout content;
	private ImageView view0, view1, view2, view3;
	private TextView name;
	private TextView leftName, rightName;
	private List<ImageView> viewList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupView();
		setContent();
		init();
		unified();
	}
	public void unified() {
		
	};
	protected abstract void setupView();

	protected abstract void setContent();

	protected abstract void init();

	@Override
	protected int getLayoutId() {
		return R.layout.base_title;
	}
	
	@Override protected void setupViews() {
		content = (RelativeLayout) findViewById(R.id.content);
		view0 = (ImageView) findViewById(R.id.view0);
		view1 = (ImageView) findViewById(R.id.view1);
		view2 = (ImageView) findViewById(R.id.view2);
		view3 = (ImageView) findViewById(R.id.view3);
		name = (TextView) findViewById(R.id.name);
		leftName = (TextView) findViewById(R.id.left_name);
		rightName = (TextView) findViewById(R.id.right_name);
	}

	@Override protected void inits() {
		viewList = new ArrayList<ImageView>();
		viewList.add(view0);
		viewList.add(view1);
		viewList.add(view2);
		viewList.add(view3);
	}

	/**
	 * Indexes outside 0 to 3 are skipped, not thrown on: hideView(1, 7) hides only view1. GONE
	 * means a hidden view also gives up its layout space.
	 */
	public void hideView(Integer... index) {
		for (int i = 0; i < index.length; i++) {
			if (index[i] < viewList.size() && index[i] >= 0) {
				viewList.get(index[i]).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * This has no bounds check, unlike hideView, so an index outside 0 to 3 throws.
	 */
	public void setBackground(int index, int ImageResource) {
		viewList.get(index).setImageResource(ImageResource);
	}

	public void setContentBackgourndColor(int color) {
		content.setBackgroundColor(color);
	}

	public void setTitleName(String name) {
		this.name.setText(name);
	}

	public void setLeftTitleName(String name) {
		this.leftName.setText(name);
	}

	public void setRightTitleName(String name) {
		this.rightName.setText(name);
	}

	public RelativeLayout getContent() {
		return content;
	}
}
