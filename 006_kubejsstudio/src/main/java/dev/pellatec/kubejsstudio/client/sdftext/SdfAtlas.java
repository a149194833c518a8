/*
 * Packs glyph distance fields into 512x512 textures, filling each page in horizontal shelves, left
 * to right and top to bottom. Insert tries the existing pages in order and creates a new page only
 * when none of them accepts the glyph. The caller gets back the page index and pixel corner, then
 * uses pageTexture to find that page's texture. Pages are only ever added, so an index stays
 * valid.
 */
package dev.pellatec.kubejsstudio.client.sdftext;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/*
 * Shelf-packed glyph atlas. Distance fields are inserted on demand; a new page is added
 * whenever no existing page has room.
 */
final class SdfAtlas {

    static final int SIZE = 512;

    private final List<Page> pages = new ArrayList<>();

    Placement insert(ByteBuffer sdf, int width, int height) {
        for (int i = 0; i < pages.size(); i++) {
            Placement placement = pages.get(i).insert(sdf, width, height, i);
            if (placement != null) {
                return placement;
            }
        }

        // If even a fresh page rejects the glyph, because its width or height plus the one-pixel
        // gap exceeds 512, null is returned and the empty page is kept.
        Page page = new Page(pages.size());
        pages.add(page);
        return page.insert(sdf, width, height, pages.size() - 1);
    }

    ResourceLocation pageTexture(int page) {
        return this.pages.get(page).location;
    }

    record Placement(int page, int x, int y) {
    }

    private static final class Page {

        final ResourceLocation location;
        private final DynamicTexture texture = new DynamicTexture(SIZE, SIZE, true);
        private int shelfX;
        private int shelfY;
        private int shelfHeight;

        Page(int index) {
            this.location = new ResourceLocation("kubejsstudio", "sdf_text/" + index);
            Minecraft.m_91087_().m_91097_().m_118495_(this.location, this.texture);
        }

        Placement insert(ByteBuffer sdf, int width, int height, int pageIndex) {
            // Example: with shelfX 500, a glyph 20 wide needs 500+20+1 = 521 > 512, so a new shelf
            // starts one pixel below the tallest glyph on the current shelf.
            if (this.shelfX + width + 1 > SIZE) {
                this.shelfY += this.shelfHeight + 1;
                this.shelfX = 0;
                this.shelfHeight = 0;
            }
            if (this.shelfY + height + 1 > SIZE || width + 1 > SIZE) {
                return null;
            }

            int x = this.shelfX;
            int y = this.shelfY;
            this.shelfX += width + 1;
            this.shelfHeight = Math.max(this.shelfHeight, height);

            NativeImage image = this.texture.m_117991_();
            for (int py = 0; py < height; py++) {
                for (int px = 0; px < width; px++) {
                    // Each SDF byte becomes the pixel's top (alpha) byte, with the other channels
                    // full; a value of 200 gives 0xC8FFFFFF.
                    int value = sdf.get(py * width + px) & 0xFF;
                    image.m_84988_(x + px, y + py, (value << 24) | 0x00FFFFFF);
                }
            }
            this.texture.m_117985_();

            return new Placement(pageIndex, x, y);
        }
    }
}
