/*
 * Draws an analog clock face: a gradient disc, an optional countdown overlay, countdown text and
 * two time-range arcs, tick marks, hour/minute/second hands with offset shadows, a reflection
 * bitmap and a bezel ring. All geometry is written for a 720-unit reference face and scaled by
 * faceRect width / 720 at draw time. A size change computes a centred square frameRect and an
 * inset faceRect, then updateLayout rebuilds the text paints, gradient shader and reflection
 * bitmap for that size. Setters store state and mostly invalidate, and pause stops drawing until
 * resume. drawClock can also be called directly with any canvas.
 */
package net.dalmevia.android.clockworktomato.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.View;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.utils.Log;
import net.dalmevia.utils.TimeUtil;

/** Custom view class to draw a dynamic (alpha-blending support) analog clock face.
 Uses a Paint and a Path to reduce the number of objects allocated.
 */
public class ClockView extends View {
        /**
         * End colours of the face gradient; updateGradient builds the shader from them and
         * updateTextColors derives the countdown text colours from them.
         */
        private int gradientLeft, gradientRight;

        private int quadrantColor, nextQColor;
        private float quadrantStartAngle, quadrantEndAngle, nextQEndAngle;
        private CountdownOverlay countdownOverlay;

        private static final float innerRatio = 0.28f;
        /**
         * Fraction of face height, measured from the top, where the countdown text baseline sits.
         */
        private static final float outerRatio = 0.72f;
        private int fillColorDefault = 0x20FFFFFF;
        private int strokeColorDefault = 0x20FFFFFF;


        /**
         * Rasterised reflection sized to the face width; updateLayout recreates it and
         * releaseReflection recycles it on detach and before each rebuild.
         */
        private Bitmap reflectionBitmap;
        private Shader backgroundShader;

        /**
         * nextQuad is realigned to currQuad whenever either one's times change.
         */
        private Quadrant currQuad = new Quadrant();
        private Quadrant nextQuad = new Quadrant();
        private boolean countdownEnabled = false, countdownShow = true;
        private boolean quadrantVisible = true, nextQVisible = true, nextQFill = true;
        private boolean showBezel = true, showFaceBitmap = true, showTicksSparse = true, showTicksMedium = true, showTicksDense = true;
        private boolean showSecondHand = false, showShadows = true;
        /**
         * Checked by onDraw, drawCountdown, both quadrant draws and updateTextColors.
         */
        private boolean paused = false;
        public boolean resumed = true;
        private Paint  facePaint;
        private Paint timeTextPaint, timeTextStrokePaint;
        /**
         * Vertical offset of the countdown text shadow; updateLayout resets it to 1% of the face
         * width, so 4 applies only before the first layout.
         */
        private float shadowOffset = 4;

        private Rect faceRect, frameRect;

		/**
		 * Scratch objects reused on every frame so drawing allocates no new paths or rects.
		 */
		private RectF scratchRect;
		private Path scratchPath;

        /**
         * Countdown target in milliseconds, compared with System.currentTimeMillis; the default
         * lies about 1000 s ahead until setCountdownEnd is called.
         */
        private long countdownEnd = System.currentTimeMillis() + 1000000;
        
	    public ClockView(Context context) {
	        this(context, null);
	    }

	    public ClockView(Context context, AttributeSet attrs) {
	    	this(context, attrs, 0);
	    }

	    public ClockView(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);

	        quadrantStartAngle = -130;
	        quadrantEndAngle = 120;
	        nextQEndAngle = 180;
	        widgetMargin = 0;

	        // The hand paths and matrix must exist before initPaints, because initPaints calls
	        // buildHandPaths.
	        hourHandPath = new Path();
	        minuteHandPath = new Path();
	        secondHandPath = new Path();
	        handMatrix = new Matrix();

	        gradientLeft = 0xFFFF7C00;
	        gradientRight = 0xFF601160;
	        quadrantColor  = 0xFF990077;
	        nextQColor = 0xFF339911;

