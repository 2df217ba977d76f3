/*
 * Holds a pair of float coordinates with value semantics: equality compares both with ==, the hash
 * mixes their raw bit patterns with factor 31, and toString prints "(x,y)".
 */
package app.geometry;

public class FloatPoint {

  private float x;
  private float y;

  public final float getX() {
    return x;
  }

  public final float getY() {
    return y;
  }

  @Override
  public final boolean equals(Object other) {
    return ((other instanceof FloatPoint) &&
        (x == ((FloatPoint) other).x) &&
        (y == ((FloatPoint) other).y));
  }

  @Override
  public final int hashCode() {
    return (Float.floatToIntBits(x) * 31 +
        Float.floatToIntBits(y));
  }

  @Override
  public final String toString() {
    return ("(" + x + "," + y + ")");
  }
}
