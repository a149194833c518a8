// Stand-in for Minecraft's text component codec: plain strings, or objects with text/translate, style fields and extra.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;

/**
 * Reads and writes only literal and translatable text with a colour, the five flags, a font and
 * child components. Click events in a Style are neither read nor written, so they are lost on a
 * round trip; the game's codec keeps them, along with hover events and insertion text.
 */
public final class ComponentSerialization {
    public static final Codec<Component> CODEC = ExtraCodecs.JSON.comapFlatMap(ComponentSerialization::fromJson, ComponentSerialization::toJson);

    private ComponentSerialization() {
    }

    private static DataResult<Component> fromJson(JsonElement json) {
        try {
            return DataResult.success(read(json));
        } catch (RuntimeException e) {
            return DataResult.error(() -> "Not a text component: " + json + " (" + e.getMessage() + ")");
        }
    }

    private static MutableComponent read(JsonElement json) {
        if (json.isJsonPrimitive()) {
            return Component.literal(json.getAsString());
        }
        if (json instanceof JsonArray array) {
            if (array.isEmpty()) {
                throw new IllegalArgumentException("empty component list");
            }
            MutableComponent first = read(array.get(0));
            for (int i = 1; i < array.size(); i++) {
                first.append(read(array.get(i)));
            }
            return first;
        }
        JsonObject obj = json.getAsJsonObject();
        MutableComponent out;
        if (obj.has("translate")) {
            List<Object> args = new ArrayList<>();
            if (obj.has("with")) {
                for (JsonElement a : obj.getAsJsonArray("with")) {
                    args.add(a.isJsonPrimitive() && !a.getAsJsonPrimitive().isString() ? a.getAsString() : read(a));
                }
            }
            String fallback = obj.has("fallback") ? obj.get("fallback").getAsString() : null;
            out = MutableComponent.create(new TranslatableContents(obj.get("translate").getAsString(), fallback, args.toArray()));
        } else if (obj.has("text")) {
            out = Component.literal(obj.get("text").getAsString());
        } else {
            throw new IllegalArgumentException("no text or translate");
        }
        Style style = Style.EMPTY;
        if (obj.has("color")) {
            String c = obj.get("color").getAsString();
            ChatFormatting named = ChatFormatting.getByName(c);
            if (c.startsWith("#")) {
                // A hex value above #FFFFFF is cut to its low 24 bits by TextColor, so #1FF0000
                // becomes #FF0000; the game rejects it as out of range.
                style = style.withColor(Integer.parseInt(c.substring(1), 16));
            } else if (named != null && named.isColor()) {
                style = style.withColor(named);
            } else {
                throw new IllegalArgumentException("unknown color " + c);
            }
        }
        if (obj.has("bold")) {
            style = style.withBold(obj.get("bold").getAsBoolean());
        }
        if (obj.has("italic")) {
            style = style.withItalic(obj.get("italic").getAsBoolean());
        }
        if (obj.has("underlined")) {
            style = style.withUnderlined(obj.get("underlined").getAsBoolean());
        }
        if (obj.has("strikethrough")) {
            style = style.withStrikethrough(obj.get("strikethrough").getAsBoolean());
        }
        if (obj.has("obfuscated")) {
            style = style.withObfuscated(obj.get("obfuscated").getAsBoolean());
        }
        if (obj.has("font")) {
            style = style.withFont(new FontDescription.Resource(Identifier.parse(obj.get("font").getAsString())));
        }
        out.setStyle(style);
        if (obj.has("extra")) {
            for (JsonElement e : obj.getAsJsonArray("extra")) {
                out.append(read(e));
            }
        }
        return out;
    }

    private static JsonElement toJson(Component component) {
        Style style = component.getStyle();
        ComponentContents contents = component.getContents();
        if (contents instanceof PlainTextContents plain && style.isEmpty() && component.getSiblings().isEmpty()) {
            return new JsonPrimitive(plain.text());
        }
        JsonObject obj = new JsonObject();
        if (contents instanceof TranslatableContents t) {
            obj.addProperty("translate", t.getKey());
            if (t.getFallback() != null) {
                obj.addProperty("fallback", t.getFallback());
            }
            if (t.getArgs().length > 0) {
                JsonArray with = new JsonArray();
                for (Object a : t.getArgs()) {
                    with.add(a instanceof Component c ? toJson(c) : new JsonPrimitive(String.valueOf(a)));
                }
                obj.add("with", with);
            }
        } else {
            obj.addProperty("text", contents.resolve());
        }
        if (style.getColor() != null) {
            obj.addProperty("color", style.getColor().serialize());
        }
        style.flags().forEach(obj::addProperty);
        if (!style.getFont().equals(FontDescription.DEFAULT) && style.getFont() instanceof FontDescription.Resource r) {
            obj.addProperty("font", r.id().toString());
        }
        if (!component.getSiblings().isEmpty()) {
            JsonArray extra = new JsonArray();
            component.getSiblings().forEach(s -> extra.add(toJson(s)));
            obj.add("extra", extra);
        }
        return obj;
    }
}
