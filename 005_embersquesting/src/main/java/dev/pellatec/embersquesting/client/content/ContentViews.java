package dev.pellatec.embersquesting.client.content;

import com.lowdragmc.lowdraglib2.gui.texture.ColorRectTexture;
import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGUIContext;
import com.lowdragmc.lowdraglib2.utils.XmlUtils;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.pellatec.embersquesting.client.image.Animated;
import dev.pellatec.embersquesting.client.image.Images;
import dev.pellatec.embersquesting.client.ui.ClickActions;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.content.Align;
import dev.pellatec.embersquesting.quest.content.ButtonContent;
import dev.pellatec.embersquesting.quest.content.Content;
import dev.pellatec.embersquesting.quest.content.DividerContent;
import dev.pellatec.embersquesting.quest.content.EntityContent;
import dev.pellatec.embersquesting.quest.content.ImageContent;
import dev.pellatec.embersquesting.quest.content.ItemContent;
import dev.pellatec.embersquesting.quest.content.LabelContent;
import dev.pellatec.embersquesting.quest.content.LocateContent;
import dev.pellatec.embersquesting.quest.content.RecipeContent;
import dev.pellatec.embersquesting.quest.content.SceneContent;
import dev.pellatec.embersquesting.quest.content.ScriptContent;
import dev.pellatec.embersquesting.quest.content.UiContent;
import dev.pellatec.embersquesting.quest.text.ItemRef;
import dev.vfyjxf.taffy.style.AlignContent;
import dev.vfyjxf.taffy.style.AlignItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueInput;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;

/**
 * Builds LDLib2 elements for quest content blocks. Each block sits in an `eq_content` row and
 * each kind is styled by its own `eq_content_*` class.
 */
public final class ContentViews {
    private ContentViews() {
    }

    /**
     * The LDLib2 element for one block inside the quest view. The `eq_content` wrapper justifies
     * the block by its `align`.
     */
    public static UIElement build(Content content, @Nullable Quest owner) {
        // A null owner gives a null quest id and an empty chapter, so the block's click targets
        // fall back to that empty chapter. The quest view never stretches blocks to full height.
        UIElement view = view(content, owner == null ? null : owner.id(), owner == null ? "" : owner.chapter(), false);
        UIElement row = new UIElement().addClass("eq_content");
        // Blocks without their own alignment land here as CENTER.
        row.getLayout().justifyContent(justify(align(content)));
        return row.addChild(view);
    }

    /**
     * The LDLib2 element for a block painted as a decoration: centered in an `eq_decoration` box
     * and filling it.
     */
    public static UIElement decoration(Content content) {
        return decoration(content, "");
    }

    /** The decoration form with the current chapter known, for the blocks' click targets. */
    public static UIElement decoration(Content content, String chapter) {
        UIElement box = new UIElement().addClass("eq_decoration");
        box.getLayout().justifyContent(AlignContent.CENTER).alignItems(AlignItems.CENTER);
        // No quest id is passed, so buttons and locate blocks target the given chapter instead.
        return box.addChild(view(content, null, chapter, true));
    }

    /** Derives a block's alignment; blocks without an `align` field (divider, script, ...) center. */
    private static Align align(Content content) {
        return switch (content) {
            case ImageContent image -> image.align();
            case ItemContent items -> items.align();
            case LabelContent label -> label.align();
            case ButtonContent buttons -> buttons.align();
            case RecipeContent recipe -> recipe.align();
            default -> Align.CENTER;
        };
    }

    /** Aligns each block to its position: left packs at the start, right at the end, center centers. */
    private static AlignContent justify(Align align) {
        return switch (align) {
            case LEFT -> AlignContent.FLEX_START;
            case CENTER -> AlignContent.CENTER;
            case RIGHT -> AlignContent.FLEX_END;
        };
    }

