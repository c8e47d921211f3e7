/*
 * Draws a layer backed by a bitmap, stretching it to the item's width and height and applying
 * flips, blend mode, alpha and an optional drop shadow. The source bitmap sits in one holder and
 * is also held weakly, so setBitmap and state reads can load it again. A second ALPHA_8 holder
 * caches a flipped mask, used to cast a shadow that follows the image's shape. The shadow and flip
 * setters rebuild that mask when the shadow turns on or off or the flip changes, and refresh
 * forces it to be created. While aspect ratio is kept, sizing, scale-by-ratio and handle
 * constraints all use the bitmap's width-to-height ratio.
 */
package app.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import java.lang.ref.WeakReference;

import lib.exception.LException;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.ui.widget.ResultDispatcher;

/**
 * 画像レイヤーの実装クラス。
 */
public class BitmapCard extends PhotoItem {

	/**
	 * Shared by mask rendering and drawSelf; drawSelf sets alpha back to 255, turns filtering back
	 * on and clears the shadow layer after each use, so later draws start from those values.
	 */
	private final Paint paint;

	private boolean keepAspectRatio = true;
	/**
	 * Weak handle to the bitmap given to setBitmap or copied from another card; restoreBitmap
	 * reloads sourceBitmap from it, and get() yields null once the bitmap has been collected.
	 */
	private WeakReference<Bitmap> bitmapRef;

	private BitmapHolder sourceBitmap;
	/**
	 * Alpha-only copy of the source, flipped like it, drawn with a shadow layer so the shadow
	 * follows the image's pixels rather than its rectangle; released whenever the shadow is off.
	 */
	private BitmapHolder maskBitmap;

	public BitmapCard(Context context) {
		super(context);
		sourceBitmap = new BitmapHolder(context);
		maskBitmap = new BitmapHolder(context);

		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setDither(false);
		p.setFilterBitmap(true);
		p.setColor(Color.WHITE);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setStrokeWidth(0);
		p.setStyle(Paint.Style.FILL);
		paint = p;
	}

	/**
	 * With create false, only an existing mask is redrawn and nothing is allocated; with no
	 * shadow, the mask is released instead.
	 */
	private void renderBitmap(boolean create) {
		if (!hasShadow()) {
			releaseMask();
			return;
		}
		if (!maskBitmap.hasBitmap()) {
			if (!create) return;

			// マスクビットマップの生成。このとき LException が出ることがある
			try {
				// If allocation throws, the failure is reported and the mask stays absent, so
				// drawSelf falls back to shadowing the whole bitmap rectangle.
				maskBitmap.setBitmap(BitmapUtils.createBitmap(
					sourceBitmap.getWidth(),
					sourceBitmap.getHeight(),
					Bitmap.Config.ALPHA_8));
			} catch (LException e) {
				e.printStackTrace();
				ResultDispatcher.dispatchResult(getContext(), 609, false);
				return;
			}
		}

		Bitmap bmMask = maskBitmap.getBitmap();
		Canvas c = new Canvas(bmMask);
		// The mask is reused, so it is cleared first to drop the previous drawing.
		c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		final int alpha = 255;
		paint.setAlpha(alpha);
		BlendMode.clearMode(paint);
		float s1x = isFlipX() ? -1 : 1;
		float s1y = isFlipY() ? -1 : 1;
		float mx = sourceBitmap.getWidth() / 2f;
		float my = sourceBitmap.getHeight() / 2f;
		// Mirrors about the bitmap centre so the flipped image stays within 0..width; e.g. width
		// 200 with flipX maps x to 200 - x.
		c.scale(s1x, s1y, mx, my);
		BitmapUtils.drawBitmap(c, sourceBitmap.getBitmap(), 0, 0, paint, true);
		paint.setAlpha(alpha);
		BitmapUtils.releaseCanvas(c);
	}

	/**
	 * Shrinks the item, kept centred, to the largest size with the bitmap's ratio that fits the
	 * current size, using the smaller factor; e.g. bitmap 400x200 in a 100x100 item gives factors
	 * 0.25 and 0.5, so the first branch yields 100x50. Does nothing if any side is zero or
	 * negative or the ratio is not kept.
	 */
	private void fitToBounds() {
		// 画像ビットマップの幅・高さ
		float bw = sourceBitmap.getWidth();
		float bh = sourceBitmap.getHeight();

		// 指定された幅・高さ
		float lw = getWidth();
		float lh = getHeight();

		if (bw <= 0 || bh <= 0 || lw <= 0 || lh <= 0) {
			return;
		}
		if (keepAspectRatio) {
			if (lw / bw < lh / bh) {
				resizeCentered(lw, bh * lw / bw);
			} else {
				resizeCentered(bw * lh / bh, lh);
			}
		}
	}

