/*
 * A custom Android view that draws a slider holding an integer from 0 to maxValue, laid out
 * horizontally or vertically, with a rounded body, a track and a movable thumb. The constructor
 * reads styled attributes. onSizeChanged, or the first onDraw, then runs layoutRects to size the
 * nested rectangles, and updatePaints copies the stored colours and thicknesses into the Paint
 * objects. setValue, which touch input also goes through, clamps the number, moves the thumb with
 * updateThumbRect and tells the listener. onDraw paints the layers from back to front, and the
 * whole configuration round-trips through BaseSliderSavedState.
 */
package net.dalmevia.android.utils.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import net.dalmevia.android.clockworktomato.R;

public class BaseSlider extends View {

	/**
	 * Kept within 0..maxValue by setValue and setMaxValue; the constructor stores the attribute
	 * value without clamping it.
	 */
	private int value;
	private int maxValue;
	/**
	 * Package-private rather than private, so classes in the same package can read the orientation
	 * directly.
	 */
	boolean horizontal;
	private boolean userSeekable;
	
	protected float cornerRadius=0;
	/**
	 * Fraction from 0 to 1 of half the slider's shorter side used as the corner radius; the
	 * constructor clamps it to that range.
	 */
	protected float roundedCornerRatio=0;
	
	protected boolean showGlow=false;
	protected RectF glowRect=new RectF();
	protected Paint glowPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
	
	protected RectF contentRect=new RectF();
	protected RectF outerRect=new RectF();
	
	protected RectF sliderRect=new RectF();
	protected RectF trackRect=new RectF();
	protected RectF thumbRect=new RectF();
	private float trackBorderThickness;
	private float sliderBorderThickness;
	private float thumbBorderThickness;
	
	private int trackFillColor;
	private int trackBorderColor;
	private int sliderFillColor;
	private int sliderBorderColor;
	private int thumbFillColor;
	private int thumbBorderColor;
	protected ViewParent parent;
	
	/**
	 * Lets onDraw run the layout itself if it is reached before onSizeChanged has ever set up the
	 * rectangles.
	 */
	protected boolean layoutDone=false;
	
	protected Paint sliderFillPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Paint sliderBorderPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Paint trackFillPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Paint trackBorderPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Paint thumbFillPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Paint thumbBorderPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
	private DrawableMarker colorDroppedListener=null;
	
	public BaseSlider(Context context) {
		super(context);
	}

	public BaseSlider(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BaseSlider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Attributes missing from XML fall back to these defaults; colours such as 0x00FFFFFF have
		// alpha 0 and so draw nothing.
		TypedArray a=context.obtainStyledAttributes(attrs, R.styleable.BaseSlider);
		try {
			value=a.getInteger(R.styleable.BaseSlider_sliderCurrentValue, 0);
			maxValue=a.getInteger(R.styleable.BaseSlider_sliderMaxValue, 10000);
			horizontal=a.getBoolean(R.styleable.BaseSlider_horizontal, true);
			userSeekable=a.getBoolean(R.styleable.BaseSlider_isUserSeekable, true);
			roundedCornerRatio=a.getFloat(R.styleable.BaseSlider_roundedCornerRatio, 0f);
			trackBorderThickness=a.getDimension(R.styleable.BaseSlider_trackBorderThickness, 1f);
			sliderBorderThickness=a.getDimension(R.styleable.BaseSlider_sliderBorderThickness, 2f);
			thumbBorderThickness=a.getDimension(R.styleable.BaseSlider_thumbBorderThickness, 3f);
			trackFillColor=a.getInteger(R.styleable.BaseSlider_trackFillColor, 0x00FFFFFF);
			trackBorderColor=a.getInteger(R.styleable.BaseSlider_trackBorderColor, 0x00FFFFFF);
			sliderFillColor=a.getInteger(R.styleable.BaseSlider_sliderFillColor, 0xFFFFFFFF);
			sliderBorderColor=a.getInteger(R.styleable.BaseSlider_sliderBorderColor, 0xFF333333);
			thumbFillColor=a.getInteger(R.styleable.BaseSlider_thumbFillColor, 0x00FFFFFF);
			thumbBorderColor=a.getInteger(R.styleable.BaseSlider_thumbBorderColor, 0xFF555555);
		} finally {
			a.recycle();
		}
		
		// Values outside 0..1 would give a corner radius larger than half the slider or a negative
		// one.
		if (roundedCornerRatio<0) roundedCornerRatio=0;
		if (roundedCornerRatio>1) roundedCornerRatio=1;
	}

