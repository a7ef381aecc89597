/*
 * Sizes an image view so its content box follows the displayed drawable's intrinsic proportions.
 * Four settings are read once in the constructor and stay final. Each onMeasure first finds the
 * content width and height on offer and may shrink them to a ratio of a chosen ancestor's size.
 * Then, depending on the match flags, it fixes one or both dimensions with EXACTLY specs derived
 * from the drawable; otherwise the normal measurement runs.
 */
package com.mivorio.dev674155.app715704;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 *
 * A {@link ImageView}: it resizes itself to keep constant the aspect ratio of
 * the drawable it displays.
 *
 */
public class AspectRatioImageView extends ImageView {

  private final boolean matchWidth;
  private final boolean matchHeight;
  /**
   * A value of -1 means no ancestor, and onMeasure then skips the ancestor cap.
   */
  private final int parentId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attributeSet) {
    this(context, attributeSet, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    TypedArray attributes = context.obtainStyledAttributes(attrs, ViewResources.AspectRatioStyleable.AspectRatioImageView, defStyle, 0);

    // index 0 holds the flags (1 = match width, 2 = match height), then parent id, width ratio, height ratio
    matchWidth = (attributes.getInt(0, 0) & 1) == 1;
    matchHeight = (attributes.getInt(0, 0) & 2) == 2;
    parentId = attributes.getResourceId(1, -1);
    widthRatio = attributes.getFloat(2, 1.0f);
    heightRatio = attributes.getFloat(3, 1.0f);

    attributes.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);

    int hPadding = this.getPaddingLeft() + this.getPaddingRight();
    int vPadding = this.getPaddingTop() + this.getPaddingBottom();
    // Despite the names, vMax is the content width on offer and hMax the content height, both with
    // padding removed.
    double vMax = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
    double hMax = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

    if (this.parentId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
      View view = getParent() instanceof View ? (View) getParent() : null;
      // Walks up the parents until one has the matching id. If none does, view ends as null and
      // the size on offer is left unchanged.
      while (view != null) {
        if (view.getId() == this.parentId) {
          break;
        }

        view = view.getParent() instanceof View ? (View) view.getParent() : null;
      }
      if (view != null) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null) {
          // limit the available size to the given ratio of the parent
          double h;
          double v;
          // A positive layout width is used as is. MATCH_PARENT and WRAP_CONTENT are negative, so
          // in those cases the ancestor's last measured width is used instead. Example: lp.width
          // 400, widthRatio 0.5 and padding 20 give v = 180.
          if (lp.width > 0)
            v = lp.width * this.widthRatio - hPadding;
          else
            v = view.getMeasuredWidth() * this.widthRatio - hPadding;
          if (lp.height > 0)
            h = lp.height * this.heightRatio - vPadding;
          else
            h = view.getMeasuredHeight() * this.heightRatio - vPadding;
          // A cap can only shrink the space on offer, and a zero or negative cap is ignored.
          if (h > 0 && hMax > h)
            hMax = h;
          if (v > 0 && vMax > v)
            vMax = v;
        }
      }
    }

    Drawable d = getDrawable();

    if (d != null) {

      //match width and height
      if (this.matchWidth && this.matchHeight) {
        double widthIntrinsic = d.getIntrinsicWidth();
        double heightIntrinsic = d.getIntrinsicHeight();
        if (widthIntrinsic > 0 && heightIntrinsic > 0) {
          // The smaller scale factor lets both sides fit. With 300 by 200 on offer and a 100 by
          // 100 drawable, r is 2, so each spec becomes 200 plus padding.
          double r = Math.min(Math.abs(vMax / widthIntrinsic), Math.abs(hMax / heightIntrinsic));

          super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((r * widthIntrinsic) + 0.5) + hPadding, MeasureSpec.EXACTLY),
                  MeasureSpec.makeMeasureSpec((int) ((r * heightIntrinsic) + 0.5) + vPadding, MeasureSpec.EXACTLY));

        } else {
          // Drawables without an intrinsic size report -1, so the plain measurement is used for
          // them.
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }

      //match width
      else if (this.matchWidth) {
        double widthIntrinsic = d.getIntrinsicWidth();

        if (widthIntrinsic > 0) {
          // Only the height is fixed here; the width spec passes through unchanged. A 150 by 100
          // drawable with 300 px of width on offer gives r = 200.
          double r = (vMax * d.getIntrinsicHeight() / widthIntrinsic);

          super.onMeasure(widthMeasureSpec,
                  MeasureSpec.makeMeasureSpec((int) (r + 0.5) + vPadding, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      //match height
      else if (this.matchHeight) {
        double heightIntrinsic = d.getIntrinsicHeight();

        if (heightIntrinsic > 0) {
          double r = (hMax * d.getIntrinsicWidth() / heightIntrinsic);
          super.onMeasure(MeasureSpec.makeMeasureSpec((int) (r + 0.5) + hPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }

      //match nothing
      else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }

    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
