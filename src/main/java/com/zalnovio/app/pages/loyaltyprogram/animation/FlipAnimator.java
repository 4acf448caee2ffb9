/*
 * Rotates a view half a turn around its centre with perspective depth and makes a second view
 * visible at the midpoint, producing a card flip. setFlipToView must be called before the
 * animation runs, since the midpoint step sets that view's visibility. Fill-after keeps the final
 * frame's transform once the animation ends.
 */
package com.zalnovio.app.pages.loyaltyprogram.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimator extends Animation {
  private View view;
  private View flipToView;
  private Camera camera;
  private float centerX;
  private float centerY;
  private boolean visibilitySwapped;
  private boolean mIsRotationReversed;
  private boolean mIsRotationXEnabled;
  /**
   * Only Y rotation is on by default, giving a horizontal flip.
   */
  private boolean mIsRotationYEnabled = true;
  private boolean mIsRotationZEnabled;

  public FlipAnimator() {
    setFillAfter(true);
  }

  public FlipAnimator(final View view) {
    setFillAfter(true);
    this.view = view;
    this.flipToView = null;
  }

  /**
   * Resets visibilitySwapped so a reused animator shows the new target again; it returns this for
   * chaining.
   */
  public FlipAnimator setFlipToView(final View flipToView) {
    this.flipToView = flipToView;
    visibilitySwapped = false;
    return this;
  }

  @Override
  public void initialize(int width, int height, int parentWidth, int parentHeight) {
    super.initialize(width, height, parentWidth, parentHeight);

    camera = new Camera();
    // Integer division happens first, so a width of 301 gives a centre of 150.
    this.centerX = width / 2;
    this.centerY = height / 2;
  }

  @Override
  protected void applyTransformation(float interpolatedTime, Transformation t) {
    // half a turn over the whole animation, converted from radians to degrees
    double theta = interpolatedTime * Math.PI;
    // Maps progress 0..1 to 0..180 degrees, so 0.25 gives 45.
    float angle = (float) (theta * 180 / Math.PI);
    if (mIsRotationReversed) {
      angle = -angle;
    }
    // when we have completed half of the animation rotation of first view is completed
    if (interpolatedTime >= 0.5f) {
      // shift the angle for the second view
      if (mIsRotationReversed) {
        // Reversed at 0.75: -135 + 180 = 45, easing back to 0 at the end.
        angle += 180;
      } else {
        // Forward at 0.75: 135 - 180 = -45, reaching 0 at the end so the second face ends flat.
        angle -= 180;
      }
      // swap views
      if (!visibilitySwapped) {
        flipToView.setVisibility(View.VISIBLE);

        // The flag makes the visibility change happen once per run rather than on every later
        // frame.
        visibilitySwapped = true;
      }
    }

    final Matrix matrix = t.getMatrix();

    // save and restore keep each frame's rotation from accumulating on the shared camera.
    camera.save();
    // The depth push follows sin(theta): 0 at both ends and 150 at the midpoint, where the view is
    // edge-on.
    camera.translate(0.0f, 0.0f, (float) (150.0 * Math.sin(theta)));
    camera.rotateX(mIsRotationXEnabled ? angle : 0);
    camera.rotateY(mIsRotationYEnabled ? angle : 0);
    camera.rotateZ(mIsRotationZEnabled ? angle : 0);
    camera.getMatrix(matrix);
    camera.restore();
    // Translating to the origin and back makes the rotation pivot on the view's centre instead of
    // its top-left corner.
    matrix.preTranslate(-centerX, -centerY);
    matrix.postTranslate(centerX, centerY);
  }

  /**
   * Reversing negates the angle, so the flip turns the opposite way.
   */
  public void setRotationReversed(boolean isRotationReversed) {
    mIsRotationReversed = isRotationReversed;
  }

}