    /**
     * The element for one block's content. `questId` is the shown quest (null when decorating);
     * `chapter` is the current chapter, used in its place when there is no quest; `fillHeight`
     * stretches the block to its slot's full height.
     */
    private static UIElement view(Content content, @Nullable String questId, String chapter, boolean fillHeight) {
        return switch (content) {
            case ImageContent image -> image(image, fillHeight);
            case ItemContent items -> items(items, questId);
            case EntityContent entity -> entity(entity, fillHeight);
            case LabelContent label -> label(label);
            // A scene always spans the full width, but takes the full height only as a decoration;
            // otherwise its height is left to SceneView.
            case SceneContent scene -> new SceneView(scene, questId, fillHeight).layout(l -> {
                l.widthPercent(100);
                if (fillHeight) l.heightPercent(100);
            });
            case UiContent ui -> ui(ui, fillHeight);
            case ScriptContent script -> script(script, questId, fillHeight);
            case DividerContent divider -> divider(divider);
            // With no quest shown, the chapter stands in as the id the click actions run against.
            case ButtonContent buttons -> buttons(buttons, questId == null ? chapter : questId, chapter);
            case LocateContent locate -> new LocateView(locate, questId == null ? chapter : questId);
            case RecipeContent recipe -> RecipeView.build(recipe, questId);
            // Other block types get a placeholder label.
            default -> missing(Component.translatable("embersquesting.content.unknown", content.type().name()));
        };
    }

    /**
     * A texture or an animated strip. The size comes from the set width and height; a missing
     * side follows from the texture's aspect ratio.
     */
    private static UIElement image(ImageContent content, boolean fillHeight) {
        // An empty texture skips parsing, and a malformed id also yields null, so both end in the
        // placeholder.
        Identifier rl = content.texture().isEmpty() ? null : Identifier.tryParse(content.texture());
        // Only more than one frame makes a strip; 0 or 1 frames load the plain image.
        Animated animated = rl == null ? null
                : content.frames() > 1
                        ? Images.strip(rl, content.frames(), content.frametime())
                        : Images.get(rl);
        if (animated == null) {
            return missing(Component.translatable("embersquesting.content.missing_texture", content.texture()));
        }
        UIElement view = new UIElement().addClass("eq_content_image");
        view.style(s -> s.backgroundTexture(animated.asTexture()));
        // Width over height, e.g. a 64x32 texture gives 2.0.
        float aspect = (float) animated.width() / animated.height();
        view.layout(l -> {
            if (fillHeight) {
                l.widthPercent(100).heightPercent(100);
            } else if (content.width() > 0 && content.height() > 0) {
                l.width(content.width()).height(content.height());
            } else if (content.width() > 0) {
                // Width only: height follows the aspect, e.g. width 100 at aspect 2.0 gives height
                // 50.
                l.width(content.width()).height(content.width() / aspect);
            } else if (content.height() > 0) {
                // Height only: width follows the aspect but is capped at the parent's width.
                l.height(content.height()).width(content.height() * aspect).maxWidthPercent(100);
            } else {
                // Neither size set: the image spans the parent's width and keeps its aspect.
                l.widthPercent(100).aspectRatio(aspect);
            }
            // The computed size stays fixed even in a crowded row.
            l.flexShrink(0);
        });
        return view;
    }

    /**
     * Item slots side by side, one per entry that resolves to any item; a tag entry cycles its
     * members and carries an `any of` note.
     */
    private static UIElement items(ItemContent content, @Nullable String questId) {
        UIElement row = new UIElement().addClass("eq_content_items");
        for (var entry : content.items()) {
            // An entry that resolves to nothing gets no slot at all, so a row can end up empty.
            List<ItemStack> stacks = Cycle.stacks(entry.item(), entry.count());
            if (stacks.isEmpty()) {
                continue;
            }
            // Only tag entries carry the note; single items show their plain tooltip.
            Component note = entry.tag()
                    ? Component.translatable("embersquesting.content.any_of", entry.item()).withStyle(ChatFormatting.GRAY)
                    : null;
            row.addChild(Cycle.slot(stacks, content.size(), note, questId));
        }
        return row;
    }

