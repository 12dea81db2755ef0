/*
 * Sizes an ImageView so its drawable keeps its own width-to-height proportion inside a bounding
 * box. The box starts as the incoming measure specs minus padding, and can be shrunk to a fraction
 * of an ancestor chosen by id, found by walking up the parent chain. XML attributes are read once
 * in the constructor and fix the fit mode, the reference id and the two fractions. onMeasure then
 * derives both sides, only the height, or only the width from the drawable, and falls back to
 * ImageView's normal measuring whenever that cannot be computed.
 */
package com.TorteTro;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/** Subclass of ImageView that can adjust its size based on the parent ViewGroup & an aspect ratio. */
public class AspectRatioImageView extends ImageView
{
  /**
   * Decoded from the fitMode bit flags: bit 0x1 sets fitWidth and bit 0x2 sets fitHeight, so a
   * value of 3 sets both and 0 sets neither.
   */
  private final boolean fitWidth, fitHeight;
  /**
   * -1 means no reference ancestor; the fractions are then ignored.
   */
  private final int referenceViewId;
  /**
   * Fractions of the reference ancestor's size, each defaulting to 1.0; when both are 1.0 the
   * ancestor lookup is skipped entirely.
   */
  private final double widthRatio, heightRatio;
  
  public AspectRatioImageView(final Context context, final AttributeSet attrs)
  {
    this(context, attrs, 0);
  }
  
  public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle)
  {
    super(context, attrs, defStyle);
    // The TypedArray must be recycled once all values are read, which the end of this constructor
    // does.
    final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    final int fitMode = attributes.getInt(R.styleable.AspectRatioImageView_fitMode, 0x0);
    this.fitWidth   = ((fitMode & 0x1) == 0x1);
    this.fitHeight  = ((fitMode & 0x2) == 0x2);
    referenceViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
    widthRatio      = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio     = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    attributes.recycle();
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
  {
    final int widthMode   = MeasureSpec.getMode(widthMeasureSpec), heightMode = MeasureSpec.getMode(heightMeasureSpec);
    final int widthSize   = MeasureSpec.getSize(widthMeasureSpec), heightSize = MeasureSpec.getSize(heightMeasureSpec);
    final int paddingLeft = getPaddingLeft(), paddingTop = getPaddingTop();
    final int paddingHoriz = paddingLeft + getPaddingRight(), paddingVert = paddingTop + getPaddingBottom();
    
    double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHoriz;
    double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVert;
    if (referenceViewId != -1)
    {
      if ((widthRatio != 1.0) || (heightRatio != 1.0))
      {
        // Starts at the direct parent and climbs; stops at the first ancestor whose id matches, or
        // when a parent is not a View, which ends the chain at the root.
        for (View refView = (getParent() instanceof View) ? (View)getParent() : null; refView != null;
             refView = (refView.getParent() instanceof View) ? (View)refView.getParent() : null)
        {
          final int viewId = refView.getId();
          if (viewId == referenceViewId)
          {
            final ViewGroup.LayoutParams lp = refView.getLayoutParams();
            if (lp != null)
            {
              // If a size is specified directly, use that. Otherwise, use the actual
              // measured dimensions, which will (at least with FrameLayout and LinearLayout)
              // generally be set to the size of the parent view.
              double refWidth = (lp.width > 0) ? lp.width : refView.getMeasuredWidth();
              // Example: a 400 px wide reference, widthRatio 0.5 and 20 px total horizontal
              // padding give 400*0.5-20 = 180.
              final double constrainedWidth = ((refWidth * widthRatio) - paddingHoriz);
              final double constrainedHeight;
              if (lp.height > 0)
              {
                // If a size is specified directly, use that directly.
                final double refHeight = lp.height;
                constrainedHeight = ((refHeight * heightRatio) - paddingVert);
              }
              else
              {
                // Otherwise, use the actual measured dimensions, which will (at least with
                // FrameLayout and LinearLayout) generally be set to the size of the parent view.
                final double refHeight = refView.getMeasuredHeight();
                constrainedHeight = (refHeight * heightRatio) - paddingVert;
              }
    
              // A constraint can only shrink the box, never enlarge it, and a zero or negative
              // constraint is ignored.
              if ((constrainedWidth > 0) && (maxWidth > constrainedWidth))
              {
                maxWidth = constrainedWidth;
              }
              if ((constrainedHeight > 0) && (maxHeight > constrainedHeight))
              {
                maxHeight = constrainedHeight;
              }
            }
            // The search ends at the first id match even when that view has no layout params.
            break;
          }
        }
      }
    }
    
    final Drawable drawable = getDrawable();
    if (drawable != null)
    {
      if (fitWidth && fitHeight)
      {
        final double drawableWidth = drawable.getIntrinsicWidth(), drawableHeight = drawable.getIntrinsicHeight();
        if ((drawableWidth > 0) && (drawableHeight > 0))
        {
          //Least ratio between width & height given & width & height of drawable
          final double ratio = Math.min(Math.abs(maxWidth / drawableWidth), Math.abs(maxHeight / drawableHeight));
          // The smaller scale keeps the whole drawable inside the box. Example: a 300x200 box and
          // a 100x50 drawable give scales 3 and 4; 3 wins, so the drawable area is 300x150 plus
          // padding, with +0.5 rounding to the nearest pixel.
          super.onMeasure(MeasureSpec.makeMeasureSpec((int)(drawableWidth * ratio + 0.5) + paddingHoriz, MeasureSpec.EXACTLY),
                          MeasureSpec.makeMeasureSpec((int)(drawableHeight * ratio + 0.5) + paddingVert, MeasureSpec.EXACTLY));
          return;
        }
      }
      else if (fitWidth)
      {
        final double drawableWidth = drawable.getIntrinsicWidth();
        if (drawableWidth > 0)
        {
          // Height follows from the width with the same proportion. Example: maxWidth 300 and a
          // 100x50 drawable give 150; the width spec is passed through unchanged.
          final double newHeight = (maxWidth * drawable.getIntrinsicHeight()) / drawableWidth;
          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(newHeight + 0.5) + paddingVert, MeasureSpec.EXACTLY));
          return;
        }
      }
      else if (fitHeight)
      {
        final double drawableHeight = drawable.getIntrinsicHeight();
        if (drawableHeight > 0)
        {
          // Mirror of the width-only case: width is derived from maxHeight, and the height spec is
          // passed through unchanged.
          final double newWidth = (maxHeight * drawable.getIntrinsicWidth()) / drawableHeight;
          super.onMeasure(MeasureSpec.makeMeasureSpec((int)(newWidth + 0.5) + paddingHoriz, MeasureSpec.EXACTLY), heightMeasureSpec);
          return;
        }
      }
    }
    //Failure
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
