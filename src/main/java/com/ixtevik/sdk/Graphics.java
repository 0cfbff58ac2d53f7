/*
 * Draws rectangles, images and text on one Canvas through a single anti-aliased Paint, with
 * J2ME-style calls. The anchor bits move the given point from the shape's left or top edge to its
 * centre.
 */
package com.ixtevik.sdk;

import android.graphics.Canvas;
import android.graphics.Paint;

// 在 Canvas 上绘制；锚点同 J2ME：1 水平居中，2 垂直居中，4 左，16 上 (3、17、20)
public class Graphics
{
	Canvas canvas;
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Graphics(Canvas canvas)
	{
		this.canvas = canvas;
		paint.setTextSize(TordedexView.currentFont);
	}

	public void setColor(int rgb)
	{
		// Alpha is forced to opaque: 0xffffff becomes 0xffffffff.
		paint.setColor(0xff000000 | rgb);
	}

	public void setFont(float size)
	{
		paint.setTextSize(size);
	}

	public void fillRect(int x, int y, int w, int h)
	{
		canvas.drawRect(x, y, x + w, y + h, paint);
	}

	public void drawImage(Image img, int x, int y, int anchor)
	{
		// With anchor 3, a 200x100 image at (640, 360) has its top-left at (540, 310).
		canvas.drawBitmap(img.bitmap, x - dx(anchor, img.bitmap.getWidth()), y - dy(anchor, img.bitmap.getHeight()), null);
	}

	public void drawString(String str, int x, int y, int anchor)
	{
		Paint.FontMetrics fm = paint.getFontMetrics();
		// The y is the text top unless bit 2 is set; subtracting the negative ascent moves down to
		// the baseline. With ascent -26, y 100 and anchor 17, the baseline is at 126.
		canvas.drawText(str, x - dx(anchor, paint.measureText(str)), y - dy(anchor, fm.descent - fm.ascent) - fm.ascent, paint);
	}

	private static float dx(int anchor, float w)
	{
		return (anchor & 1) != 0 ? w / 2 : 0;
	}

	private static float dy(int anchor, float h)
	{
		return (anchor & 2) != 0 ? h / 2 : 0;
	}
}
