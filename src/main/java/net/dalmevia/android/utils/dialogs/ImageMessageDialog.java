/*
 * Shows a message dialog with a tinted image above a text. The private constructor sets the
 * defaults (red title, dimmed screen, OK button, no closing on touch), and the public one then
 * stores the title, message and image, each also under its key. createContentView inflates the
 * layout and fills it from the fields. saveValues and loadValues write and read the message, image
 * and tint under the same keys, so each key name must match in both.
 */
package net.dalmevia.android.utils.dialogs;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.libs.screen.ScreenUtils;
import net.dalmevia.android.utils.widgets.TintableImageView;

/**
 * Simple message dialog with an image and the standard buttons
 */
public final class ImageMessageDialog extends ButtonDialog {
	
	// The message text
	protected String message;
	// The image
	protected int imageResId;
	// The tint for the image
	protected int imageTint;
	
	// Content widgets
	protected TextView textView;
	
	private ImageMessageDialog(final Activity activity)
	{
		super(activity);
		
		// Defaults for this subclass.
		imageTint = 0xFF000000;
		setTitleColor(TitleColor.RED);
        enableDimScreen();
        setFinishOnOutsideTouch(false);
        disableFinishOnInsideTouch();
        setButtonType(ButtonType.OK);
	}
	
	/**
	 * Chains to the private constructor first, so the subclass defaults are in place before the
	 * title and message are set.
	 */
	public ImageMessageDialog(final Activity activity, final String aTitle, final String aMessage)
	{
		this(activity);
		
		// Set title
		setTitle(aTitle);
		
		// TextView properties
		message = aMessage;
		putString("DSM_message_text", message);
		
		// The image is always the lock drawable here; no constructor argument changes it.
		imageResId = R.drawable.ic_permission_lock;
		putInt("DSM_message_image", imageResId);
	}

	@Override protected final View createContentView(final FrameLayout parent)
	{
	    setPadding(16, 16, 16, 16);
		
		final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.idlg_simple_message_with_image, parent, false);
		
		// Set the image
        final TintableImageView imageView = (TintableImageView)view.findViewById(R.id.image);
        // The image shows only for a positive resource id while iconVisible is set; loadValues
        // falls back to -1 for a missing key, which hides the image.
        if (imageResId > 0 && iconVisible) {
            imageView.setImageResource(imageResId);
            imageView.setTintColor(imageTint);
        }
        else {
            imageView.setVisibility(View.GONE);
        }
        
        // Set the text
        textView = (TextView)view.findViewById(R.id.text);
        textView.setText(message);
        textView.setTextColor(0xFF606060);
        if (textAlignedLeft)
            textView.setGravity(Gravity.LEFT);
        if (messagePadding != null) {
            // Pixels per dp on the X axis, used to scale the dp padding; e.g. at 2 px per dp,
            // padding {8, 4, 8, 4} becomes 16, 8, 16, 8 pixels, truncated by the int casts.
            float multiplier = ScreenUtils.dpToPixelsX(activity, 1);
            textView.setPadding((int)(messagePadding[0] * multiplier), (int)(messagePadding[1] * multiplier),
                    (int)(messagePadding[2] * multiplier), (int)(messagePadding[3] * multiplier));
        }
        if (scrollable) {
            ScrollView sv = new ScrollView(activity);
            sv.addView(view);
            return sv;
        }
		
		return view;
	}
	
	@Override protected final void saveValues()
	{
		super.saveValues();
		
		putString("DSM_message_text", message);
		putInt("DSM_message_image", imageResId);
		// The tint key is written only here and in setImageTint; when it is missing, loadValues
		// falls back to opaque black.
		putInt("DSM_message_imagetint", imageTint);
	}
	
	@Override protected final void loadValues()
	{
		super.loadValues();
		message = getString("DSM_message_text", "");
		imageResId = getInt("DSM_message_image", -1);
		imageTint = getInt("DSM_message_imagetint", 0xFF000000);
	}
	
	/**
	 * Returns this so calls can be chained, and stores the tint under its key at once as well as
	 * in the field.
	 */
	public final ImageMessageDialog setImageTint(final int aTint)
	{
		imageTint = aTint;
		putInt("DSM_message_imagetint", imageTint);
		return this;
	}
}