	/**
	 * The last laid-out size is remembered so that setters can rerun layoutRects without a new
	 * size callback.
	 */
	protected int viewWidth;
	protected int viewHeight;
	/**
	 * Builds every rectangle from the padded content area. Example, horizontal, 200x40 content,
	 * thumb border 3, slider border 2: outerRect is 196x36, delta is -2, sliderRect is 195x35,
	 * trackRect is 159x35, the thumb is 37x36 and cornerRadius is 17.5 times the ratio. All of
	 * these are centred on the content centre.
	 */
	private void layoutRects(int layoutWidth, int layoutHeight) {
		viewWidth=layoutWidth;
		viewHeight=layoutHeight;
		
		contentRect.set(getPaddingLeft(), getPaddingTop(), layoutWidth-getPaddingRight(), layoutHeight-getPaddingBottom());
		float cw=contentRect.right-contentRect.left;
		float ch=contentRect.bottom-contentRect.top;
		float mx=contentRect.centerX();
		float my=contentRect.centerY();
		
		float ow=cw;
		float oh=ch;
		
		// Keep the slider strictly longer along its orientation axis
		if (horizontal) {
			// If the content is square or taller than wide, the cross size is cut to 99% of the
			// length so that the track length ow-oh-1 computed below stays at least about zero.
			if (ow<=oh)
				oh=ow*0.99f;
		} else {
			if (oh<=ow)
				ow=oh*0.99f;
		}
		// A floor of the thumb border plus one keeps the half-sizes on the next lines from going
		// negative on tiny views.
		if (ow<=thumbBorderThickness+1) ow=thumbBorderThickness+1;
		if (oh<=thumbBorderThickness+1) oh=thumbBorderThickness+1;
		
		// outerRect is the thumb's outer bound, inset by half the thumb stroke (plus a pixel) on
		// each side so that the stroke, which is centred on the edge, stays inside the content.
		float ohw=(ow-thumbBorderThickness-1)*0.5f;
		float ohh=(oh-thumbBorderThickness-1)*0.5f;
		outerRect.set(mx-ohw, my-ohh, mx+ohw, my+ohh);
		
		float delta=-(sliderBorderThickness*0.5f);
		// delta takes the more negative of two insets: half the slider stroke, or the amount that
		// still leaves room for the thumb stroke. With border 2 and thumb 3 that gives min(-1, -2)
		// = -2.
		delta=Math.min(delta, sliderBorderThickness*0.5f-thumbBorderThickness);
		
		float shw=(ow-1)*0.5f;
		float shh=(oh-1)*0.5f;
		shw+=delta;
		shh+=delta;
		sliderRect.set(mx-shw, my-shh, mx+shw, my+shh);
		
		// The track is shortened along the axis by the cross size, so a thumb about oh wide
		// centred at either end of the track still fits inside the slider.
		if (horizontal) {
			shw=(ow-oh-1)*0.5f;
		} else {
			shh=(oh-ow-1)*0.5f;
		}
		trackRect.set(mx-shw, my-shh, mx+shw, my+shh);
		
		// The thumb depends on trackRect and outerRect, so it must be recomputed after both are
		// set.
		updateThumbRect();
		cornerRadius=0.5f*Math.min(sliderRect.width(),sliderRect.height())*roundedCornerRatio;
		
		// The glow is the slider body inset by a third of its shorter side on every side; with a
		// 35 px short side that is 11.655 px.
		float d=Math.min(sliderRect.width(),sliderRect.height())*0.333f;
		glowRect.set(sliderRect);
		glowRect.inset(d, d);
		
		layoutDone=true;
	}
	
	public boolean isHorizontal() {
		return horizontal;
	}

	public int getMaxValue() {
		return maxValue;
	}

	/**
	 * Fraction of maxValue, from 0 to 1; the thumb position is derived from it.
	 */
	public float getRatio() {
		return value/(float)maxValue;
	}
	