	        initPaints(context);
	    }

		// margin in 1/200 of the frame width, default: 0
		private int widgetMargin;

	    /**
	     * Renders a drawable at its intrinsic size times scale, clamping each side to at least 1
	     * px so createBitmap never gets zero. Example: a 720-wide drawable with scale 0.5 gives a
	     * 360-wide ARGB bitmap.
	     */
	    private static Bitmap scaleDrawableToBitmap (Drawable dr, float scale) {
	    	int scaledWidth = (int) (dr.getIntrinsicWidth()*scale);
	    	int scaledHeight = (int) (dr.getIntrinsicHeight()*scale);

	    	if (scaledWidth < 1) scaledWidth = 1;
	    	if (scaledHeight < 1) scaledHeight = 1;

	    	Bitmap out = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
	    	dr.setBounds(0, 0, scaledWidth-1, scaledHeight-1);
	        Canvas cv = new Canvas(out);
	        dr.draw(cv);
	    	return out;
	    }


	    private void initPaints (Context ctx) {
	        faceRect = new Rect(0,0,100,100);
	        frameRect = new Rect(0,0,100,100);

	        facePaint = new Paint(
	                Paint.ANTI_ALIAS_FLAG |
	                Paint.DITHER_FLAG);
	        facePaint.setFilterBitmap(true);
	        facePaint.setStyle(Paint.Style.FILL);
	        facePaint.setStrokeWidth(1);
	        facePaint.setColor(Color.BLACK);

			scratchPath = new Path();
			scratchPath.setFillType(Path.FillType.WINDING); // alternative: Path.FillType.EVEN_ODD
	        scratchRect = new RectF();

	        buildHandPaths();

	        timeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
	        timeTextPaint.setStyle(Paint.Style.FILL);
	        timeTextPaint.setTextAlign(Paint.Align.CENTER);

	        // The stroke paint copies the text paint's flags, fill style and centre alignment;
	        // only width, size and colour differ.
	        timeTextStrokePaint = new Paint(timeTextPaint);
	        timeTextStrokePaint.setStrokeWidth(1);

	        // Hidden at start; drawClock draws the quadrants and countdown text only while
	        // currQuad is visible.
	        currQuad.setVisible(false);
	        nextQuad.setVisible(false);

	        countdownOverlay = new CountdownOverlay(ctx);
	    }
	    

	    private void drawCountdown (Canvas ccv) {
	    	if (paused) return;
	        float cx = faceRect.exactCenterX();
	        float y = faceRect.top + outerRatio * faceRect.height();
	        // Adding 500 ms before the integer divide rounds to the nearest second: 2,499 ms left
	        // gives 2, 2,500 ms gives 3.
	        int remaining = (int) ((countdownEnd - System.currentTimeMillis() + 500)/1000);
	        // A past countdownEnd is only logged; the negative value is still formatted and drawn.
	        if (remaining < 0) {
	        	Log.d("ClockView", "####----                                   ----####");
	        	Log.d("ClockView", "####---- Countdown is NEGATIVE !");
	        	Log.d("ClockView", "####----                                   ----####");
	        }
	        String timeStr = TimeUtil.formatSeconds(remaining);
	        // The darker copy is drawn first and shadowOffset lower, so it shows as a shadow under
	        // the main text.
	        ccv.drawText(timeStr, cx, y + shadowOffset, timeTextStrokePaint);
	        ccv.drawText(timeStr, cx, y, timeTextPaint);
	    }


	    private void drawCurrQuad(Canvas ccv, float minuteAngle) {
		   	if (paused) return;
	        currQuad.drawWithAngle(ccv, minuteAngle);
		}
	    

	    /**
	     * Draws every n-th of 60 positions, 6 degrees apart: every 1 gives 60 ticks, 5 gives 12,
	     * 15 gives 4. Each tick is a quad from radius from to to, spanning tangentially from
	     * shadow to width, all in reference units times scale and centred at (cxi, cyi). Example:
	     * from 309, to 321, width 3, shadow -3 gives a bar 12 units long and 6 wide.
	     */
	    private void drawTicks(Canvas ccv, Path path, Paint paint, int color, int every, float cxi, float cyi, float scale, float from, float to, float width, float shadow) {
	    	// Shadow shift in pixels: 0.5 reference units right and 2 down.
	    	float sx = scale*.5f; // shadow offset
	    	float sy = scale*2f;
	    	if (showShadows) {
		        // Outer shadow corners are rescaled onto radius r so the shifted shadow ends on
		        // the outer tick circle instead of spilling past it.
		        float r = to * scale;
		    	path.reset();
		    	for (int i=0; i<60; ++i) {
		    		if ((i % every) != 0) continue; // only every n-th tick
		    		float co = FloatMath.cos((float) Math.PI*i/30);
		    		float si = FloatMath.sin((float) Math.PI*i/30);
		    		path.moveTo(scale*from*co-scale*width*si + sx + cxi, scale*from*si+scale*width*co + sy + cyi);
		    		float px = scale*to*co-scale*width*si + sx;
		    		float py = scale*width*co+scale*to*si + sy;
		    		// px, py are offsets from the centre, so multiplying by r/rp moves the corner
		    		// along its ray to exactly radius r.
		    		float rp = FloatMath.sqrt(px*px+py*py);
		    		px *= r/rp;
		    		py *= r/rp;
		    		path.lineTo(px + cxi, py + cyi);
		    		px = scale*to*co-scale*shadow*si + sx;
		    		py = scale*shadow*co+scale*to*si + sy;
		    		rp = FloatMath.sqrt(px*px+py*py);
		    		px *= r/rp;
		    		py *= r/rp;
		    		path.lineTo(px + cxi, py + cyi);
		    		
		    		// keep the shadow inside the face radius
		    		px = scale*from*co-scale*shadow*si + sx;
		    		py = scale*from*si+scale*shadow*co + sy;
		    		rp = FloatMath.sqrt(px*px+py*py);
		    		if (rp > r) {
		    			px *= r/rp;
		    			py *= r/rp;
		    		}
		    		path.lineTo(px + cxi, py + cyi);
		    		path.close();
		    	}
		    	// All shadows go into one path and are filled in translucent black before any tick
		    	// body.
		    	paint.setColor(0x77000000);
		        ccv.drawPath(path, paint);
	    	}
	    	// Reset so the tick fill below does not include the shadow shapes.
	    	path.reset();
	    	for (int i=0; i<60; ++i) {
	    		if ((i % every) != 0) continue; // only every n-th tick
	    		float co = FloatMath.cos((float) Math.PI*i/30);
	    		float si = FloatMath.sin((float) Math.PI*i/30);
	    		path.moveTo(scale*from*co-scale*width*si + cxi, scale*from*si+scale*width*co + cyi);
	    		path.lineTo(scale*from*co-scale*shadow*si + cxi, scale*from*si+scale*shadow*co + cyi);
	    		path.lineTo(scale*to*co-scale*shadow*si + cxi, scale*to*si+scale*shadow*co + cyi);
	    		path.lineTo(scale*to*co-scale*width*si + cxi, scale*to*si+scale*width*co + cyi);
	    		path.close();
	    	}
	    	paint.setColor(color);
	        ccv.drawPath(path, paint);
		}

	    private void drawNextQuad(Canvas ccv) {
	    	if (paused) return;
	        nextQuad.draw(ccv, new float[0]);
		}
	    
		//
		// Hand paths & matrix
		//
	    private Path hourHandPath, minuteHandPath, secondHandPath;
	    private Matrix handMatrix;

		/**
		 * Hand outlines in reference units, pointing along +x with the pivot at the origin. Hour
		 * and minute hands are built from two semicircles, a tail behind the pivot and a rounded
		 * tip, joined by close; the second hand is the six-vertex outline in handSpine, between x
		 * 300 and 321.
		 */
		private void buildHandPaths() {
			float handSpine[] = { 300,0, 306,8, 320.7f,10, 321,0, 320.7f,-10, 306,-8 };
			RectF scratchRectF = new RectF();
			
			hourHandPath.reset();
			hourHandPath.setFillType(Path.FillType.WINDING);
			scratchRectF.set(-38, -12, -14, 12);
			hourHandPath.addArc (scratchRectF, -90, -180);
			scratchRectF.set(306-136, -8 + 2, 306-124, 8 - 2);
			hourHandPath.arcTo (scratchRectF, 90, -180);
			hourHandPath.close();

			minuteHandPath.reset();
			minuteHandPath.setFillType(Path.FillType.WINDING);
			scratchRectF.set(-43, -10, -23, 10);
			minuteHandPath.addArc (scratchRectF, -90, -180);
			scratchRectF.set(270, -4, 278, 4);
			minuteHandPath.arcTo (scratchRectF, 90, -180);
			minuteHandPath.close();

			secondHandPath.setFillType(Path.FillType.WINDING);
			secondHandPath.reset();
			secondHandPath.moveTo(handSpine[0],handSpine[1]);
			// Starts at vertex 1 because vertex 0 was the moveTo; handSpine.length / 2 gives the 6
			// vertices.
			for (int i=1; i < handSpine.length/2; ++i) {
				secondHandPath.lineTo(handSpine[2*i],handSpine[2*i+1]);
			}
			secondHandPath.close();
		}

		private void releaseReflection () {
	        if (reflectionBitmap != null) {
	        	reflectionBitmap.recycle();
	        	reflectionBitmap = null;
	        }
	        System.gc();
		}
		
		/**
		 * Needs faceRect already set. The old bitmap is freed before the new one is allocated, and
		 * the reflection is scaled so its width equals the face width: a 720-wide drawable on a
		 * 360 px face gives downscale 0.5.
		 */
		private void updateLayout() {
	        Resources res = getResources();
	        float size = faceRect.width();

	        shadowOffset = .01f * size;
	        
	        releaseReflection();

	        currQuad.setBounds(faceRect);
	        nextQuad.setBounds(faceRect);
	        countdownOverlay.setBounds(faceRect);

	        updateTextColors();
	        updateGradient();

	        float downscale = size / res.getDrawable(R.drawable.thm0_6reflect).getIntrinsicWidth();
	        reflectionBitmap = scaleDrawableToBitmap(res.getDrawable(R.drawable.thm0_6reflect), downscale);
		}

		private void updateGradient() {
			float cx = faceRect.exactCenterX();
			// 322/720 of the width matches the disc radius 322·z in drawClock, so the gradient
			// spans the disc edge to edge and clamps outside it.
			float halfwidth = faceRect.width() * 322.f/720.f;
			backgroundShader = new LinearGradient(cx-halfwidth, 0, cx+halfwidth, 0,
                gradientLeft, gradientRight, Shader.TileMode.CLAMP);
		}

		/**
		 * The text fill keeps the left colour's hue with saturation divided by 10 and value 0.9;
		 * the shadow uses the right colour with saturation divided by 5 and value 0.1. Size:
		 * measure "00:00" at 40 px, then scale so it spans 28% of the face width. Example: 100 px
		 * wide at size 40 on a 500 px face gives 40 × 140 / 100 = 56.
		 */
		private void updateTextColors() {
			// Returns early while paused, so colours and size stay as they were until a later
			// call.
			if (paused || faceRect==null) return;
			float[] hsvstart = { 0, 0, 0 };
			float[] hsvend = { 0, 0, 0 };
			Color.colorToHSV(gradientLeft, hsvstart);
			Color.colorToHSV(gradientRight, hsvend);
			hsvstart[1] /= 10;
			hsvstart[2] = .9f;
			hsvend[1] /= 5;
			hsvend[2] = .1f;
			timeTextPaint.setColor(Color.HSVToColor(hsvstart));
			timeTextPaint.setTextSize(40);
			Rect bounds = new Rect();
			timeTextPaint.getTextBounds("00:00", 0, 5, bounds);
			float textSize = 40 * (.28f * faceRect.width()/ bounds.width()); 
			timeTextPaint.setTextSize (textSize);

			timeTextStrokePaint.setTextSize (textSize);
			timeTextStrokePaint.setColor(Color.HSVToColor(hsvend));
		}

		//
		// Public helpers
		//
		public void pause() {
			paused  = true;
		}

		public void setGradientColors(int left, int right) {
			gradientLeft = left;
			gradientRight = right;
			updateTextColors();
			updateGradient();
			invalidate();
		}

		/**
		 * Both times go to currQuad, then nextQuad is realigned to the new current range.
		 */
		public void setQuadrantAngles(long todaysStart, long todaysStop) {
			currQuad.setStart (todaysStart);
			currQuad.setEnd (todaysStop);
			nextQuad.alignTo(currQuad);
			invalidate();
		}

		/**
		 * Angles come from the seconds value of TimeUtil.currentSeconds; -90 turns canvas angle 0
		 * (pointing right) to 12 o'clock, and positive angles turn clockwise on screen. Example:
		 * kronos = 10,800 gives hourAngle = -90 + 360 × 10800 / 43200 = 0, pointing at 3. Angles
		 * grow past 360 and only their value modulo 360 matters to rotation.
		 */
		public void	drawClock (Canvas ccv, boolean clearfirst) {
			long kronos = TimeUtil.currentSeconds();
	        float hourAngle2 = -90 + 360f * kronos / (12*60*60);
	        float minuteAngle2 = -90 + 360f * kronos / (60*60);
	        float secondAngle2 = -90 + 360f * kronos / 60;
	        
	        float hourAngle = hourAngle2;
	        float minuteAngle = minuteAngle2;
	        float secondAngle = secondAngle2;
			
			float cx = faceRect.exactCenterX(); 
			float cy = faceRect.exactCenterY();
	        // Example: a 360 px face gives z = 0.5, so the disc radius 322 units becomes 161 px.
	        float z = faceRect.width()/720f; // scaling factor

	        if (clearfirst) {
	        	// CLEAR mode wipes pixels to transparent whatever colour is passed.
	        	ccv.drawColor(0x00FFFFFF, PorterDuff.Mode.CLEAR);
	        }

	        facePaint.setColor(0xFFFFFFFF);
	        if (backgroundShader != null) facePaint.setShader(backgroundShader);

	        scratchRect.set(cx - 322*z, cy - 322*z, cx + 322*z, cy + 322*z);
            ccv.drawOval(scratchRect, facePaint);
            
            // The shader is removed so every later fill with facePaint uses its plain colour.
            facePaint.setShader(null);

	        if (countdownOverlay != null) {
	        	if (countdownEnabled) {
	        		countdownOverlay.draw(ccv);
	        	}
	        }
	        // The next quadrant is drawn before the current one so the current arc lies on top.
	        if (currQuad.isVisible()) {
	        	if (countdownShow) {
	        		drawCountdown(ccv);
	        	}
	        	drawNextQuad(ccv);
	        	drawCurrQuad(ccv, minuteAngle);
	        }

	        // Three layers, every tick, every 5th and every 15th, each longer and wider, drawn in
	        // that order so larger ticks cover smaller ones.
	        if (showTicksSparse) 	drawTicks(ccv, scratchPath, facePaint, 0xFFCCCCCC, 1,  cx, cy, z, 313, 321, 1, -1);
	        if (showTicksMedium)	drawTicks(ccv, scratchPath, facePaint, 0xFFEEEEEE, 5,  cx, cy, z, 309, 321, 3, -3);
	        if (showTicksDense) 	drawTicks(ccv, scratchPath, facePaint, 0xFFFFFFFF, 15, cx, cy, z, 295, 321, 5, -5);

	        
	        // preScale then preRotate makes points rotate first, then scale, then move to the
	        // centre. The shadow copy is moved 9 units down; the next postTranslate undoes it for
	        // the white hand.
	        handMatrix.reset ();
	        handMatrix.preScale (z, z);
	        handMatrix.preRotate (hourAngle);
	        handMatrix.postTranslate(cx, cy + 9*z);

	        if (showShadows) {
	        	hourHandPath.transform (handMatrix, scratchPath);
	        	facePaint.setColor(0x77000000);
	        	ccv.drawPath (scratchPath, facePaint);
	        }
	        
	        handMatrix.postTranslate(0, -9*z); // local undo
	        hourHandPath.transform (handMatrix, scratchPath);

	        facePaint.setColor(0xFFFFFFFF);
	        ccv.drawPath (scratchPath, facePaint);

	        handMatrix.reset ();
	        handMatrix.preScale (z, z);
	        handMatrix.preRotate (minuteAngle);
	        handMatrix.postTranslate(cx, cy + 11*z);
	        
	        if (showShadows) {
	        	minuteHandPath.transform (handMatrix, scratchPath);
	        	facePaint.setColor(0x77000000);
	        	ccv.drawPath (scratchPath, facePaint);
	        }

	        handMatrix.postTranslate(0, -11*z); // local undo
	        minuteHandPath.transform (handMatrix, scratchPath);
	        
	        facePaint.setColor(0xFFFFFFFF);
	        ccv.drawPath (scratchPath, facePaint);
	        
			if (showSecondHand) { 
	        handMatrix.reset ();
	        handMatrix.preScale (z, z);
	        handMatrix.preRotate (secondAngle);
	        handMatrix.postTranslate(cx, cy + 2*z);
	        
	        if (showShadows) {
	        	secondHandPath.transform (handMatrix, scratchPath);
	        	facePaint.setColor(0x77000000);
	        	ccv.drawPath (scratchPath, facePaint);
	        }

	        handMatrix.postTranslate(0, -2*z); // local undo
	        secondHandPath.transform (handMatrix, scratchPath);
	        
	        facePaint.setColor(0xFFFFFFFF);
	        ccv.drawPath (scratchPath, facePaint);
	       }
	          
	        // A small translucent dot of radius 3 units marks the pivot over the hands.
	        facePaint.setColor(0x77000000);
	        scratchPath.reset();
	        scratchPath.addCircle(cx, cy, 3*z, Path.Direction.CCW);
	        ccv.drawPath (scratchPath, facePaint);

	        if (showFaceBitmap) {
	        // The bitmap's width equals the face width, so placing it at the face's top-left
	        // corner aligns it with the disc.
	        ccv.drawBitmap(reflectionBitmap, faceRect.left, faceRect.top, null);
	        }
	        
	        if (showBezel) {
	        scratchPath.reset ();
	        // ring between two ovals of opposite direction
	        scratchRect.set(cx - 326.5f*z, cy - 326.5f*z, cx+326.5f*z, cy + -1 + 326.5f*z);
	        scratchPath.addOval(scratchRect, Path.Direction.CCW);
	        scratchRect.set(cx - 320*z, cy - 320*z, cx+320*z, cy + -1 + 320*z);
	        scratchPath.addOval(scratchRect, Path.Direction.CW);
	        facePaint.setColor(0xFF999999);
	        ccv.drawPath (scratchPath, facePaint);
	        }
		}

		//
		// Public Helpers - Custom & Standard
		//
		
		public void setCountdownStyle(boolean bgEllipse, int color) {
			countdownOverlay.setBackgroundEllipse (bgEllipse);
			countdownOverlay.setColor (color);
		}

		/**
		 * A restart happens when forced or when AppData has a pending request; only the unforced
		 * path clears that flag, so a forced restart leaves a pending request for a later call.
		 */
		public void setCountdownEnabled (boolean enabled, boolean force) {
			countdownEnabled = enabled;
			if (countdownEnabled) {
		        if (force || AppData.countdownOverlayRestartPending) {
		        	if (!force) AppData.countdownOverlayRestartPending = false;
		        	countdownOverlay.restart();
		        }
			}
		}
		
		/**
		 * Maps dense to the medium ticks (every 5th) and superDense to the longest ticks (every
		 * 15th); no invalidate follows.
		 */
		public void setTicksVisible (boolean bezel, boolean bitmap, boolean sparse, boolean dense, boolean superDense ) {
			showBezel = bezel;
			showFaceBitmap = bitmap;
			showTicksSparse = sparse;
			showTicksMedium = dense;
			showTicksDense = superDense;
		}

		
		public void resume() {
			paused = false;
			// No invalidate; the next redraw requested elsewhere resumes drawing.
			resumed = true;
		}
		
		public Quadrant getCurrQuad() {
			return currQuad;
		}


		public Quadrant getNextQuad() {
			return nextQuad;
		}

	    //
	    // View callbacks
	    //
		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			// onDetachedFromWindow recycles the reflection, so it is rebuilt on reattach once the
			// view has a width.
			if (reflectionBitmap == null && getWidth() > 0) updateLayout();
		}

		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			releaseReflection ();
		}


	    @Override
	    protected void onDraw(Canvas canvas) {
	    	if (paused) return;
	    	drawClock(canvas, false);
	    }

	    @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        // Takes both spec sizes as they are; onSizeChanged then fits a square face inside
	        // them.
	        int size  = MeasureSpec.getSize(widthMeasureSpec);
	        int anotherSize = MeasureSpec.getSize(heightMeasureSpec);
	        setMeasuredDimension(size, anotherSize);
	    }
	    

	    @Override
	    public void onRestoreInstanceState(Parcelable state) {
	        // Reads the same keys onSaveInstanceState writes, with the superclass state nested
	        // under "instanceState"; any other Parcelable goes straight to super.
	        if (state instanceof Bundle) {
	            Bundle bundle = (Bundle) state;

	            gradientLeft = bundle.getInt("mBgGradLeft");
	            gradientRight = bundle.getInt("mBgGradRight");

	            quadrantVisible = bundle.getBoolean("mShowQuadrant");
	            quadrantColor = bundle.getInt("mQuadrantColor");
	            quadrantStartAngle = bundle.getFloat("mQuadrantStartAngle");
	            quadrantEndAngle = bundle.getFloat("mQuadrantEndAngle");

	            nextQVisible = bundle.getBoolean("mShowNextQ");
	            nextQFill = bundle.getBoolean("mFillNextQ");
	            nextQColor = bundle.getInt("mNextQColor");
	            nextQEndAngle = bundle.getFloat("mNextQEndAngle");

	            super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
	            return;
	        }

	        super.onRestoreInstanceState(state);
	    }

	    @Override
	    public Parcelable onSaveInstanceState() {
	        Bundle bundle = new Bundle();
	        bundle.putParcelable("instanceState", super.onSaveInstanceState());
	        bundle.putInt("mBgGradLeft", gradientLeft);
	        bundle.putInt("mBgGradRight", gradientRight);
	        bundle.putBoolean("mShowQuadrant", quadrantVisible);
	        bundle.putInt("mQuadrantColor", quadrantColor);
	        bundle.putFloat("mQuadrantStartAngle", quadrantStartAngle);
	        bundle.putFloat("mQuadrantEndAngle",  quadrantEndAngle);
	        bundle.putBoolean("mShowNextQ", nextQVisible);
	        bundle.putBoolean("mFillNextQ", nextQFill);
	        bundle.putInt("mNextQColor", nextQColor);
	        bundle.putFloat("mNextQEndAngle", nextQEndAngle);
	        return bundle;
	    }

	    @Override
	    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
	        super.onSizeChanged(w, h, oldw, oldh);
	        if (w < 0 || h < 0)
	         return;

	        // Fits the largest square into the area inside the padding and centres it. Example: a
	        // 400 × 300 area with no padding gives side 300, ox 50, oy 0. The face is then inset
	        // by widgetMargin/200 of the side: margin 20 on 300 gives 30 px per side, a 240 px
	        // face.
	        Rect rect = new Rect(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
	        int margin = 0;
	        int side = 0;
	        int ox=rect.left;
	        int oy=rect.top;

	        side = (rect.width()<rect.height()) ? rect.width() : rect.height();
	        ox += (rect.width()-side)/2;
	        oy += (rect.height()-side)/2;
	        frameRect.set (ox, oy, ox+side, oy+side);

	        margin = (int)((float)widgetMargin/200*(float)frameRect.width());
	        faceRect.set (frameRect.left + margin, frameRect.top + margin,
        			frameRect.right - margin, frameRect.bottom - margin);
	   
	        updateLayout();
	    }




		// Public accessors

		public void setCountdownEnd (long whenSeconds) {
			// Seconds become milliseconds to match System.currentTimeMillis in drawCountdown.
			countdownEnd = whenSeconds*1000;
		}
		
		public void setCountdownShow (boolean flag) {
			countdownShow = flag;
			invalidate();
		}
		
		public void setNextQColor(int color) {
			nextQuad.setColor(color);
			invalidate();
		}
		

		public void setNextQEndAngle(long timeSeconds) {
			nextQuad.setEnd(timeSeconds);
			nextQuad.alignTo(currQuad);
			invalidate();
		}

		public void setNextQFill(boolean flag) {
			nextQuad.setFill(flag);
			invalidate();
		}
		
		
		public void setNextQStartAngle (long timeSeconds) {
			nextQuad.setStart(timeSeconds);
			nextQuad.alignTo(currQuad);
			invalidate();
		}
		
		public void setNextQVisible(boolean flag) {
			nextQuad.setVisible(flag);
			invalidate();
		}

		public void setQuadrantColor(int color) {
			currQuad.setColor(color);
			updateTextColors();
			invalidate();
		}
		
		public void setQuadrantVisible(boolean flag) {
			currQuad.setVisible(flag);
			invalidate();
		}
		
		public void setShowSecondHand(boolean flag) {
			showSecondHand = flag;
			invalidate();
		}
		
		public void setShowShadows(boolean flag) {
			showShadows = flag;
			invalidate();
		}
		
		/**
		 * Uses the given frame as it is, without centring or squaring, and applies the same margin
		 * rule as onSizeChanged.
		 */
		public void setSquareBounds(Rect newFrameRect) {
			frameRect.set(newFrameRect);
			int margin = 0;
			margin = (int)((float)widgetMargin/200*(float)frameRect.width());
			faceRect.set (frameRect.left + margin, frameRect.top + margin,
					frameRect.right - margin, frameRect.bottom - margin);
	        
			updateLayout();
			invalidate();
		}

		// clamped to 0..50
	    public void setWidgetMargin(int mgn) {
	    	// At 50 the inset is 50/200, a quarter of the frame width on each side, leaving a face
	    	// half as wide. faceRect is always recomputed, but updateLayout runs only when the
	    	// value changed, and nothing invalidates.
	    	if (mgn > 50) mgn = 50;
	    	if (mgn < 0) mgn = 0;
	    	int old = widgetMargin;
	    	widgetMargin = mgn;
	    	int margin = (int)((float)widgetMargin/200*(float)frameRect.width());
        	faceRect.set (frameRect.left + margin, frameRect.top + margin,
        			frameRect.right - margin, frameRect.bottom - margin);
	    	
	    	if (old != widgetMargin) {
	    		updateLayout();
	    	}
	    }

}