    /** A live entity preview, or a placeholder when the entity can't be created. */
    private static UIElement entity(EntityContent content, boolean fillHeight) {
        EntityView view = new EntityView(content);
        if (view.entity() == null) {
            return missing(Component.translatable("embersquesting.content.missing_entity", content.entity()));
        }
        view.layout(l -> {
            l.widthPercent(100);
            if (fillHeight) {
                l.heightPercent(100);
            } else {
                // Outside a decoration the height always comes from the block, since the entity
                // has no natural size in the layout.
                l.height(content.height());
            }
        });
        return view;
    }

    /** Label text scaled by `scale`, wrapping to its page's width. */
    private static UIElement label(LabelContent content) {
        var label = new Label();
        // This expects a client level to be loaded, since its registries resolve the text.
        label.setText(Description.line(content.text(), Minecraft.getInstance().level.registryAccess()));
        label.addClass("eq_content_label");
        label.textStyle(s -> {
            s.textWrap(TextWrap.WRAP)
                    // The element grows with the wrapped lines.
                    .adaptiveHeight(true)
                    // MC text draws at 9px: a fontSize is that times the scale.
                    .fontSize(9 * content.scale());
            s.textAlignHorizontal(switch (content.align()) {
                case LEFT -> Horizontal.LEFT;
                case CENTER -> Horizontal.CENTER;
                case RIGHT -> Horizontal.RIGHT;
            });
            // Only disabling is written; otherwise the shadow stays at the stylesheet's setting.
            if (!content.shadow()) s.textShadow(false);
        });
        label.layout(l -> l.widthPercent(100));
        return label;
    }

    /**
     * A divider line, a dotted row or empty space: dots repeat the element's background as a
     * 1px-wide strip every 3px, and `space` draws nothing.
     */
    private static UIElement divider(DividerContent content) {
        UIElement view = content.style() == DividerContent.Style.DOTS
                ? new UIElement() {
                    @Override
                    public void drawBackgroundTexture(IGUIContext graphics) {
                        // With a 10px width, dots land at x = 0, 3, 6 and 9; an 11px width adds
                        // none, as a dot at 12 would overrun.
                        var dot = getStyle().backgroundTexture();
                        // Draw only whole dots.
                        for (float x = 0; x + 1 <= getSizeWidth(); x += 3) {
                            graphics.drawTexture(dot, getPositionX() + x, getPositionY(), 1, getSizeHeight());
                        }
                    }
                }
                : new UIElement();
        view.addClass("eq_divider");
        // Each style gets its own class, so stylesheets can tint line and dots separately.
        view.addClass("eq_divider_" + content.style().getSerializedName());
        // The alpha is forced opaque.
        if (content.style() != DividerContent.Style.SPACE) {
            // Without a color the stylesheet background stays, and a space never takes one. For
            // example 0x336699 becomes 0xff336699.
            content.color().ifPresent(color ->
                    view.style(s -> s.backgroundTexture(new ColorRectTexture(0xff000000 | color.getValue()))));
        }
        // A space is 8px tall and a line or dot row 1px; with 4px margins above and below they
        // take 16px and 9px.
        view.layout(l -> l.widthPercent(100).height(content.style() == DividerContent.Style.SPACE ? 8 : 1)
                .marginVertical(4)
                // The height is literal and must not flex-shrink.
                .flexShrink(0));
        return view;
    }