	/**
	 * Adds one to both sides so the result is never zero. For example, value 0 with max 10000
	 * gives 1/10001, and the result reaches 1 only at value == max.
	 */
	public float getRatioInBase1() {
		return (1+value)/(float)(1+maxValue);
	}

	public float getRoundedCornerRatio() {
		return roundedCornerRatio;
	}

	public int getSliderBorderColor() {
		return sliderBorderColor;
	}

	public float getSliderBorderThickness() {
		return sliderBorderThickness;
	}

	public int getSliderFillColor() {
		return sliderFillColor;
	}

	public int getThumbBorderColor() {
		return thumbBorderColor;
	}

	public float getThumbBorderThickness() {
		return thumbBorderThickness;
	}

	public int getThumbFillColor() {
		return thumbFillColor;
	}

	public int getTrackBorderColor() {
		return trackBorderColor;
	}

	public float getTrackBorderThickness() {
		return trackBorderThickness;
	}

	public int getTrackFillColor() {
		return trackFillColor;
	}

	public int getValue() {
		return value;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Cached so touch handling can ask the parent not to intercept a drag.
		parent=getParent();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		parent=null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Covers a draw that happens before any size change has laid out the rectangles.
		if (!layoutDone) {
			layoutRects(getMeasuredWidth(), getMeasuredHeight());
			updatePaints();
		}
		// Drawing order is body fill, track, body border, optional glow, then thumb, so the thumb
		// is always painted on top of everything else.
		drawSlider(canvas);
		drawTrack(canvas);
		canvas.drawRoundRect(sliderRect, cornerRadius, cornerRadius, sliderBorderPaint);
		if (showGlow && glowPaint != null)
			drawGlow(canvas);
		drawThumb(canvas);
	}	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the full size offered by each spec whatever its mode, so the view fills whatever
		// space the parent gives it.
		int measuredWidth=MeasureSpec.getSize(widthMeasureSpec);
		int measuredHeight=MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		BaseSliderSavedState ss=(BaseSliderSavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		// The maximum is restored before the value so that the value is not clamped against the
		// old maximum.
		setMaxValue(ss.maxValue);
		setValue(ss.value);
		setUserSeekable(ss.userSeekable);
		// setHorizontal relays out only when the orientation actually differs.
		setHorizontal(ss.horizontal);
		setRoundedCornerRatio(ss.roundedCornerRatio);
		setTrackBorderThickness(ss.trackBorderThickness);
		setSliderBorderThickness(ss.sliderBorderThickness);
		setThumbBorderThickness(ss.thumbBorderThickness);
		setTrackFillColor(ss.trackFillColor);
		setTrackBorderColor(ss.trackBorderColor);
		setSliderFillColor(ss.sliderFillColor);
		setSliderBorderColor(ss.sliderBorderColor);
		setThumbFillColor(ss.thumbFillColor);
		setThumbBorderColor(ss.thumbBorderColor);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState=super.onSaveInstanceState();
		BaseSliderSavedState ss=new BaseSliderSavedState(superState);
		ss.value=getValue();
		ss.maxValue=getMaxValue();
		ss.userSeekable=userSeekable;
		ss.horizontal=horizontal;
		ss.roundedCornerRatio=getRoundedCornerRatio();
		ss.trackBorderThickness=getTrackBorderThickness();
		ss.sliderBorderThickness=getSliderBorderThickness();
		ss.thumbBorderThickness=getThumbBorderThickness();
		ss.trackFillColor=getTrackFillColor();
		ss.trackBorderColor=getTrackBorderColor();
		ss.sliderFillColor=getSliderFillColor();
		ss.sliderBorderColor=getSliderBorderColor();
		ss.thumbFillColor=getThumbFillColor();
		ss.thumbBorderColor=getThumbBorderColor();
		return ss;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		layoutRects(w, h);
		updatePaints();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false here lets the event pass to other handlers while the slider is locked or
		// disabled.
		if (!userSeekable || !isEnabled())
			return false;
		
		// Every other action returns true, so the view keeps receiving the rest of the gesture.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			if (listener != null)
				listener.onStartTracking(this);
			setValueFromTouch(event);
			break;
		case MotionEvent.ACTION_MOVE:
			setValueFromTouch(event);
			// Stops a scrolling parent from taking over the gesture while the thumb is being
			// dragged; the block is released on up or cancel.
			if (parent != null)
				parent.requestDisallowInterceptTouchEvent(true);
			break;
		// ACTION_UP applies the final position and then runs the cancel branch to end tracking.
		case MotionEvent.ACTION_UP:
			setValueFromTouch(event);
			// fall through
		case MotionEvent.ACTION_CANCEL:
			if (listener != null)
				listener.onStopTracking(this);
			if (parent != null)
				parent.requestDisallowInterceptTouchEvent(false);
			setPressed(false);
			invalidate();
			break;
		}
		return true;
	}

	/**
	 * The touch coordinate is clamped to the track and then mapped linearly onto 0..maxValue.
	 * Horizontal example: a track 159 px long touched 53 px from its left gives 53*10000/159 =
	 * 3333.3, which is truncated to 3333. In vertical mode the top of the track is the maximum and
	 * the bottom is 0.
	 */
	private void setValueFromTouch(MotionEvent event) {
		float newValue;
		if (horizontal) {
			float x = event.getX();
			if (x<trackRect.left)
				x=trackRect.left;
			if (x>trackRect.right)
				x=trackRect.right;
			float max=getMaxValue();
			float d=trackRect.right-trackRect.left;
			newValue=(x-trackRect.left)*max/d;
		} else {
			float y = event.getY();
			if (y<trackRect.top)
				y=trackRect.top;
			if (y>trackRect.bottom)
				y=trackRect.bottom;
			float max=getMaxValue();
			float d=trackRect.bottom-trackRect.top;
			newValue=(1-(y-trackRect.top)/d)*max;			
		}
		
		// The cast truncates toward zero, and setValue clamps the result again.
		setValue((int) newValue);
	}

	public void setHorizontal(boolean horizontal) {
		if (this.horizontal != horizontal) {
			this.horizontal = horizontal;
			layoutRects(viewWidth, viewHeight);
			updatePaints();
			invalidate();
		}
	}

	/**
	 * Non-positive maxima become 1, which keeps getRatio from dividing by zero.
	 */
	public void setMaxValue(int maxValue) {
		if (maxValue<=0)
			maxValue=1;
		if (maxValue != this.maxValue) {
			this.maxValue = maxValue;
			// Lowering the maximum pulls the current value down with it; the listener is told
			// through onValueChanged even though setValue is not called.
			if (value>this.maxValue)
				value=this.maxValue;
			updateThumbRect();
			notifyListener();
			invalidate();
		}
	}
	
	public void setOnColorDroppedListener(DrawableMarker listener) {
		this.colorDroppedListener = listener;
	}

	/**
	 * Programmatic changes fire this as well as touch changes, so listeners cannot assume that the
	 * user is dragging.
	 */
	private void notifyListener() {
		if (listener != null)
			listener.onValueChanged(this);
	}

	public void setRoundedCornerRatio(float roundedCornerRatio) {
		// Stored as given; unlike the constructor, this setter does not clamp the ratio to 0..1.
		this.roundedCornerRatio = roundedCornerRatio;
		layoutRects(viewWidth, viewHeight);
		updatePaints();
		invalidate();
	}

	public void setSliderBorderColor(int sliderBorderColor) {
		this.sliderBorderColor = sliderBorderColor;
		updateSliderBorderPaint();
		invalidate();
	}

	public void setSliderBorderThickness(float sliderBorderThickness) {
		// Border thicknesses change the rectangle insets, so these setters relayout as well as
		// repaint.
		this.sliderBorderThickness = sliderBorderThickness;
		layoutRects(viewWidth, viewHeight);
		updatePaints();
		invalidate();
	}

	public void setSliderFillColor(int sliderFillColor) {
		this.sliderFillColor = sliderFillColor;
		updateSliderFillPaint();
		invalidate();
	}

	public void setThumbBorderColor(int thumbBorderColor) {
		this.thumbBorderColor = thumbBorderColor;
		updateThumbBorderPaint();
		invalidate();
	}

	public void setThumbBorderThickness(float thumbBorderThickness) {
		this.thumbBorderThickness = thumbBorderThickness;
		layoutRects(viewWidth, viewHeight);
		updatePaints();
		invalidate();
	}

	public void setThumbFillColor(int thumbFillColor) {		
		this.thumbFillColor = thumbFillColor;
		updateThumbFillPaint();
		invalidate();
	}

	public void setTrackBorderColor(int trackBorderColor) {
		this.trackBorderColor = trackBorderColor;
		updateTrackBorderPaint();
		invalidate();
	}

	public void setTrackBorderThickness(float trackBorderThickness) {
		this.trackBorderThickness = trackBorderThickness;
		layoutRects(viewWidth, viewHeight);
		updatePaints();
		invalidate();
	}

	public void setTrackFillColor(int trackFillColor) {
		this.trackFillColor = trackFillColor;
		updateTrackFillPaint();
		invalidate();
	}

	public void setUserSeekable(boolean userSeekable) {
		this.userSeekable = userSeekable;
	}

	/**
	 * Places the thumb centre at the ratio's position along the track, measured from left when
	 * horizontal and from bottom when vertical. Its half-extent across the axis reaches to
	 * outerRect, and along the axis it equals the gap between the track end and outerRect. In the
	 * horizontal example that gives half-sizes of 18.5 and 18.
	 */
	private void updateThumbRect() {
		float r=getRatio();
		float x, y;
		float thw, thh;
		if (horizontal) {
			x=trackRect.left+r*trackRect.width();
			y=trackRect.centerY();
			thw=trackRect.left-outerRect.left;
			thh=trackRect.centerY()-outerRect.top;
		} else {
			x=trackRect.centerX();
			y=trackRect.bottom-r*trackRect.height();
			thw=trackRect.centerX()-outerRect.left;
			thh=trackRect.top-outerRect.top;
		}
		thumbRect.set(x-thw, y-thh, x+thw, y+thh);
	}

	/**
	 * Final so subclasses cannot bypass the clamping. The rectangle, the listener and the redraw
	 * run only when the clamped value actually differs.
	 */
	public final void setValue(int value) {
		if (value<0)
			value=0;
		if (value>maxValue)
			value=maxValue;

		if (this.value != value) {
			this.value = value;
			updateThumbRect();
			notifyListener();
			invalidate();
		}	
	}

	/**
	 * Must run after any change to colours or thicknesses made without their own setters, since
	 * the Paint objects hold copies of those fields.
	 */
	private void updatePaints() {
		updateSliderFillPaint();
		updateSliderBorderPaint();
		updateTrackFillPaint();
		updateTrackBorderPaint();
		updateThumbFillPaint();
		updateThumbBorderPaint();
	}
	
	protected void updateSliderFillPaint() {
		sliderFillPaint.setStyle(Paint.Style.FILL);
		sliderFillPaint.setColor(sliderFillColor);
	}

	protected void drawSlider(Canvas canvas) {
		canvas.drawRoundRect(sliderRect, cornerRadius, cornerRadius, sliderFillPaint);
	}

	private void updateSliderBorderPaint() {
		sliderBorderPaint.setStyle(Paint.Style.STROKE);
		sliderBorderPaint.setStrokeWidth(sliderBorderThickness);
		sliderBorderPaint.setColor(sliderBorderColor);
	}

	protected void updateTrackFillPaint() {
		trackFillPaint.setStyle(Paint.Style.FILL);
		trackFillPaint.setColor(trackFillColor);
	}

	protected void drawTrack(Canvas canvas) {
		canvas.drawRect(trackRect, trackFillPaint);
		// The track's border is a single line along its centre axis, not an outline around it.
		if (trackBorderThickness>0) {
			if (horizontal)
				canvas.drawLine(trackRect.left, trackRect.centerY(), trackRect.right, trackRect.centerY(), trackBorderPaint);
			else
				canvas.drawLine(trackRect.centerX(), trackRect.top, trackRect.centerX(), trackRect.bottom, trackBorderPaint);
		}
	}

	private void updateTrackBorderPaint() {
		trackBorderPaint.setStyle(Paint.Style.STROKE);
		trackBorderPaint.setStrokeWidth(trackBorderThickness);
		trackBorderPaint.setColor(trackBorderColor);
	}

	private void updateThumbFillPaint() {
		thumbFillPaint.setStyle(Paint.Style.FILL);
		thumbFillPaint.setColor(thumbFillColor);
	}

	/**
	 * Fill and stroke share the same rounded rectangle; the stroke is drawn second so it sits over
	 * the fill.
	 */
	protected void drawThumb(Canvas canvas) {
		canvas.drawRoundRect(thumbRect, cornerRadius, cornerRadius, thumbFillPaint);
		canvas.drawRoundRect(thumbRect, cornerRadius, cornerRadius, thumbBorderPaint);
	}

	private void updateThumbBorderPaint() {
		thumbBorderPaint.setStyle(Paint.Style.STROKE);
		thumbBorderPaint.setStrokeWidth(thumbBorderThickness);
		thumbBorderPaint.setColor(thumbBorderColor);
	}
	
	/**
	 * glowPaint is never configured in this class, so a subclass that sets showGlow is expected to
	 * give it a colour or shader.
	 */
	protected void drawGlow(Canvas canvas) {
		canvas.drawRoundRect(glowRect, cornerRadius, cornerRadius, glowPaint);
		canvas.drawRoundRect(glowRect, cornerRadius, cornerRadius, sliderBorderPaint);
	}
	
	/*****************************************************************************************************************
	/* Saved State Implementation
	/*****************************************************************************************************************/
	public static class BaseSliderSavedState extends BaseSavedState {
		int value;
		int maxValue;
		boolean userSeekable;
		boolean horizontal;
		
		float roundedCornerRatio;
		
		float trackBorderThickness;
		float sliderBorderThickness;
		float thumbBorderThickness;

		int trackFillColor;
		int trackBorderColor;
		int sliderFillColor;
		int sliderBorderColor;
		int thumbFillColor;
		int thumbBorderColor;

		protected BaseSliderSavedState(Parcelable superState) {
			super(superState);
		}

		/**
		 * Reads the fields in exactly the order writeToParcel writes them; changing either order
		 * alone would misread every later field.
		 */
		protected BaseSliderSavedState(Parcel in) {
			super(in);
			value = in.readInt();
			maxValue = in.readInt();
			userSeekable = in.readInt()==1;
			horizontal = in.readInt()==1;
			
			roundedCornerRatio = in.readFloat();
			
			trackBorderThickness = in.readFloat();
			sliderBorderThickness = in.readFloat();
			thumbBorderThickness = in.readFloat();
			
			trackFillColor = in.readInt();
			trackBorderColor = in.readInt();
			sliderFillColor = in.readInt();
			sliderBorderColor = in.readInt();
			thumbFillColor = in.readInt();
			thumbBorderColor = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(value);
			out.writeInt(maxValue);
			// Booleans are stored as 1 or 0 and read back by comparing with 1.
			out.writeInt(userSeekable?1:0);
			out.writeInt(horizontal?1:0);
			
			out.writeFloat(roundedCornerRatio);
			
			out.writeFloat(trackBorderThickness);
			out.writeFloat(sliderBorderThickness);
			out.writeFloat(thumbBorderThickness);
			
			out.writeInt(trackFillColor);
			out.writeInt(trackBorderColor);
			out.writeInt(sliderFillColor);
			out.writeInt(sliderBorderColor);
			out.writeInt(thumbFillColor);
			out.writeInt(thumbBorderColor);
		}

		/**
		 * Required by Parcelable so the framework can rebuild the saved state from a parcel.
		 */
		public static final Parcelable.Creator<BaseSliderSavedState> CREATOR = new Parcelable.Creator<BaseSliderSavedState>() {
			public BaseSliderSavedState createFromParcel(Parcel in) {
				return new BaseSliderSavedState(in);
			}

			public BaseSliderSavedState[] newArray(int size) {
				return new BaseSliderSavedState[size];
			}
		};
	}
	/*****************************************************************************************************************/
	
	/*****************************************************************************************************************
	/* Listener management
	/*****************************************************************************************************************/
	public interface SliderChangeListener {
		public void onStartTracking(BaseSlider slider);
		public void onValueChanged(BaseSlider slider);
		public void onStopTracking(BaseSlider slider);
	}
	
	private SliderChangeListener listener;
	
	public void setOnSliderChangeListener(SliderChangeListener listener) {
		this.listener=listener;
	}
	
	/*****************************************************************************************************************/

}
