/*
 * Builds the web screens' title bar in code and keeps it in step with two frame sources: the
 * stored default frame and a frame a page supplies. The constructor lays out the back area and the
 * icon-and-title group, then calls clearOutsideFrame. That call resets every part, paints the
 * stored bar colour and re-applies the stored frame through setFrameOutside. setFrameOutside
 * records each wanted image path in a path field before starting its load. When a load finishes,
 * showImage compares its path with those fields, so a late image for a frame since replaced or
 * cleared is dropped.
 */
package com.cytalor.platform.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avazu.lib.imageloader.widget.BaseLazyLoadImageView;
import com.avazu.lib.imageloader.widget.BasicLazyLoadImageView;
import com.cytalor.platform.bean.Frame;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;

import org.json.JSONObject;

/**
 * Title bar of the web screens: a back control at the left, an icon and a centred title. It starts
 * from the stored default frame; a page may apply its own frame over it and clear it again.
 */
public class WebViewTitleBar extends RelativeLayout {

	/**
	 * Used when the stored frame colour is missing or Color.parseColor cannot read it.
	 */
	private static final int DEFAULT_BAR_COLOR = 0xFF333333;

	private TextView backText;
	private ImageView backImage;
	private ImageView iconImage;
	private TextView titleText;

	/** Image paths currently wanted; a loaded image is used only if its path is still wanted. */
	private String backPath;
	private String iconPath;
	private String bgPath;

	public WebViewTitleBar(Context context, View.OnClickListener back) {
		super(context);
		int size = Tools.dip2px(context, 30);

		FrameLayout backLayout = new FrameLayout(context);
		backLayout.setOnClickListener(back);
		backText = new TextView(context);
		backText.setText("<");
		backText.setTextSize(24);
		backText.setGravity(Gravity.CENTER);
		backLayout.addView(backText, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		backImage = new ImageView(context);
		// The back image sits centred over the "<" text in the same frame; once a back image
		// arrives, showImage hides the text.
		backLayout.addView(backImage, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
		// The 48dp back area takes the bar's full height, so the whole strip at the left takes the
		// click.
		RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(Tools.dip2px(context, 48),
				LayoutParams.MATCH_PARENT);
		backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		addView(backLayout, backParams);

		LinearLayout center = new LinearLayout(context);
		center.setOrientation(LinearLayout.HORIZONTAL);
		center.setGravity(Gravity.CENTER_VERTICAL);
		iconImage = new ImageView(context);
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(size, size);
		iconParams.rightMargin = Tools.dip2px(context, 6);
		center.addView(iconImage, iconParams);
		titleText = new TextView(context);
		titleText.setTextSize(18);
		titleText.setSingleLine(true);
		titleText.setEllipsize(TextUtils.TruncateAt.END);
		center.addView(titleText);
		RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		centerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// The 56dp side margins are equal, which keeps the title group clear of the 48dp back area
		// and still centred.
		centerParams.leftMargin = Tools.dip2px(context, 56);
		centerParams.rightMargin = Tools.dip2px(context, 56);
		addView(center, centerParams);

		// Called last because it uses every view made above.
		clearOutsideFrame();
	}

	/**
	 * Applies a page's frame: each of title, font colour, background, back and icon images only
	 * where given.
	 */
	public void setFrameOutside(Frame frame) {
		// A null title keeps the current text, while an empty one clears it.
		if (frame.getTitle() != null) {
			titleText.setText(frame.getTitle());
		}
		if (!TextUtils.isEmpty(frame.getFontColor())) {
			// parseColor throws on a colour string it cannot read; the exception is swallowed and
			// the old colour stays.
			try {
				setFontColor(Color.parseColor(frame.getFontColor()));
			} catch (Exception e) {
			}
		}
		if (!TextUtils.isEmpty(frame.getBg())) {
			// The path is stored before the load starts, so that showImage accepts the result.
			bgPath = frame.getBg();
			loadImage(bgPath);
		}
		if (!TextUtils.isEmpty(frame.getBack())) {
			backPath = frame.getBack();
			loadImage(backPath);
		}
		if (!TextUtils.isEmpty(frame.getIcon())) {
			iconPath = frame.getIcon();
			loadImage(iconPath);
		}
	}

	/**
	 * Goes back to the stored default frame over the stored frame colour.
	 */
	@SuppressWarnings("deprecation")
	public void clearOutsideFrame() {
		// Clearing the paths first makes showImage ignore any image still loading for an earlier
		// frame.
		backPath = null;
		iconPath = null;
		bgPath = null;
		titleText.setText("");
		setFontColor(Color.WHITE);
		int color = DEFAULT_BAR_COLOR;
		try {
			color = Color.parseColor(PreferenceHelper.getWebViewFrameColor(getContext()));
		} catch (Exception e) {
		}
		// Drops a background image set by a frame, so the plain colour shows.
		setBackgroundDrawable(null);
		setBackgroundColor(color);
		backImage.setImageDrawable(null);
		backText.setVisibility(View.VISIBLE);
		iconImage.setImageDrawable(null);
		iconImage.setVisibility(View.GONE);

		// The stored default frame is applied last, over the reset state; unreadable JSON leaves
		// the reset state as it is.
		String json = PreferenceHelper.getTitleFrame(getContext());
		if (!TextUtils.isEmpty(json)) {
			try {
				setFrameOutside(new Frame(new JSONObject(json)));
			} catch (Exception e) {
			}
		}
	}

	private void setFontColor(int color) {
		titleText.setTextColor(color);
		backText.setTextColor(color);
	}

	private void loadImage(final String path) {
		BasicLazyLoadImageView loader = new BasicLazyLoadImageView(getContext());
		loader.setImageLoadCompleteCallback(new BaseLazyLoadImageView.ImageLoadCompleteCallback() {
			@Override
			public boolean loadComplete(BaseLazyLoadImageView view, Drawable drawable) {
				showImage(path, drawable);
				return true;
			}
		});
		// UrlManager turns the path into a full URL; the callback runs once the image is ready.
		loader.requestDisplayURL(UrlManager.getFullUrl(path));
	}

	@SuppressWarnings("deprecation")
	private void showImage(String path, Drawable drawable) {
		// The three checks are independent, so one path used for both background and icon fills
		// both.
		if (path.equals(bgPath)) {
			setBackgroundDrawable(drawable);
		}
		if (path.equals(backPath)) {
			backImage.setImageDrawable(drawable);
			backText.setVisibility(View.GONE);
		}
		if (path.equals(iconPath)) {
			iconImage.setImageDrawable(drawable);
			iconImage.setVisibility(View.VISIBLE);
		}
	}
}