    /**
     * Buttons with a label and/or item icon, running their click actions through `ClickActions`
     * with the current chapter.
     */
    private static UIElement buttons(ButtonContent content, String questId, String chapter) {
        UIElement row = new UIElement().addClass("eq_content_buttons");
        for (ButtonContent.Entry entry : content.buttons()) {
            Button button = new Button();
            // An empty label leaves an icon-only button.
            if (entry.label().isEmpty()) {
                button.noText();
            } else {
                button.setText(Description.line(entry.label(), Minecraft.getInstance().level.registryAccess()));
            }
            // No icon is added when the id is empty or resolves to no item.
            ItemStack stack = entry.icon().isEmpty()
                    ? ItemStack.EMPTY
                    : ItemRef.parse(entry.icon(), 1).stack(Minecraft.getInstance().level.registryAccess());
            if (!stack.isEmpty()) {
                button.addPreIcon(new ItemStackTexture(stack));
            }
            // The click captures the target id and the chapter at build time.
            button.setOnClick(event -> ClickActions.run(questId, chapter, entry.click()));
            row.addChild(button);
        }
        return row;
    }

    /** An XML UI under the `eq_content_ui` wrapper. */
    private static UIElement ui(UiContent content, boolean fillHeight) {
        Identifier rl = content.xml().isEmpty() ? null : Identifier.tryParse(content.xml());
        // A null document covers an empty id, a malformed id and a file that can't be loaded.
        Document doc = rl == null ? null : XmlUtils.loadXml(rl);
        if (doc == null) {
            return missing(Component.translatable("embersquesting.content.missing_ui", content.xml()));
        }
        UI ui = UI.of(doc);
        // The loaded UI's root becomes the block itself, so the class and sizing land on it
        // directly.
        UIElement root = ui.rootElement.addClass("eq_content_ui");
        // The UI's own stylesheets stay with its root.
        ui.stylesheets.forEach(root::addLocalStylesheet);
        sized(root, content.height(), fillHeight);
        return root;
    }

    /**
     * A scripted panel under the `eq_content_script` slot, showing a placeholder when the script
     * can't be built.
     */
    private static UIElement script(ScriptContent content, @Nullable String questId, boolean fillHeight) {
        UIElement root = new UIElement().addClass("eq_content_script");
        // Unlike `sized`, a positive height here is a cap, so a shorter script panel shrinks to
        // its content.
        root.layout(l -> {
            l.widthPercent(100);
            if (fillHeight) {
                l.heightPercent(100);
            } else if (content.height() > 0) l.maxHeight(content.height());
        });
        // The placeholder goes inside the wrapper, so the slot keeps its class and size either
        // way.
        if (!ContentScripts.build(content, questId, root)) {
            root.addChild(missing(Component.translatable("embersquesting.content.missing_script", content.id())));
        }
        return root;
    }

    /** Width-fills the block; `fill` stretches it to full height, otherwise a positive `height` pins it. */
    private static void sized(UIElement root, int height, boolean fillHeight) {
        root.layout(l -> {
            l.widthPercent(100);
            if (fillHeight) {
                l.heightPercent(100);
            } else if (height > 0) l.height(height);
        });
    }

    /** Builds an `eq_content_missing` warning label for a content block it could not show. */
    static Label missing(Component text) {
        var label = new Label();
        label.setText(text);
        label.addClass("eq_content_missing");
        label.textStyle(s -> s.textWrap(TextWrap.WRAP).adaptiveHeight(true));
        label.layout(l -> l.widthPercent(100));
        return label;
    }

    /**
     * Creates an entity of type `id` from optional SNBT `nbt` through vanilla's entity loader.
     * Null on an unknown id or data the loader refuses.
     */
    static @Nullable Entity entity(String id, String nbt, Level level) {
        // A blank or unparsable `nbt` leaves an empty tag, so the entity still spawns with default
        // data.
        CompoundTag tag = new CompoundTag();
        if (!nbt.isBlank()) {
            try {
                tag = TagParser.parseCompoundFully(nbt);
            } catch (CommandSyntaxException ignored) {
                // Fall through with an empty tag.
            }
        }
        // Written after parsing, so this id wins over any `id` inside `nbt`.
        tag.putString("id", id);
        // Load problems are discarded silently; only a failed creation shows, as null.
        return EntityType.create(
                        TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag),
                        level,
                        EntitySpawnReason.LOAD)
                .orElse(null);
    }
}