	private void releaseMask() {
		maskBitmap.recycle();
	}

	/**
	 * The mask belongs to the old bitmap, so it is dropped before reloading from bitmapRef.
	 */
	private void restoreBitmap() {
		releaseMask();
		if (bitmapRef != null) {
			sourceBitmap.setBitmap(bitmapRef.get());
		}
	}

	private void releaseBitmap() {
		releaseMask();
		sourceBitmap.releaseBitmap();
	}

	@Override
	public void clearProperties() {
		super.clearProperties();

		// ビットマップの解放
		releaseBitmap();
	}

	@Override
	public void setFlipX(boolean value) {
		// Compared before super so the mask is redrawn only on a real change, with create false so
		// no mask is allocated here.
		boolean changed = (isFlipX() != value);
		super.setFlipX(value);
		if (hasShadow() && changed) {
			renderBitmap(false);
		}
	}

	@Override
	public void setFlipY(boolean value) {
		boolean changed = (isFlipY() != value);
		super.setFlipY(value);
		if (hasShadow() && changed) {
			renderBitmap(false);
		}
	}

	@Override
	public void setKeepAspectRatio(boolean lock) {
		super.setKeepAspectRatio(lock);

		// The field changes only on a real toggle; turning the lock on refits the size to the
		// bitmap's ratio at once.
		if (lock != keepAspectRatio) {
			keepAspectRatio = lock;
			if (keepAspectRatio) {
				fitToBounds();
			}
		}
	}

	@Override
	public void onAttach() {
		super.onAttach();

		// 画像ビットマップの幅・高さ
		float bw = sourceBitmap.getWidth();
		float bh = sourceBitmap.getHeight();

		// 指定された幅・高さ
		float lw = getWidth();
		float lh = getHeight();

		if (bw <= 0 || bh <= 0 || lw <= 0 || lh <= 0) {
			return;
		}
		// Scales the bitmap so its diagonal matches the item's diagonal; e.g. item 300x400
		// (diagonal 500) and bitmap 80x60 (diagonal 100) give f = 5 and size 400x300.
		if (keepAspectRatio) {
			float ml = (float) Math.sqrt(lw * lw + lh * lh);
			float mb = (float) Math.sqrt(bw * bw + bh * bh);
			float f = ml / mb;
			resizeCentered(bw * f, bh * f);
		}
	}

	/**
	 * Returns true as soon as the card differs from its plain state: a blend mode other than
	 * "normal", a non-identity perspective, bounds other than (0, 0, base width, base height),
	 * rotation not a multiple of 360, alpha other than 255, or any flip.
	 */
	public boolean updateActiveHandles() {
		// 描画モードが標準か
		if (!"normal".equals(getBlendMode().getName())) {
			return true;
		}
		// パースが標準か
		if (!getPerspective().isIdentity()) {
			return true;
		}
		// 範囲が元の大きさのままか
		RectF r = new RectF();
		copyBoundsTo(r);
		if (r.left != 0 || r.top != 0 ||
			r.right != getBaseWidth() || r.bottom != getBaseHeight())
		{
			return true;
		}
		// 回転
		if (getRotation() % 360 != 0) {
			return true;
		}
		// 不透明 & 軸反転なし
		return getAlpha() != 255 || isFlipX() || isFlipY();
	}

	public void refresh() {
		// Passes true, unlike the flip setters, so the mask is allocated when a shadow is on.
		renderBitmap(true);
	}

	/** Width of the card's bitmap: the size the card has in its plain state. */
	public int getBaseWidth() {
		return sourceBitmap.getWidth();
	}

	public int getBaseHeight() {
		return sourceBitmap.getHeight();
	}

	/** No bitmap to show. */
	public boolean isBlank() {
		return !sourceBitmap.hasBitmap();
	}

