package dev.pellatec.embersquesting.client.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.edit.EditOp;
import dev.pellatec.embersquesting.reward.RewardTable;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A shared reward table as one page: its title, icon, rolls and weighted options. Saved as its
 * file under {@code reward_tables}; the field that opened the page then takes its id. A new
 * table's id is the one typed, else one made from its title.
 */
public final class TableEditor extends JsonPage {
    @Nullable
    private final RewardTable table;
    private final Consumer<String> onPick;
    private final TextField id = JsonForm.text("", "[a-z0-9_]*");
    private final EntryList options;
    /** The id the table is saved under, chosen by the last {@link #edits()}. */
    private String saving = "";

    public TableEditor(@Nullable RewardTable table, Consumer<String> onPick) {
        super(table == null ? Component.translatable("embersquesting.editor.new_table")
                : Component.translatable("embersquesting.editor.edit_table_named", table.id()), json(table));
        this.table = table;
        this.onPick = onPick;
        idRow(id, "eq_table_id", table == null ? null : table.id());
        options = new EntryList(json, "options", EditorSchema.RANDOM_OPTIONS, () -> { });
        form.addChildren(JsonForm.build(json, List.of(EditorSchema.Field.of("title", EditorSchema.Kind.STRING))),
                JsonForm.build(json, EditorSchema.TABLE), options);
        settle();
    }

    private static JsonObject json(@Nullable RewardTable table) {
        if (table != null) return RewardTable.CODEC.encodeStart(JsonOps.INSTANCE, table).getOrThrow().getAsJsonObject();
        JsonObject json = new JsonObject();
        json.add("options", new JsonArray());
        return json;
    }

    @Override
    protected DataResult<List<EditOp>> edits() {
        int bad = EntryList.invalid(json, "options", EditorSchema.RANDOM_OPTIONS);
        if (bad >= 0) {
            options.expand(bad);
            return DataResult.error(() -> Component.translatable("embersquesting.editor.invalid_entry",
                    Component.translatable("embersquesting.editor.list.options"), bad + 1).getString());
        }
        DataResult<String> chosen = table != null ? DataResult.success(table.id())
                : newId(id, "table", ClientQuests.book().tables()::containsKey);
        return chosen.flatMap(tableId -> {
            saving = tableId;
            JsonObject copy = json.deepCopy();
            copy.addProperty("id", tableId);
            return RewardTable.CODEC.parse(JsonOps.INSTANCE, copy).map(t -> List.<EditOp>of(new EditOp.PutTable(t)));
        });
    }

    @Override
    protected void saved() {
        onPick.accept(saving);
    }
}
