/*
 * Builds a five-pointed star path centred on the origin and draws it turned upright. The points
 * alternate between the outer and inner radius every 36 degrees. The size reported comes from the
 * path's computed bounds, and callers translate the canvas to place the star.
 */
package com.brarato.oneway.star;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class StarShape {
    Path path;
    RectF bounds;
    float width = 300f;
    float height = 160f;

    public StarShape(int outerRadius, int innerRadius) {
        this.width = outerRadius;
        this.height = innerRadius;

        path = new Path();
        // Each point is (r·sin θ, r·cos θ), so the first outer tip is at (0, outerRadius), which
        // is below the centre because canvas y grows downward.
        path.moveTo(outerRadius * (float)Math.sin(Math.toRadians(0.0)), outerRadius * (float)Math.cos(Math.toRadians(0.0)));
        path.lineTo(innerRadius * (float)Math.sin(Math.toRadians(36.0)), innerRadius * (float)Math.cos(Math.toRadians(36.0)));

        path.lineTo(outerRadius * (float)Math.sin(Math.toRadians(72.0)), outerRadius * (float)Math.cos(Math.toRadians(72.0)));
        path.lineTo(innerRadius * (float)Math.sin(Math.toRadians(108.0)), innerRadius * (float)Math.cos(Math.toRadians(108.0)));

        path.lineTo(outerRadius * (float)Math.sin(Math.toRadians(144.0)), outerRadius * (float)Math.cos(Math.toRadians(144.0)));
        path.lineTo(innerRadius * (float)Math.sin(Math.toRadians(180.0)), innerRadius * (float)Math.cos(Math.toRadians(180.0)));

        path.lineTo(outerRadius * (float)Math.sin(Math.toRadians(216.0)), outerRadius * (float)Math.cos(Math.toRadians(216.0)));
        path.lineTo(innerRadius * (float)Math.sin(Math.toRadians(252.0)), innerRadius * (float)Math.cos(Math.toRadians(252.0)));

        path.lineTo(outerRadius * (float)Math.sin(Math.toRadians(288.0)), outerRadius * (float)Math.cos(Math.toRadians(288.0)));
        path.lineTo(innerRadius * (float)Math.sin(Math.toRadians(324.0)), innerRadius * (float)Math.cos(Math.toRadians(324.0)));

        // The path returns to the first tip before closing. With radii 10 and 4, for example, the
        // tips reach x ±9.51 at 72° and 288°, and y from 10 down to −8.09 at 144° and 216°.
        path.lineTo(outerRadius * (float)Math.sin(Math.toRadians(0.0)), outerRadius * (float)Math.cos(Math.toRadians(0.0)));
        path.close();

        bounds = new RectF();
        // With radii 10 and 4 the bounds come to about 19.02 wide and 18.09 high, and the width
        // and height getters return these bounds.
        path.computeBounds(bounds, false);
    }

    public void draw(Canvas c, Paint p) {
        c.save();
        // The rotation of 180 degrees turns the downward first tip so that it points up, and save
        // and restore keep the rotation from leaking to later drawing.
        c.rotate(180.f);
        c.drawPath(path, p);
        c.restore();
    }

    public float getWidth() {
        return bounds.width();
    }

    public float getHeight() {
        return bounds.height();
    }
}
