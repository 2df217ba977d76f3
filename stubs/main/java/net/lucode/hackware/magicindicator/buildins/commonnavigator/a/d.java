package net.lucode.hackware.magicindicator.buildins.commonnavigator.a;

/**
 * Stand-in (MagicIndicator library): a title of the strip. a(selected) tells it whether its page is
 * the current one.
 */
public interface d {
    void a(boolean selected);
}