	@Override
	public void setShadowBlur(int shadowBlur) {
		final boolean shadow = hasShadow();
		super.setShadowBlur(shadowBlur);
		// The mask is rebuilt only when the change turns the shadow on or off; blur itself is
		// applied at draw time.
		if (hasShadow() != shadow) {
			renderBitmap(true);
		}
	}

	@Override
	public void setShadowDistance(int shadowDistance) {
		final boolean shadow = hasShadow();
		super.setShadowDistance(shadowDistance);
		if (hasShadow() != shadow) {
			renderBitmap(true);
		}
	}

	@Override
	public boolean isKeepAspectRatio() {
		return keepAspectRatio;
	}

	@Override
	public PhotoItem createCopy(Context context) {
		BitmapCard card = new BitmapCard(context);
		card.copyFrom(this);
		// copyFrom shares the same bitmap but no mask, so refresh builds the copy's own mask.
		card.refresh();
		return card;
	}

	@Override
	protected void drawSelf(Canvas canvas, boolean softMode, boolean clipped) {
		super.drawSelf(canvas, softMode, clipped);

		if (!sourceBitmap.hasBitmap()) {
			return;
		}

		// 表示部の幅・高さ
		final float layerWidth = getWidth();
		final float layerHeight = getHeight();

		// 画像ビットマップの幅・高さ
		final int bmWidth = sourceBitmap.getWidth();
		final int bmHeight = sourceBitmap.getHeight();
		final float bmWidthF = bmWidth;
		final float bmHeightF = bmHeight;

		final int alpha = getAlpha();
		// Passed to both drawBitmap calls; true only when rotation is not a multiple of 90, e.g.
		// 45 gives true and 180 false.
		final boolean normalPaint = getRotation() % 90 != 0;

		// [注] 画像の実サイズ → layerWidth, layerHeight に歪む
		canvas.scale(layerWidth / bmWidthF, layerHeight / bmHeightF);

		if (!clipped && hasShadow()) {

			// 画像の対角線から求めた基準距離
			float shadowBaseDistance = (float) Math.sqrt(bmWidthF * bmWidthF + bmHeightF * bmHeightF) * 0.2f;

			// 影の方向・大きさ
			float shadowDistanceConstraint = getShadowDistance();
			float shadowAngle = getShadowAngleRadians();

			// 影のオフセット (回転・反転を打ち消す)
			shadowDistanceConstraint = shadowBaseDistance * shadowDistanceConstraint / 100.0f;
			float sdx = (float) (shadowDistanceConstraint * Math.cos(shadowAngle));
			float sdy = (float) (shadowDistanceConstraint * Math.sin(shadowAngle));
			// Rotates the offset by minus the rotation; e.g. rotation 90 turns (10, 0) into (0,
			// -10).
			if (getRotation() != 0.0f) {
				float rc = (float) (-getRotation() * Math.PI / 180.0);
				float s2 = (float) Math.sin(rc);
				float c2 = (float) Math.cos(rc);
				float sdxn = sdx * c2 - sdy * s2;
				float sdyn = sdy * c2 + sdx * s2;
				sdx = sdxn;
				sdy = sdyn;
			}
			if (isMirroredX()) {
				sdx = -sdx;
			}
			if (isMirroredY()) {
				sdy = -sdy;
			}

			// 元の画像のサイズからシャドウのぼかし具合を求める
			float blur = Math.max(
				Math.min(bmWidthF, bmHeightF) * 0.1f * getShadowBlur() / 100.0f,
				1.0f);

			if (maskBitmap.hasBitmap()) {
				// マスクレイヤーを描画
				paint.setShadowLayer(
					blur,
					sdx, sdy,
					getShadowColorAlpha(alpha));
				// The mask pass uses paint alpha 0 and the shadow colour from getShadowColorAlpha;
				// alpha and the shadow layer are reset right after, so the body draw is
				// unaffected.
				paint.setAlpha(0);
				getBlendMode().applyTo(paint);
				BitmapUtils.drawBitmap(canvas, maskBitmap.getBitmap(), 0, 0, paint, normalPaint);
				paint.setAlpha(255);
				paint.clearShadowLayer();
			} else {
				// マスクがない場合はビットマップ矩形に対して影を描画する
				paint.setShadowLayer(
					blur,
					sdx, sdy,
					getShadowColorAlpha(alpha));
				paint.setAlpha(0);
				getBlendMode().applyTo(paint);
				// Used when the mask is missing, for instance after setBitmap or a failed
				// allocation; transparent areas then cast a shadow too.
				canvas.drawRect(0, 0, bmWidthF, bmHeightF, paint);
				paint.setAlpha(255);
				paint.clearShadowLayer();
			}
		}

		paint.setAlpha(alpha);

		// 画像反転
		int dirX = 1, dirY = 1;
		if (isFlipX()) {
			dirX = -1;
		}
		if (isFlipY()) {
			dirY = -1;
		}
		// Applied after the shadow pass, so this scale does not mirror the shadow; the mask
		// already carries its own flip.
		if (dirX != 1 || dirY != 1) {
			float mx = sourceBitmap.getWidth() / 2f;
			float my = sourceBitmap.getHeight() / 2f;
			canvas.scale(dirX, dirY, mx, my);
		}
		getBlendMode().applyTo(paint);
		// softMode sets filtering for the body only; it is set back to true after the draw.
		paint.setFilterBitmap(softMode);

		// 本体の描画
		BitmapUtils.drawBitmap(canvas, sourceBitmap.getBitmap(), 0, 0, paint, normalPaint);
		paint.setFilterBitmap(true);
		paint.setAlpha(255);
	}

