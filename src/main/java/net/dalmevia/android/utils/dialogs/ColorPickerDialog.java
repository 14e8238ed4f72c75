/*
 * Lets the user pick a colour from a grid of swatches, optionally adjusting its alpha with a
 * slider, and shows the previous and new colour as checkerboard backgrounds on the Cancel (left)
 * and OK (right) buttons. The public constructor passes the initial colour through
 * MotherActivity.nearestColor against the set and stores the set and both colours in the bundle.
 * createContentView builds the grid and slider, and a swatch tap sets the slider's colour and
 * repaints the right button. On OK, the inherited right-button path runs saveValues, which stores
 * the slider's colour under DCP_current_color before the bundle reaches onDialogActionWithData.
 */
package net.dalmevia.android.utils.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;

import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.ui.activities.MotherActivity;
import net.dalmevia.android.utils.widgets.AlphaSlider;
import net.dalmevia.android.utils.widgets.BaseSlider;
import net.dalmevia.android.utils.widgets.TintableImageView;

public class ColorPickerDialog extends ButtonDialog
{
	/**
	 * Drawn on the left button for comparison; the chosen colour is read from the slider at save
	 * time, and currentColor only seeds it.
	 */
	private int previousColor;
	private int currentColor;
	private int[] colorSet;
	private boolean showAlpha;
	private Button leftButton;
	private Button rightButton;
	private AlphaSlider alphaSlider;
	private GridView swatchGrid;
	private final Paint fillPaint = new Paint();
	private final Paint alternatePaint = new Paint();
	/**
	 * Sizes the checkerboard tiles at 4 dp.
	 */
	private final float density;
	
	/**
	 * buttonsJustified has no setter, so it is assigned and put into the bundle directly.
	 */
	private ColorPickerDialog(Activity activity)
	{
		super(activity);
		setTitleColor(ButtonDialog.TitleColor.DRKGRAY);
		setFinishOnOutsideTouch(false);
		disableFinishOnInsideTouch();
		enableDimScreen();
		setButtonType(ButtonDialog.ButtonType.CANCEL_OK);
		buttonsJustified = true;
		putBoolean("DBS_dialog_buttons_justified", buttonsJustified);
		density = activity.getResources().getDisplayMetrics().density;
	}
	
	public ColorPickerDialog(Activity activity, String title, int[] colors, int initialColor)
	{
		this(activity);
		setTitle(title);
		colorSet = colors;
		int nearestColor = MotherActivity.nearestColor(colors, initialColor);
		putIntArray("DCP_color_set", colorSet);
		previousColor = nearestColor;
		putInt("DCP_previous_color", previousColor);
		currentColor = nearestColor;
		putInt("DCP_current_color", currentColor);
	}

	// paints the button with a checkerboard of the color blended over two greys and picks a readable text color
	private void setButtonToTiledBackground(Button button, int color)
	{
		// The unsigned shift keeps the alpha in 0..255, whereas a signed shift would make opaque
		// colours negative.
		int alpha = color >>> 24;
		// Each channel is the colour composited over white by its alpha; for red at alpha 128, red
		// stays (127*255 + 255*128)/255 = 255 and green and blue become 127*255/255 = 127.
		int lightColor = Color.argb(255, (int)(((255L - alpha) * 255L + Color.red(color) * alpha) / 255L),
				(int)(((255L - alpha) * 255L + Color.green(color) * alpha) / 255L),
				(int)(((255L - alpha) * 255L + Color.blue(color) * alpha) / 255L));
		fillPaint.setColor(lightColor);
		// The same blend over grey 203 gives the alternate tiles.
		int darkColor = Color.argb(255, (int)(((255L - alpha) * 203L + Color.red(color) * alpha) / 255L),
				(int)(((255L - alpha) * 203L + Color.green(color) * alpha) / 255L),
				(int)(((255L - alpha) * 203L + alpha * Color.blue(color)) / 255L));
		alternatePaint.setColor(darkColor);
		int width = button.getWidth();
		int height = button.getHeight();
		BitmapDrawable drawable;
		// Before layout the button has no size, and a null drawable is passed instead; the posted
		// call in createContentView gives layout a chance to run first.
		if(width > 0 && height > 0)
		{
			int tileSize = (int)(4.0f * density);
			// Loops run to columns and rows inclusive so a partial tile covers the remainder: a
			// 100 px width with 8 px tiles gives 12 full columns, plus a 13th ending at 104 that
			// is clipped.
			int columns = width / tileSize;
			int rows = height / tileSize;
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Rect rect = new Rect();
			// Flipping the starting colour on each row makes a checkerboard rather than stripes.
			boolean rowStartsFilled = true;
			for(int row = 0; row <= rows; row++)
			{
				boolean filled = rowStartsFilled;
				for(int column = 0; column <= columns; column++)
				{
					rect.top = row * tileSize;
					rect.left = column * tileSize;
					rect.bottom = rect.top + tileSize;
					rect.right = rect.left + tileSize;
					canvas.drawRect(rect, filled ? fillPaint : alternatePaint);
					filled = !filled;
				}
				rowStartsFilled = !rowStartsFilled;
			}
			drawable = new BitmapDrawable(getContext().getResources(), bitmap);
		}
		else
			drawable = null;
		backgroundSetter.apply(button, drawable);
		// Text color follows the color's own alpha over the dark grey, weighted by Rec. 709 luminance.
		// Opaque red gives 54, below 128, so the text is white.
		int red = (int)(((255L - alpha) * 203L + Color.red(color) * alpha) / 255L);
		int green = (int)(((255L - alpha) * 203L + Color.green(color) * alpha) / 255L);
		int blue = (int)(((255L - alpha) * 203L + alpha * Color.blue(color)) / 255L);
		if((int)(blue * 0.0722f + (red * 0.2126f + green * 0.7152f)) < 128)
			button.setTextColor(Color.WHITE);
		else
			button.setTextColor(Color.BLACK);
	}
	
