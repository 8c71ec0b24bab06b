/*
 * A RelativeLayout button face that centers a TextView on top of an ImageView. applyType picks the
 * icon from a numeric type, and setScale resizes the image and text from fixed base dimensions.
 * setAlpha fades the background, image and text together, and an optional listener is told of each
 * layout pass.
 */
package com.pelnemex.screenrecord.ui.fab;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnemex.screenrecord.R;

public class FabImageView extends RelativeLayout{
	private ImageView imageView;
	private TextView textView;
	/**
	 * Fixed id given to the ImageView.
	 */
	private final int viewId = 0x456789;
	/**
	 * Starts at 0, so applyType(0) on a new view returns early and changes nothing.
	 */
	private int type;
	private int smallSize;
	private int bigH;
	private int bigW;
	
	public FabImageView(Context context) {
		super(context);
		init(context);
	}
	
	public FabImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public FabImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public FabImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}
	
	@Override
	public void setAlpha(float alpha) {
		// Drawable and image alpha take 0 to 255, so 0.5 becomes 127 after truncation; the
		// TextView and the layout itself take the float unchanged.
		int newAlpha = (int)(255 * alpha);
		Drawable drawable = getBackground();
		if(null != drawable){
			drawable.setAlpha(newAlpha);
		}
		
		if(null != imageView){
			imageView.setImageAlpha(newAlpha);
		}
		
		if(null != textView){
			textView.setAlpha(alpha);
		}
		super.setAlpha(alpha);
	}
	
	/**
	 * Starts at 1.0, so setScale(1.0) on a new view returns early.
	 */
	float scale = 1.0f;
	public void setScale(float newScale){
		// An equal scale changes nothing, so it returns at once.
		if(newScale == scale){
			return;
		}
		scale = newScale;
		// Scale 1.0 restores the full bigW by bigH size and centers the image again.
		if(newScale == 1.0f){
			RelativeLayout.LayoutParams  layoutParams = (LayoutParams) imageView.getLayoutParams();
			layoutParams.width = bigW;
			layoutParams.height = bigH;
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			imageView.setLayoutParams(layoutParams);	
		}else{
			if(null == imageView){
				return;
			}
			RelativeLayout.LayoutParams  layoutParams = (LayoutParams) imageView.getLayoutParams();
			// Scales other than 1.0 multiply the fixed size bigW/bigH, so they do not compound. For
			// example, 100 px at 0.8 gives 80, and a second call at 0.9 gives 90.
			layoutParams.width = (int) (bigW * newScale);
			layoutParams.height = (int) (bigH * newScale);
			imageView.setLayoutParams(layoutParams);
		}
		// Text size is taken from the dimension (pixels) each time, so like the image it does not
		// compound.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.fab_imgV_textSize)*newScale);
	}
	
	private void init(Context context) {
		imageView = new ImageView(context);
		imageView.setId(viewId);
		
		textView = new TextView(context);
		
		smallSize = getResources().getDimensionPixelSize(R.dimen.fab_imgV_small);
		bigH = getResources().getDimensionPixelSize(R.dimen.fab_imgV_bigH);
		bigW = getResources().getDimensionPixelSize(R.dimen.fab_imgV_bigW);
		
		// The text fills the whole layout and centers its content, so it sits over the middle of
		// the image.
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, TRUE);
		textView.setLayoutParams(lp);//把TextView 放到ImageView中间
		textView.setGravity(Gravity.CENTER);//文字居中
		textView.setTextColor(context.getResources().getColor(R.color.white));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.fab_imgV_textSize));
		
		// The image is added before the text, so the text draws on top.
		addView(imageView);
		addView(textView);
	}
	
	public void setType(int type){
		applyType(type);
	}
	
	public int getType(){
		return type;
	}
	
	public void setText(String text){
		textView.setText(text);
	}
	
	public String getText(){
		if(null == textView){
			return "";
		}
		return textView.getText().toString();
	}
	
	/**
	 * The type is stored before the switch, so an unknown type is recorded even though no icon
	 * changes. Every listed type except 19 also clears the text; 19 keeps it.
	 */
	public void applyType(int type){
		if(this.type == type){
			return;
		}
		this.type = type;
		switch (type) {
		case 9:
			imageView.setImageResource(R.mipmap.fab_camera);
			textView.setText("");
			break;
		case 17:
			imageView.setImageResource(R.mipmap.fab_exit);
			textView.setText("");
			break;
		case 10:
			imageView.setImageResource(R.mipmap.fab_hide);
			textView.setText("");
			break;
		case 1:
			imageView.setImageResource(R.mipmap.fab_menu_img);
			textView.setText("");
			break;
		case 7:
			imageView.setImageResource(R.mipmap.fab_stop);
			textView.setText("");
			break;
		case 6:
			imageView.setImageResource(R.mipmap.fab_pause);
			textView.setText("");
			break;
		case 5:
			imageView.setImageResource(R.mipmap.fab_start_record);
			textView.setText("");
			break;
		case 8:
			imageView.setImageResource(R.mipmap.fab_restart);
			textView.setText("");
			break;
		case 2:
			imageView.setImageResource(R.mipmap.fab_time_bg);
			textView.setText("");
			break;
		case 19:
			imageView.setImageResource(R.drawable.shot_fab_img);
			break;
		default:
			break;
		}
	}
	
	OnLayoutListener layoutListener;
	public interface OnLayoutListener{
		public void onLayoutDone();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Runs after the children are placed, on every layout pass, whether or not anything
		// changed.
		super.onLayout(changed, left, top, right, bottom);
		if(null != layoutListener){
			layoutListener.onLayoutDone();
		}
	}
}