	@Override
	protected void readStateFields(PrefStore buf) {
		super.readStateFields(buf);
		keepAspectRatio = buf.getBoolean("keepAspectRatio", keepAspectRatio);
		// The stored flag defaults to the current state. If it says a bitmap existed and none is
		// loaded, the bitmap is reloaded through bitmapRef; if it says none, the loaded bitmap is
		// released.
		if (buf.getBoolean("bitmapValid", sourceBitmap.hasBitmap())) {
			if (!sourceBitmap.hasBitmap()) {
				restoreBitmap();
			}
		} else {
			// ビットマップがない場合
			if (sourceBitmap.hasBitmap()) {
				releaseBitmap();
			}
		}
	}

	@Override
	public float scaleByRatio(float s, boolean inverted) {
		if (keepAspectRatio) {
			float wd = sourceBitmap.getWidth();
			float hd = sourceBitmap.getHeight();
			if (wd <= 0 || hd <= 0) {
				return s;
			}
			// Gives the other side for a given one; e.g. bitmap 400x200 with s = 50 gives 100, or
			// 25 when inverted. A zero-size bitmap returns s unchanged.
			return inverted ? (hd * s / wd) : (wd * s / hd);
		} else {
			return super.scaleByRatio(s, inverted);
		}
	}

	@Override
	protected void writeState(PrefStore buf) {
		super.writeState(buf);
		buf.putBoolean("keepAspectRatio", keepAspectRatio);
		// Only a validity flag is saved, not pixels; restoring relies on bitmapRef.
		buf.putBoolean("bitmapValid", sourceBitmap.hasBitmap());
	}

	public void setBitmap(Bitmap bitmap) {
		// Only a weak reference is kept; restoreBitmap loads it and drops the old mask, which is
		// rebuilt only by refresh or a shadow toggle.
		bitmapRef = new WeakReference<>(bitmap);
		restoreBitmap();
	}

	public void copyFrom(BitmapCard src) {
		super.copyFrom(src);
		keepAspectRatio = src.keepAspectRatio;

		// Bitmap の参照のみコピーする
		sourceBitmap.setBitmap(src.sourceBitmap.getBitmap());
		bitmapRef = src.bitmapRef;
	}

	@Override
	protected boolean hasStateChanged(PrefStore src) {
		// 基本
		if (!super.hasStateChanged(src)) {
			// Unchanged only when super reports no change and the stored keep-ratio flag matches
			// the field.
			if (keepAspectRatio == src.getBoolean("keepAspectRatio", keepAspectRatio)) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void constrainRatio(RectF target, RectF orig, int handlePos, boolean isGesture) {
		if (!keepAspectRatio) {
			super.constrainRatio(target, orig, handlePos, isGesture);
			return;
		}

		float wd = sourceBitmap.getWidth();
		float hd = sourceBitmap.getHeight();

		if (wd <= 0 || hd <= 0) {
			return;
		}
		// Handle drags are resized to the bitmap's ratio; a zero-size bitmap leaves target
		// untouched.
		resizeKeepingRatio(target, orig, handlePos, wd, hd);
	}
}
