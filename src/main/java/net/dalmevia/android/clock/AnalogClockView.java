/*
 * Renders an analog clock with countdown arcs onto an Android Canvas, projecting angles onto a
 * tilted ellipse through a shared PolarProjection. Setters such as setSize, setPadding and
 * setDimLevel mark layoutDirty. recomputeLayout then derives the center, radii, paint sizes and
 * projection segments and sets backgroundDirty. While that flag is set, draw re-burns the face and
 * an overlay (ticks, glow, border ring) into two bitmaps. Each draw call then stacks the face
 * bitmap, countdown shadows and arcs, preview arcs, the sweep shadow, the hands, the timer text
 * and finally the overlay. draw does nothing until polar.ready, which in this class only
 * recomputeLayout sets, so a setSize with a non-zero size has to run first.
 */
package net.dalmevia.android.clock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;

import net.dalmevia.android.libs.NumberUtils;
import net.dalmevia.android.libs.logging.Logger2;
import net.dalmevia.android.libs.ui.Views.ClockRenderer;
import net.dalmevia.android.libs.ui.Views.PolarProjection;

import java.util.Calendar;

/** Analog clock view. */
public final class AnalogClockView implements ClockRenderer {
    
    /**
     * View size in pixels; the 400 defaults match the 400-unit design size that faceSize / 400 and
     * dialRadius / 200 scale against.
     */
    float viewWidth = 400.0f;
    float viewHeight = 400.0f;
    float faceSize = 400.0f;
    /**
     * Face size the bitmaps were last created for; 0 makes the first burn allocate them.
     */
    float lastFaceSize = 0.0f;
    float ringRadius = 200.0f;
    float dialRadius = 200.f;
    float scale = 1f;
    float centerX = 200.0f;
    float centerY = 200.0f;
    float centerDotRadius = 13.0f;
    float paddingBottom = 0.0f;
    float paddingTop = 0.0f;
    float paddingLeft = 0.0f;
    float paddingRight = 0.0f;
    /**
     * While true, the next draw redraws both bitmaps and clears it; recomputeLayout sets it at the
     * end of each layout.
     */
    boolean backgroundDirty = true;
    /**
     * Static face (gradient, line shadow, glow) blitted under everything at the start of each
     * frame.
     */
    Bitmap faceBitmap;
    /**
     * Ticks, inner glow and border ring, blitted over the hands at the end of each frame outside
     * ambient mode.
     */
    Bitmap overlayBitmap;
    /**
     * Raised by every setter that changes geometry; cleared at the start of recomputeLayout so the
     * work runs once per change.
     */
    public boolean layoutDirty = true;
    /**
     * Cached local-day start used by normalizeToDay; 0 makes the first call with a current time
     * rebuild it.
     */
    long dayStartMillis = 0;
    long timeMillis;
    Calendar calendar = Calendar.getInstance();
    /**
     * The constructor replaces this instance before the countdowns and the sweep shadow receive
     * it, so all of them share one projection and the center and tilt that recomputeLayout writes
     * into it.
     */
    public PolarProjection polar = new PolarProjection();
    public Countdown optionalCountdown = null;
    public Countdown primaryCountdown;
    public Countdown secondaryCountdown;
    float handWidth = 6.5f;
    public int handColor;
    Paint handPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint handShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint secondHandShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint minorTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint majorTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint quarterTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint digitPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
    Paint digitOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
    Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    /**
     * Reused for the minute hand, countdown shadow bands, clip shapes, the glow shape and the
     * timer text; draw relies on the minute hand being painted before the text path overwrites it.
     */
    Path scratchPath = new Path();
    Path hourHandPath = new Path();
    Path secondHandPath = new Path();
    Path facePath = new Path();
    RectF ovalRect = new RectF();
    /**
     * Set by recomputeLayout: the blurred line shadow under the face is drawn only with shadows
     * on, a visible face and no subdials.
     */
    boolean gradientShadow = true;
    /**
     * False only in display mode 2, where no shadow room is reserved around the face.
     */
    boolean faceVisible = true;
    private boolean ambientMode = false;
    private boolean initialized = true;
    public boolean flatMode = false;
    SweepShadow sweepShadow;
    public Context context;
    /** Fixed time spans of the settings previews; the long break arc is created on first use. */
    public ClockArc pomodoroArc;
    public ClockArc breakArc;
    public ClockArc longBreakArc = null;
    public boolean roundnessLocked = false;
    
