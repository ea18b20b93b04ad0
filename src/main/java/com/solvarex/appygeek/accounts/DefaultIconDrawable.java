/*
 * Draws a disc, sized to the smaller side of the bounds, in a palette colour chosen from the hash
 * of the account id (or of the name when there is no id). The upper-cased first letter of the name
 * is centred on it in white.
 */
package com.solvarex.appygeek.accounts;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The avatar of an account without picture: a disc of a colour of its own with the initial of
 * its name.
 */
public class DefaultIconDrawable extends Drawable
{
	private static final int[] COLORS = { 0xFFE57373, 0xFFBA68C8, 0xFF7986CB, 0xFF4FC3F7, 0xFF4DB6AC, 0xFFAED581, 0xFFFFB74D, 0xFFA1887F };

	private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint m_text = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final String m_initial;

	public DefaultIconDrawable(Account account)
	{
		String name = account.name();
		// An empty name gives an empty initial, so only the disc is drawn.
		m_initial = name.length() > 0 ? name.substring(0, 1).toUpperCase() : "";
		String key = account.id != null ? account.id : name;
		// Masking the sign bit keeps the index between 0 and 7 even for a negative hash; for
		// example, a hash of -1 becomes 2147483647, and 2147483647 % 8 is 7. The same key always
		// gets the same colour.
		m_paint.setColor(COLORS[(key.hashCode() & 0x7FFFFFFF) % COLORS.length]);
		m_text.setColor(Color.WHITE);
		m_text.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	public void draw(Canvas canvas)
	{
		Rect bounds = getBounds();
		float radius = Math.min(bounds.width(), bounds.height()) / 2f;
		canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, m_paint);

		// The letter's size follows the radius, so it scales with the bounds.
		m_text.setTextSize(radius);
		// Centred on the middle of the letter's height.
		float y = bounds.exactCenterY() - (m_text.ascent() + m_text.descent()) / 2;
		canvas.drawText(m_initial, bounds.exactCenterX(), y, m_text);
	}

	@Override
	public void setAlpha(int alpha)
	{
		m_paint.setAlpha(alpha);
		m_text.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter filter)
	{
		m_paint.setColorFilter(filter);
		m_text.setColorFilter(filter);
		invalidateSelf();
	}

	@Override
	public int getOpacity()
	{
		// The corners outside the disc stay unpainted.
		return PixelFormat.TRANSLUCENT;
	}
}