	@Override
	protected final View createContentView(FrameLayout superLayout)
	{
		Context themedContext = this.activity;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(themedContext.getResources(), R.drawable.ic_colorpicker_swatch, options);
		int imageWidth = options.outWidth;

		LayoutInflater inflater = getLayoutInflater();
		LinearLayout colorPickerLayout = (LinearLayout)inflater.inflate(R.layout.idlg_colorpicker, superLayout, false);
		// Uses the field this.superLayout, which buildLayout sets before calling this method,
		// because the buttons lie outside the content frame passed in as the parameter.
		leftButton = (Button)this.superLayout.findViewById(R.id.idlg_btn_left);
		rightButton = (Button)this.superLayout.findViewById(R.id.idlg_btn_right);
		alphaSlider = (AlphaSlider)colorPickerLayout.findViewById(R.id.idlg_colorpicker_alpha_slider);
		alphaSlider.setPlainColor(currentColor);
		// The slider receives the colour and its top byte as alpha separately.
		alphaSlider.setSliderAlpha(currentColor >>> 24);
		if(!showAlpha)
			colorPickerLayout.findViewById(R.id.idlg_colorpicker_show_alpha).setVisibility(View.GONE);
		swatchGrid = (GridView)colorPickerLayout.findViewById(R.id.idlg_colorpicker_swatch_grid);
		swatchGrid.setNumColumns(8);
		swatchGrid.setAdapter(new SwatchAdapter(activity, colorSet));
		// Posted so the buttons have been laid out and have a size when the checkerboard is drawn.
		leftButton.post(new Runnable()
		{
			@Override
			public void run()
			{
				setButtonToTiledBackground(leftButton, previousColor);
				setButtonToTiledBackground(rightButton, currentColor);
			}
		});
		alphaSlider.setOnSliderChangeListener(new BaseSlider.SliderChangeListener()
		{
			@Override
			public void onValueChanged(BaseSlider slider)
			{
				setButtonToTiledBackground(rightButton, alphaSlider.getAlphaedColor());
			}
			@Override
			public void onStartTracking(BaseSlider slider) {}
			@Override
			public void onStopTracking(BaseSlider slider) {}
		});
		swatchGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Cells are TintableImageViews created by SwatchAdapter, and the tint holds the
				// swatch colour.
				TintableImageView tintableImageView = (TintableImageView)view;
				ColorPickerDialog.this.alphaSlider.setPlainColor(tintableImageView.getTintColor());
				setButtonToTiledBackground(rightButton, alphaSlider.getAlphaedColor());
			}
		});
		return colorPickerLayout;
	}
	
	@Override
	protected final void saveValues()
	{
		super.saveValues();
		putInt("DCP_previous_color", previousColor);
		// Reads the slider, so alphaSlider must exist by then, that is, createContentView has
		// already run.
		putInt("DCP_current_color", alphaSlider.getAlphaedColor());
		putIntArray("DCP_color_set", colorSet);
		putBoolean("DCP_show_alpha", showAlpha);
	}

	@Override
	protected final void loadValues()
	{
		super.loadValues();
		previousColor = getInt("DCP_previous_color", 0xFF000000);
		currentColor = getInt("DCP_current_color", 0xFF000000);
		// Fallbacks apply only to missing keys: opaque black for both colours and a four-entry
		// set.
		colorSet = getIntArray("DCP_color_set", new int[] {0xFF000000, 0xFF666666, 0xFFCCCCCC, 0xFFFFFFFF});
		showAlpha = getBoolean("DCP_show_alpha", false);
	}
	
	public final ColorPickerDialog setShowAlpha(boolean showAlpha)
	{
		this.showAlpha = showAlpha;
		putBoolean("DCP_show_alpha", this.showAlpha);
		return this;
	}
	
	/**
	 * Decodes the swatch bitmap once and shares it across every cell; each cell differs only in
	 * its tint.
	 */
	private final class SwatchAdapter extends BaseAdapter
	{
		private final Context context;
		private final Bitmap swatchBitmap;
		private final int[] colors;

		public SwatchAdapter(Context context, int[] colors)
		{
			this.context = context;
			this.swatchBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_colorpicker_swatch);
			this.colors = colors;
		}

		@Override
		public final int getCount()
		{
			return colors.length;
		}

		@Override
		public final Object getItem(int position)
		{
			// Returns the position, not the colour; onItemClick reads the colour from the view's
			// tint instead.
			return Integer.valueOf(position);
		}

		@Override
		public final long getItemId(int position)
		{
			return (long) position;
		} 
		
		@Override
		public final View getView(int position, View convertView, ViewGroup parent)
		{
			TintableImageView tintableImageView;
			// A recycled view already holds the shared bitmap, so only the tint is updated for the
			// new position.
			if(convertView == null)
			{
				tintableImageView = new TintableImageView(context);
				tintableImageView.setImageBitmap(swatchBitmap);
			}
			else 
				tintableImageView = (TintableImageView)convertView;
			tintableImageView.setTintColor(colors[position]);
			return tintableImageView;
		}
	}
}
