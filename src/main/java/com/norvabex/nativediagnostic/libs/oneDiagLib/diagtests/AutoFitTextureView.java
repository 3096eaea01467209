package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

class AutoFitTextureView extends TextureView {

    /**
     * A zero in either ratio field means no aspect ratio is applied.
     */
    private int mRatioWidth = 0;

    private int mRatioHeight = 0;

    /**
     * @param context Context
     */
    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    /**
     * @param context Context
     * @param attrs   attributes
     */
    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * @param context      Context
     * @param attrs        attributes
     * @param defStyleAttr defstyle
     */
    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param width  Relative horizontal size
     * @param height Relative vertical size
     */
    public void setAspectRatio(int width, int height) {
        // Zero is accepted and turns the ratio off. Only negative values are rejected.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        mRatioWidth = width;
        mRatioHeight = height;
        // The new ratio only takes effect on the next measure pass.
        requestLayout();
    }

    /**
     * To measure the view
     *
     * @param widthMeasureSpec  width
     * @param heightMeasureSpec height
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The super call comes first so a measured size is always set, even though it is then
        // overwritten.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        if (0 == mRatioWidth || 0 == mRatioHeight) {
            setMeasuredDimension(width, height);
        } else {
            // Integer math keeps the largest size that fits inside the given bounds. For example,
            // 1080x1920 at 4:3 gives 1920*4/3 = 2560, which is more than 1080, so the result is
            // 1080x810. Division truncates, so the result can be a pixel short of the exact ratio.
            if (width < height * mRatioWidth / mRatioHeight) {
                setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
            } else {
                setMeasuredDimension(height * mRatioWidth / mRatioHeight, height);
            }
        }
    }

}
