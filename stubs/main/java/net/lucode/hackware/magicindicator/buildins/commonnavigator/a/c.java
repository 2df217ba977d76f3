package net.lucode.hackware.magicindicator.buildins.commonnavigator.a;

/**
 * Stand-in (MagicIndicator library): the line under the selected title. a(left, right) places it
 * under the span of the selected title, in the navigator's pixels.
 */
public interface c {
    void a(int left, int right);
}
