/*
 * Picasso transformation that crops any bitmap to a square of its shorter side, drawn through a
 * clamped shader shifted so that the source's centre fills the square. The corners are rounded in
 * proportion to the side. It recycles the source and returns a new bitmap, and key() names the
 * result by the radius ratio.
 */
package com.newscycle.android.mln.views.picasso;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/** Crops the centre square of an image and rounds its corners (notification large icons). */
public class RoundedSquareTransform implements Transformation {
    /** Corner radius as a fraction of the side. */
    private static final float RADIUS_RATIO = 0.15f;

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // For example, a 300×200 source gives size 200 and a shift of -50 on x and 0 on y, so
        // columns 50 to 249 of the source fill the square.
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        float radius = size * RADIUS_RATIO;
        new Canvas(output).drawRoundRect(new RectF(0, 0, size, size), radius, radius, paint);
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        return "rounded-square(" + RADIUS_RATIO + ")";
    }
}