    /**
     * Hands one PolarProjection to both countdowns and the sweep shadow and sets the paints to
     * white; sizes that depend on the face, such as stroke widths, shadow layers and text size,
     * are set later by recomputeLayout.
     */
    public AnalogClockView() {
        polar = new PolarProjection();
        primaryCountdown = new Countdown(polar);
        secondaryCountdown = new Countdown(polar);
        sweepShadow = new SweepShadow(polar);
        pomodoroArc = new ClockArc(context);
        breakArc = new ClockArc(context);
        
        // Countdowns start inactive, so draw skips their arcs and keeps the timer text hidden
        // until primaryCountdown.active is set.
        primaryCountdown.active = false;
        secondaryCountdown.active = false;
        handPaint.setColor(Color.WHITE);
        handPaint.setStrokeWidth(1);
        minorTickPaint.setColor(Color.WHITE);
        majorTickPaint.setColor(Color.WHITE);
        quarterTickPaint.setColor(Color.WHITE);
        digitPaint.setStyle(Paint.Style.FILL);
        digitPaint.setTextAlign(Paint.Align.CENTER);
        digitPaint.setColor(Color.WHITE);
        digitPaint.setStrokeWidth(1);
        digitOutlinePaint.setStyle(Paint.Style.STROKE);
        digitOutlinePaint.setTextAlign(Paint.Align.CENTER);
        // Translucent black outline, stroked under the digit fill outside ambient mode; its width
        // comes from scale in recomputeLayout.
        digitOutlinePaint.setColor(0x99000000);
        
        glowPaint.setStyle(Paint.Style.FILL);
    }
    
    // --- drawable hands ---
    
    // returns the length of the hand
    private float buildHandPath(boolean onEllipse, Path path, float angle, float radius, float hw) {
        // Converts the clock angle (clockwise from 12) to the math angle (counterclockwise from 3
        // o'clock) used by the trig below; e.g. a minute angle of 90, quarter past, gives 0 and
        // points right, since y is centerY minus radius times sine.
        float drawAngle = 90 - angle;
        // After either branch the code reads polar.result slots 1 to 5 the same way: x, y, length,
        // cosine and sine of the tip.
        if (onEllipse) {
            polar.computePoint(drawAngle, radius);
        } else {
            // point on the untilted circle
            while (drawAngle < 0) {
                drawAngle += 360;
            }
            if (drawAngle >= 360) {
                drawAngle %= 360;
            }
            int segment = polar.segmentOf(drawAngle);
            double radians = Math.toRadians(drawAngle);
            float cos = (float) Math.cos(radians);
            float sin = (float) Math.sin(radians);
            polar.result[0] = segment;
            polar.result[1] = radius * cos + polar.centerX;
            polar.result[2] = polar.centerY - radius * sin;
            polar.result[3] = radius;
            polar.result[4] = cos;
            polar.result[5] = sin;
        }
        float x = polar.result[1];
        float y = polar.result[2];
        // (xcos, ysin) is the tip direction turned by 90 degrees and scaled to the half width hw,
        // which gives the two base corners at the center on either side of the hand.
        float xcos = -polar.result[5] * hw;
        float ysin = polar.result[4] * hw;
        path.reset();
        path.moveTo(centerX - xcos, centerY + ysin);
        ovalRect.set(x - hw, y - hw, x + hw, y + hw);
        // Sweeps a half circle of radius hw around the tip, so the hand ends in a rounded cap
        // before the path runs back to the opposite base corner.
        path.addArc(ovalRect, angle, -180);
        path.lineTo(centerX + xcos, centerY - ysin);
        path.lineTo(centerX - xcos, centerY + ysin);
        path.close();
        // Returns the length held in slot 3, which draw uses to make the hour hand 0.785 of the
        // projected minute hand.
        return polar.result[3];
    }
    
