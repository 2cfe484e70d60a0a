/*
 * Keeps the layout square, with each side equal to its measured width, by first measuring the
 * width and then passing it as an exact spec for both dimensions.
 */
package com.dormenix.ui.wedget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareLayout extends RelativeLayout {

	public SquareLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}

	public SquareLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		 setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec)); 
		 
		  //修改之后再调用系统onMeasure
         //让高等于自己的宽度
         int parentWidth = getMeasuredWidth();
         // For example, a 300px width gives an EXACTLY 300 spec for both width and height, a
         // 300x300 box; an UNSPECIFIED width spec yields 0 here.
         widthMeasureSpec = MeasureSpec.makeMeasureSpec(parentWidth,MeasureSpec.EXACTLY);
         //重新调用系统的onMeasure
         super.onMeasure(widthMeasureSpec, widthMeasureSpec);

	}
	
}
