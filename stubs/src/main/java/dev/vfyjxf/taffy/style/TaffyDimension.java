// Stand-in for Taffy's dimension style value: a length in pixels.
package dev.vfyjxf.taffy.style;

public record TaffyDimension(float value) {
    public static TaffyDimension length(float value) {
        return new TaffyDimension(value);
    }
}
