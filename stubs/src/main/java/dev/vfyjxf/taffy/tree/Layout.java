// Stand-in for Taffy's computed layout of a node: location, padding and border.
package dev.vfyjxf.taffy.tree;

import dev.vfyjxf.taffy.geometry.TaffyPoint;
import dev.vfyjxf.taffy.geometry.TaffyRect;

public record Layout(TaffyPoint location, TaffyRect padding, TaffyRect border) {
}