    /**
     * Returns wall-clock milliseconds since the cached day start. Calendar work runs only when
     * timeMillis is 24 h or more away from dayStartMillis.
     */
    private long normalizeToDay(long timeMillis) {
        if (Math.abs(timeMillis - dayStartMillis) >= 24*60*60*1000) {
            // The rebuilt day start is local midnight plus 1 ms of the day containing timeMillis.
            calendar.setTimeInMillis(timeMillis);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 1);
            dayStartMillis = calendar.getTimeInMillis();
        }
        // Subtracting the day start gives elapsed time, and the difference of the zone offsets at
        // both instants adds any daylight-saving shift; e.g. an offset one hour larger now than at
        // the day start adds 3,600,000 ms. Since the cache is only refreshed at 24 h away, callers
        // reduce the result with modulo so the angles still wrap.
        return timeMillis - dayStartMillis + calendar.getTimeZone().getOffset(timeMillis) - calendar.getTimeZone().getOffset(dayStartMillis);
    }
    
    /**
     * Computes tick points only for minutes 0 to 7 (up to 42 degrees) and lets drawTick mirror
     * each into all eight octants, which yields all 60 minute positions.
     */
    private void drawTicks(Canvas canvas) {
        // Angle from the horizontal, atan(1 - tilt), beyond which tick points come from the
        // quadratic instead of the plain dial radius; with the default tilt 0.0999 it is about
        // 41.99 degrees, cosine about 0.7432.
        double limit = Math.cos(Math.atan(1-tilt));
        double drop = dialRadius * tilt;
        double h = dialRadius - drop;
        double c = h*h - dialRadius*dialRadius + 2f*dialRadius*h;
        // The finest enabled tick kind sets the step: minor ticks need every minute, major every
        // fifth, quarter only minute 0, whose mirrors also give minutes 15, 30 and 45.
        int interval = showMajorTicks ? 5 : 15;
        if (showMinorTicks) {
            interval = 1;
        }
        for (int i = 0; i < 8; i += interval) {
            double theta = i * (Math.PI / 30.0);
            double cosTheta = Math.cos(theta);
            double Y = Math.tan(theta);
            // find x,y coordinates on elipsis
            float x;
            // With the default tilt, minutes 0 to 6 (up to 36 degrees) keep x at dialRadius, and
            // minute 7 (42 degrees, cosine 0.7431) takes the larger root of the quadratic.
            if (cosTheta < limit) {
                double a = (1.0 + Y*Y);
                double b = -2.0 * h * (1.0 + Y);
                x = (float) ((-b + Math.sqrt(b*b - 4.0*a*c)) / 2.0 / a);
            } else {
                x = dialRadius;
            }
            // y comes from the ray y = tan(theta) * x, so the point stays on the tick's angle.
            float y = (float) Y * x;
            // Each enabled kind is drawn at the same point with a longer length, 7, 15 and 23
            // design units times scale, so quarter ticks overdraw major ones, which overdraw minor
            // ones.
            if (showMinorTicks) {
                drawTick(canvas, x, y, 7 * scale, minorTickPaint);
            }
            if (showMajorTicks && (i % 5) == 0) {
                drawTick(canvas, x, y, 15 * scale, majorTickPaint);
            }
            if (showQuarterTicks && (i % 15) == 0) {
                drawTick(canvas, x, y, 23 * scale, quarterTickPaint);
            }
        }
    }
        
    // draws the tick mirrored into all eight octants
    private void drawTick(Canvas canvas, float x, float y, float l, Paint p) {
        // Each line runs inward from (x, y) toward the center, ending l short of the point's
        // radius; the first four flip the signs of x and y, and the last four also swap x and y,
        // reflecting across the diagonals.
        float r = (float)Math.sqrt(x*x + y*y);
        float ilen = r - l;
        float sin = y / r;
        float cos = x / r;
        canvas.drawLine(centerX+x, centerY+y, centerX + cos*ilen, centerY + sin*ilen, p);
        canvas.drawLine(centerX+x, centerY-y, centerX+ cos*ilen, centerY - sin*ilen, p);
        canvas.drawLine(centerX-x, centerY+y, centerX - cos*ilen, centerY + sin*ilen, p);
        canvas.drawLine(centerX-x, centerY-y, centerX - cos*ilen, centerY - sin*ilen, p);

        canvas.drawLine(centerX+y, centerY+x, centerX + sin*ilen, centerY + cos*ilen, p);
        canvas.drawLine(centerX+y, centerY-x, centerX + sin*ilen, centerY - cos*ilen, p);
        canvas.drawLine(centerX-y, centerY+x, centerX - sin*ilen, centerY + cos*ilen, p);
        canvas.drawLine(centerX-y, centerY-x, centerX - sin*ilen, centerY - cos*ilen, p);
    }
    
    /**
     * Tilt of the projection; recomputeLayout copies it into polar, and flatMode overrides it with
     * 0.999 there.
     */
    public float tilt = 0.0999f;
    public int gradientRotation = 0;
    public boolean showMinorTicks = false;
    public boolean showMajorTicks = false;
    public boolean showQuarterTicks = true;
    public boolean shadowsEnabled = true;
    public boolean subdialsEnabled = false;
    /**
     * Display modes used here: 0 disables dimming, 1 hides the second hand and timer text, 2 hides
     * the face and shrinks the dial.
     */
    public int displayMode = 0;
    private int unusedCounter = 0;
    private boolean unusedFlagA = false;
    private boolean unusedFlagB = false;
    
    // background/face
    private int defaultGradientColor = 0xff3d3d3d;
    /**
     * Face gradient colors; when both are fully opaque, ticks, countdowns and preview arcs are
     * clipped to the face.
     */
    public int gradientStartColor = defaultGradientColor;
    public int gradientEndColor = defaultGradientColor;
    
    int defaultHourColor = 0xFFFFF9A7, defaultMinuteColor = 0xFF42BFB2, defaultSecondColor =  0xFF0F9A8B, defaultShadowColor = 0xFFFFF9A7;
    int defaultRingColor = 0xFF42BFB2;
    
    /**
     * Rebuilds all size-dependent state from view size, padding, dim level, display mode and the
     * shadow and subdial options, then marks the background dirty; it does nothing unless
     * layoutDirty is set.
     */
    private void recomputeLayout() {
        if (layoutDirty) {
            layoutDirty = false;
            if (flatMode) {
                tilt = 0.999f;
            }
            float widthWithPadding = viewWidth - (paddingLeft + paddingRight); 
            float heightWithPadding = viewHeight - (paddingTop + paddingBottom);
            // Dim level shrinks the face; e.g. a 400 by 400 view with no padding and dimLevel 50
            // gives faceSize 200.
            faceSize = Math.min(widthWithPadding, heightWithPadding) * (100f-dimLevel) / 100f;
            centerX = widthWithPadding / 2f + paddingLeft;
            centerY = heightWithPadding / 2f + paddingTop;
            float s = faceSize / 400.0f;
            float offsetBottom = 0, offsetTop = 0;
            gradientShadow = false;
            faceVisible = displayMode != 2;
            // Shadows reserve room around the face and lift the center by half the bottom offset;
            // e.g. faceSize 400 (s = 1) without subdials gives offsets 20 and 15, centerY 192.5,
            // ringRadius (400 - 20) / 2 = 190, dialRadius 190 outside mode 2, and scale 0.95.
            if (shadowsEnabled && faceVisible) {
                if (subdialsEnabled) {
                    offsetTop = 14f;
                    offsetBottom = 10.5f;
                } else {                    
                    offsetTop = 20f;
                    offsetBottom = 15f;                    
                }
                centerY -= offsetBottom / 2.0f * s;
                gradientShadow = !subdialsEnabled;
            }
            if (subdialsEnabled) {
                offsetTop += 5f;
                offsetBottom += 5f;
            }
            float offset = Math.max(offsetTop, offsetBottom) * s;
            ringRadius = (faceSize - offset) / 2.0f;
            {
                float extraOffset = 0;
                // In display mode 2 the extra 16 design units leave dialRadius 8 * s inside
                // ringRadius.
                if (displayMode == 2) {
                    extraOffset = 16f*s;
                }
                dialRadius    = (faceSize - (offset + extraOffset)) / 2.0f;
            }
            // scale maps the 200-unit design radius onto the dial, so every length below that is
            // multiplied by scale follows the dial size.
            scale = dialRadius / 200f;
            
            // pass new center and tilt to the projection
            polar.centerX = centerX;
            polar.centerY = centerY;
            polar.tilt = tilt;
            // Stores segment bounds at atan(1 - tilt) on either side of 0, 90, 180, 270 and 360
            // degrees in the projection; with tilt 0.0999 each bound lies about 41.99 degrees from
            // its axis.
            float limitAngle = (float) Math.toDegrees(Math.atan(1.0f - polar.tilt));
            polar.segmentAngles[0] = -limitAngle;
            polar.segmentAngles[1] = limitAngle;
            polar.segmentAngles[2] = 90.0f - limitAngle;
            polar.segmentAngles[3] = 90.0f + limitAngle;
            polar.segmentAngles[4] = 180.0f - limitAngle;
            polar.segmentAngles[5] = 180.0f + limitAngle;
            polar.segmentAngles[6] = 270.0f - limitAngle;
            polar.segmentAngles[7] = 270.0f + limitAngle;
            polar.segmentAngles[8] = 360.0f - limitAngle;
            polar.segmentAngles[9] = limitAngle + 360.0f;
            // Only once this flag is set does draw do anything, including calling recomputeLayout
            // for later changes.
            polar.ready = true;
            
            // scaled stuff
            {
                facePath.reset();
                // Face outline: the full ellipse at ringRadius, reused for the face fill, its
                // shadow and both glows.
                polar.appendArc(facePath, 359.999f, 0, ringRadius, false);
                facePath.close();
                // pass new center, radius
                sweepShadow.centerX = centerX;
                sweepShadow.centerY = centerY;
                sweepShadow.innerRadius = 118f * scale;
                sweepShadow.outerRadius = 132f * scale;
                // Rebuilds the sweep gradient only when the hand color changed or no shader exists
                // yet, so an unchanged color keeps its shader across layouts.
                if (handColor != sweepShadow.color || sweepShadow.paint.getShader() == null) {
                    sweepShadow.color = handColor;
                    SweepGradient gradient = new SweepGradient(sweepShadow.centerX, sweepShadow.centerY, 0x8ffffff & handColor, handColor);
                    sweepShadow.paint.setShader(gradient);
                }

                minorTickPaint.setStrokeWidth(1.5f * scale); 
                majorTickPaint.setStrokeWidth(3f * scale);
                quarterTickPaint.setStrokeWidth(6f * scale);
                centerDotRadius = 12.0f * scale;
                // Countdown rings span 150 to 200 design units; draw uses the same radii for the
                // countdown shadows and the preview arcs.
                primaryCountdown.setRadii(scale * 150, scale * 200);
                secondaryCountdown.setRadii(scale * 150, scale * 200);
                if (optionalCountdown != null) {
                    optionalCountdown.setRadii(scale * 150, scale * 200);
                }
                
                // With shadows off the layers are reset to zero radius, since each paint keeps a
                // layer set by an earlier layout.
                if (shadowsEnabled) {
                    handShadowPaint.setShadowLayer(14f * scale, 0, 7f * scale, 0x44000000);
                    secondHandShadowPaint.setShadowLayer(3f * scale, 0, 2f * scale, 0x44000000);
                    minorTickPaint.setShadowLayer(4f * scale, 0, 2f * scale, 0x44000000);
                    majorTickPaint.setShadowLayer(4f * scale, 0, 2f * scale, 0x44000000);
                    quarterTickPaint.setShadowLayer(4f * scale, 0, 2f * scale, 0x44000000);
                } else {
                    handShadowPaint.setShadowLayer(0, 0, 0, 0);
                    secondHandShadowPaint.setShadowLayer(0, 0, 0, 0);
                    minorTickPaint.setShadowLayer(0, 0, 0, 0);
                    majorTickPaint.setShadowLayer(0, 0, 0, 0);
                    quarterTickPaint.setShadowLayer(0, 0, 0, 0);
                }
                
                glowPaint.setColor(0x44000000);
                glowPaint.setMaskFilter(new BlurMaskFilter(7f * scale, BlurMaskFilter.Blur.NORMAL));
                digitOutlinePaint.setStrokeWidth(7f * scale);
                
                // Fits "00:00" to 0.71 of the dial radius by measuring at size 100 and scaling
                // linearly; e.g. a measured width of 250 with dialRadius 190 gives k of about 0.54
                // and a text size of about 54.
                digitPaint.setTextSize(100);
                Rect bounds = new Rect();
                digitPaint.getTextBounds("00:00", 0, 5, bounds);
                float x = (float)(bounds.width());
                float k = (this.dialRadius * 0.71f) / x;
                digitPaint.setTextSize(100*k);
                digitOutlinePaint.setTextSize(100*k);      
                backgroundDirty = true;
            }
        }
    }
    
    boolean showSecondHand = true;
    public boolean showGlow = false;
    boolean showTimerText = true;
    /**
     * Face shrink in percent, 0 to 50, applied in recomputeLayout.
     */
    int dimLevel = 0;
    public boolean showSweep = true;
    boolean unusedFlagCSigh = true;
    
    /**
     * Display mode 1 is set before the setters run because both force their flag off while the
     * mode is 1; the new layout applies on the next draw.
     */
    public final void enterAmbientMode() {
        displayMode = 1;
        setShowSecondHand(false);
        setShowTimerText(false);
        layoutDirty = true;
    }
    
    public final void setDimLevel(int percent) {
        // NumberUtils.clamp bounds the percent by 0 and 50; the mode check runs at call time, so a
        // later mode change does not restore a value zeroed here in mode 0.
        dimLevel = NumberUtils.clamp(0, percent, 50);
        if (displayMode == 0) {
            dimLevel = 0;
        }
        layoutDirty = true;
    }
    
    @Override
    public final void setSize(int width, int height) {
        // A zero width or height is ignored and the previous size kept; otherwise layout runs at
        // once, which is what first sets polar.ready.
        if (width != 0 && height != 0) {
            viewWidth = (float)width;
            viewHeight = (float)height;
            layoutDirty = true;
            recomputeLayout();
        }
    }

    @Override
    public final void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = (float)left;
        paddingTop = (float)top;
        paddingRight = (float)right;
        paddingBottom = (float)bottom;
        Logger2.debug("Got padding: %d,%d x %d,%d", left, top, right, bottom);
        layoutDirty = true;
    }

    /**
     * Saves the canvas and clips it to the face ellipse slightly enlarged (0.1, plus 2.5 design
     * units with subdials, e.g. 2.6 for faceSize 400); each caller must restore exactly once
     * afterwards.
     */
    private void clipToFace(Canvas canvas) {
        float margin = 0.1f;
        if (subdialsEnabled) {
            margin += (2.5f * faceSize / 400f);
        }
        scratchPath.reset();
        polar.appendArc(scratchPath, 359.999f, 0, ringRadius+margin, false);
        canvas.save();
        canvas.clipPath(scratchPath);
    }

    @Override
    public final void draw(Canvas canvas, long timeMillis) {
        if (polar.ready) {
            if (layoutDirty) {
                recomputeLayout();
            }
            // bg/face items
            if (backgroundDirty && backgroundDirty) {
                // Face and overlay are drawn only here, so other frames just blit the two bitmaps.
                backgroundDirty = false;
                // init/recreate bitmaps
                if (lastFaceSize != faceSize || faceBitmap == null || overlayBitmap == null
                        || faceBitmap.getWidth() != (int)viewWidth || faceBitmap.getHeight() != (int)viewHeight) {
                    // Bitmaps cover the whole view and are reallocated when the face size or the
                    // view size changed.
                    lastFaceSize = faceSize;
                    faceBitmap = Bitmap.createBitmap((int)viewWidth, (int)viewHeight, Bitmap.Config.ARGB_8888);
                    overlayBitmap = Bitmap.createBitmap((int)viewWidth, (int)viewHeight, Bitmap.Config.ARGB_8888);
                }
                Canvas faceCanvas = new Canvas(faceBitmap);
                faceCanvas.drawColor(0x00ffffff, PorterDuff.Mode.CLEAR);
                Logger2.debug("burnBackground (gradRoation:%d)", gradientRotation);
                float s = faceSize / 400f;

                // The projected length at 45 degrees becomes the gradient radius xs, and start and
                // end sit opposite each other at that radius; each gradientRotation step turns the
                // gradient by 15 degrees, e.g. 2 puts the end at -30 and the start at 150.
                polar.computePoint(45.0f, ringRadius);
                float xs = polar.result[3];
                float radialAngle = -15*gradientRotation;
                
                polar.computePoint(180+radialAngle, xs);
                float sx = polar.result[1];
                float sy = polar.result[2];
    
                polar.computePoint(radialAngle, xs);
                float ex = polar.result[1];
                float ey = polar.result[2];
    
                // subtle line-shadow gradient
                {
                    if (shadowsEnabled && gradientShadow) {
                        Paint sp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
                        // Shadow alpha scales each gradient color's alpha to at most 63 on black,
                        // e.g. 255 gives 62, so a translucent face gives a fainter shadow.
                        int alphaStart = (int) (Color.alpha(gradientStartColor) / 256f * 63f);
                        int alphaEnd = (int) (Color.alpha(gradientEndColor) / 256f * 63f);
                        int gradientStart = (alphaStart << 24) | 0x00000000;
                        int gradientEnd = (alphaEnd << 24) | 0x00000000;
                        sp.setStyle(Paint.Style.FILL);
                        sp.setShader(new LinearGradient(sx, sy, ex, ey, gradientStart, gradientEnd, Shader.TileMode.CLAMP));
                        sp.setMaskFilter(new BlurMaskFilter(10 * s, BlurMaskFilter.Blur.NORMAL));
                        faceCanvas.save();
                        // The line shadow is the face outline shifted 5 design units down and
                        // blurred by 10.
                        faceCanvas.translate(0, s*5);
                        faceCanvas.drawPath(facePath, sp);                    
                        faceCanvas.restore();
                    }
                }
                
                // main face
                {
                    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
                    p.setStyle(Paint.Style.FILL);
                    p.setShader(new LinearGradient(sx, sy, ex, ey, gradientStartColor, gradientEndColor, Shader.TileMode.CLAMP));
                    faceCanvas.drawPath(facePath, p);
                }
                
                if (showGlow) {
                    Paint rp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
                    // A white radial gradient centered ringRadius below the center, fading to
                    // transparent at 1.2 ringRadius, drawn inside the face path.
                    rp.setShader(new RadialGradient(centerX, centerY+ringRadius, (ringRadius * 1.2f), 0x66ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
                    faceCanvas.drawPath(facePath, rp);
                }
                
                // overlays
                Canvas ovlCanvas = new Canvas(overlayBitmap);
                ovlCanvas.drawColor(0x00ffffff, PorterDuff.Mode.CLEAR);
                
                // With subdials or two fully opaque gradient colors the ticks are clipped to the
                // face; otherwise the clip comes after the ticks, so only the glow is clipped.
                // clipToFace runs exactly once either way, matching the single restore below.
                boolean gradientCoversFace = subdialsEnabled
                    || (((gradientStartColor & 0xff000000) == 0xff000000)
                        && ((gradientEndColor & 0xff000000) == 0xff000000))
                ;
                
                if (gradientCoversFace) {
                    clipToFace(ovlCanvas);
                }
                
                if (showMinorTicks || showMajorTicks || showQuarterTicks) {
                    drawTicks(ovlCanvas);
                }
                if (!gradientCoversFace) {
                    clipToFace(ovlCanvas);
                }
                
                if (showGlow) {
                    // The glow shape is the face outline scaled about the ring's top to 0.6 height
                    // and w width (0.98 at tilt 0.0999); alpha grows with tilt, 32 + 14 = 46 at
                    // the default, while the blur shrinks as tilt nears 1.
                    float w = 0.8f + (0.2f)*(1.0f-tilt);
                    float bottom = centerY - ringRadius;
                    float top = bottom + 2*ringRadius*0.6f;
                    Matrix flip = new Matrix();
                    flip.preScale(w, 0.6f, centerX, centerY-ringRadius);
                    facePath.transform(flip, scratchPath);
                    Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
                    int alpha = 32 + (int)(tilt*144);
                    alpha = (alpha << 24) & 0xff000000;
                    bp.setShader(new LinearGradient(0, bottom+20*scale, 0, top-20*scale, alpha | 0x00ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
                    bp.setMaskFilter(new BlurMaskFilter((80 * scale) * (1.0f-tilt), BlurMaskFilter.Blur.NORMAL));
                    ovlCanvas.drawPath(scratchPath, bp);
                }
                
                // The clip is restored before the border ring except in display mode 2, where the
                // ring is drawn clipped too; exactly one of the two restores runs.
                if (displayMode != 2) {
                    ovlCanvas.restore();
                }
                
                if (subdialsEnabled) {
                    // border ring
                    float margin = (2.5f * faceSize / 400f);
                    // The inner ellipse traced one way and the outer ellipse traced back form a
                    // closed band from ringRadius - 0.5 to ringRadius plus the margin.
                    scratchPath.reset();
                    polar.appendArc(scratchPath, 0f, 359.999f, ringRadius - 0.5f, false);
                    polar.appendArc(scratchPath, 359.999f, 0.0f, ringRadius+margin, true);
                    scratchPath.close();
                    Paint rp = new Paint(Paint.ANTI_ALIAS_FLAG);
                    rp.setStyle(Paint.Style.FILL);
                    rp.setColor(0xffd7d7d7);
                    rp.setStrokeWidth(1);
                    if (shadowsEnabled) {
                        rp.setShadowLayer(7f * scale, 0, 3.5f * scale, 0x44000000);
                    }
                    ovlCanvas.drawPath(scratchPath, rp);
                }
                if (displayMode == 2) {
                    ovlCanvas.restore();                
                }
            }
            {
                this.timeMillis = timeMillis;
                // Ambient mode paints the frame black instead of blitting the face.
                if (ambientMode) {
                    canvas.drawColor(0xff000000);
                } else {
                    // drawBitmap with a null paint blends over the canvas, so without this clear
                    // earlier content stays visible where the face bitmap is transparent.
                    if (displayMode != 0 && !flatMode && tilt > 0) {
                        canvas.drawColor(0x00ffffff, PorterDuff.Mode.CLEAR);
                    }
                    canvas.drawBitmap(faceBitmap, 0, 0, null);
                }
            }
        
            // Same opacity test as for the overlay clip; when true, countdowns and preview arcs
            // stay clipped to the face until the restore after the preview arcs.
            boolean shaded = subdialsEnabled
                || (((gradientStartColor & 0xff000000) == 0xff000000)
                    && ((gradientEndColor & 0xff000000) == 0xff000000))
            ;
            if (shaded) {
                clipToFace(canvas);
            }

            long timeSecs = timeMillis / 1000;
            // Each countdown shadow is the ring band from 150 to 200 design units, shifted 3.5
            // units down and filled with the blurred glow paint; when the secondary countdown is
            // visible the primary band runs on to its end angle, so one shadow covers both.
            if (shadowsEnabled && !ambientMode) {
                canvas.save();
                canvas.translate(0, (3.5f*scale));
                if (primaryCountdown.isVisibleAt(timeSecs)) {
                    float p0 = primaryCountdown.startAngle(timeSecs);
                    float p1 = primaryCountdown.endAngle(timeSecs);
                    if (secondaryCountdown.isVisibleAt(timeSecs)) {
                        p1 = secondaryCountdown.endAngle(timeSecs);
                    }
                    scratchPath.reset();
                    polar.appendArc(scratchPath, p0, p1, 150 * scale, false);
                    polar.appendArc(scratchPath, p1, p0, 200 * scale, true);
                    scratchPath.close();
                    canvas.drawPath(scratchPath, glowPaint);
                }
                
                if (optionalCountdown != null && optionalCountdown.active) {
                    float p0 = optionalCountdown.startAngle(timeSecs);
                    float p1 = optionalCountdown.endAngle(timeSecs);
                    scratchPath.reset();
                    polar.appendArc(scratchPath, p0, p1, 150 * scale, false);
                    polar.appendArc(scratchPath, p1, p0, 200 * scale, true);
                    scratchPath.close();
                    canvas.drawPath(scratchPath, glowPaint);
                }
                canvas.restore();
            }

            // Secondary is drawn first so the primary lies on top; neither is drawn unless the
            // primary is active.
            if (primaryCountdown.active) {
                secondaryCountdown.draw(canvas, timeSecs);
                primaryCountdown.draw(canvas, timeSecs);
            }
            
            if (optionalCountdown != null) {
                optionalCountdown.draw(canvas, timeSecs);
            }

            // Preview arcs are drawn break, long break, pomodoro, so the pomodoro arc lies on top;
            // all use the countdown ring radii.
            breakArc.draw(canvas, polar, 150 * scale, 200 * scale);
            if (longBreakArc != null) {
                longBreakArc.draw(canvas, polar, 150 * scale, 200 * scale);
            }
            pomodoroArc.draw(canvas, polar, 150 * scale, 200 * scale);
            
            if (shaded) {
                canvas.restore();
            }
            float angleSecond, angleMinute, angleHour;
            
            if (!ambientMode && showSweep) {
                // Sweep position covers 12 hours; e.g. 03:00 local gives 10800 / 43200 = 0.25, an
                // angle of 90.
                long sweepTick = (normalizeToDay(timeMillis) / 1000) % (43200);
                float sp = sweepTick / 43200.0f;
                float psangle = sp * 360.0f;
                sweepShadow.draw(canvas, timeMillis / 1000, psangle);
            }
            
            long daySecs = normalizeToDay(timeMillis) / 1000;
            // Angles run clockwise from 12; e.g. 03:15:30 (11730 s) gives second 180, minute 930 /
            // 3600 * 360 = 93 and hour 11730 / 43200 * 360 = 97.75.
            angleSecond = daySecs % 60.0f / 60.0f * 360.0f;
            angleHour = daySecs % 43200 / 3600.0f / 12.0f * 360.0f;
            angleMinute = 360.0f * (daySecs % 3600.0f / 60.0f / 60.0f);
            // The minute hand goes into scratchPath projected on the ellipse; the hour hand uses
            // the untilted circle at 0.785 of the projected minute length, e.g. 109.9 for 140.
            float minuteCeil = buildHandPath(true, scratchPath, angleMinute, scale * 140.0f, handWidth * scale);
            buildHandPath(false, hourHandPath, angleHour, minuteCeil * 0.785f, handWidth * scale);
            if (showSecondHand) {
                secondHandPath.reset();
                // The second hand is only a short band at the rim: 4 degrees wide at dialRadius,
                // narrowing to 2 degrees 12 design units further in.
                polar.appendArc(secondHandPath, 2.0f + angleSecond, angleSecond - 2.0f, dialRadius, false);
                polar.appendArc(secondHandPath, angleSecond - 1.0f, 1.0f + angleSecond, dialRadius - 12.0f * scale, true);
                secondHandPath.close();
            }
            
            // draw hands
            if (!ambientMode && shadowsEnabled) {
                canvas.drawPath(hourHandPath, handShadowPaint);
                canvas.drawPath(scratchPath, handShadowPaint);
                if (showSecondHand && !ambientMode) {
                    canvas.drawPath(secondHandPath, secondHandShadowPaint);
                }
                canvas.drawCircle(centerX, centerY, centerDotRadius, handShadowPaint);
            }

            canvas.drawPath(hourHandPath, handPaint);
            canvas.drawPath(scratchPath, handPaint);
            canvas.drawCircle(centerX, centerY, centerDotRadius, handPaint);
            if (showSecondHand && !ambientMode) {
                canvas.drawPath(secondHandPath, handPaint);
            }

            if (primaryCountdown.active && showTimerText) {
                float digitsX = centerX;
                float digitsY = centerY + (dialRadius * 0.52f);
                long currentSecs = timeMillis / 1000;
                // Seconds left until the primary end; the text is drawn only when that is zero or
                // more.
                long countdownMillis = primaryCountdown.endSeconds - currentSecs;
                if (countdownMillis >= 0) {
                    countdownMillis *= 1000;
                    StringBuilder sb = new StringBuilder();
                    boolean negative = countdownMillis < 0;
                    long totalSeconds = Math.abs(countdownMillis / 1000);
                    long seconds = totalSeconds % 60;
                    long minutes = (totalSeconds % 3600) / 60;
                    long hours = totalSeconds / 3600;
                    if (negative) {
                        sb.append('-');
                    }
                    // Each field is padded to two digits and hours appear only when non-zero; e.g.
                    // 3725 s gives 01:02:05 and 125 s gives 02:05.
                    if (hours > 0) {
                        if (hours < 10) {
                            sb.append('0');
                        }
                        sb.append(hours).append(':');
                    }
                    if (minutes < 10) {
                        sb.append('0');
                    }
                    sb.append(minutes).append(':');
                    if (seconds < 10) {
                        sb.append('0');
                    }
                    sb.append(seconds);
                    String digits = sb.toString();
                    if (ambientMode) {
                        // Ambient mode drops the last three characters, the colon and seconds, and
                        // appends an apostrophe, e.g. 02:05 becomes 02'.
                        digits = digits.substring(0, digits.length()-3) + "'";
                    }
                    // Text is centered on centerX with its baseline 0.52 dialRadius below the
                    // center; the outline is stroked under the fill outside ambient mode.
                    digitPaint.getTextPath(digits, 0, digits.length(), digitsX, digitsY, scratchPath);
                    if (!ambientMode) {
                        canvas.drawPath(scratchPath, digitOutlinePaint);
                    }
                    canvas.drawPath(scratchPath, digitPaint);
                }
            }
            
            // The overlay with ticks, glow and border ring goes last, over the hands.
            if (!ambientMode) {
                canvas.drawBitmap(overlayBitmap, 0, 0, null);
            }
        }
    }

    public final void setShowTimerText(boolean enabled) {
        // Display mode 1 forces the timer text off whatever the argument.
        showTimerText = enabled && (displayMode != 1);
    }
    
    public final void setSweepMarks(SweepShadow.SweepMark[] sweepMarks) {
        // Stores the array reference in the sweep shadow, which uses it when drawing.
        sweepShadow.sweepMarks = sweepMarks;
    }

    public final void setShowSecondHand(boolean enabled) {
        // Display mode 1 forces the second hand off, so draw neither rebuilds nor paints its path.
        showSecondHand = enabled && (displayMode != 1);
    }

}
