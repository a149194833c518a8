/*
 * Checks that the network payloads decode to exactly what was encoded. roundTrip writes a value
 * through a payload's StreamCodec into a buffer backed by every built-in registry, reads it back,
 * and fails if any bytes are left. One test sends a loaded book, with its problems, and a list of
 * edit operations. The other sends one quest's progress, with each field set away from its
 * default, plus the stage set.
 */
package dev.pellatec.embersquesting.net;

import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.data.QuestLoader;
import dev.pellatec.embersquesting.edit.EditOp;
import dev.pellatec.embersquesting.progress.QuestProgress;
import dev.pellatec.embersquesting.quest.QuestBook;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.neoforged.neoforge.network.connection.ConnectionType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** What the payloads carry comes out of the bytes as it went in. */
class PayloadCodecTest {
    @TempDir
    Path config;

    private static <T> T roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
        // Collects every built-in registry into the registry access, so codecs that write registry
        // entries such as items can look them up.
        List<Registry<?>> registries = new ArrayList<>();
        BuiltInRegistries.REGISTRY.forEach(registries::add);
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(),
                new RegistryAccess.ImmutableRegistryAccess(registries), ConnectionType.NEOFORGE);
        codec.encode(buffer, value);
        T read = codec.decode(buffer);
        // An encoder that writes more than its decoder reads would leave bytes here and fail the
        // test.
        assertFalse(buffer.isReadable(), "bytes left over");
        return read;
    }

    private void write(String path, String json) throws IOException {
        Path file = config.resolve("embersquesting").resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }

    @Test
    void theBookComesThroughWhole() throws IOException {
        // The book uses an emergency item list, team scope, aliases, a reward table and a missing
        // dependency, so many parts of the book model go over the wire.
        write("main/book.json", "{\"title\": \"Main\", \"emergency\": {\"items\": [{\"item\": \"minecraft:bread\", \"count\": 2}]}}");
        write("main/intro/chapter.json", "{\"title\": \"Intro\", \"scope\": \"team\"}");
        write("main/intro/start.json", "{\"title\": \"Start\", \"aliases\": [\"begin\"], \"description\": [\"Hello\"],"
                + " \"tasks\": [{\"type\": \"checkmark\"}], \"rewards\": [{\"type\": \"xp\", \"levels\": 2}]}");
        write("main/intro/next.json", "{\"title\": \"Next\", \"deps\": {\"all\": [\"start\", \"missing\"]}, \"x\": 2,"
                + " \"rewards\": [{\"type\": \"table\", \"table\": \"loot\", \"mode\": \"choice\"}]}");
        write("reward_tables/loot.json", "{\"options\": [{\"type\": \"xp\", \"points\": 5}, {\"type\": \"xp\", \"levels\": 1}]}");
        QuestBook book = QuestLoader.loadLabeled(config, new MultiPackResourceManager("data")).book();
        // The missing dependency makes the problem list non-empty, so the round trip also carries
        // problems.
        assertFalse(book.problems().isEmpty());

        assertEquals(book, roundTrip(S2CQuestBookPayload.STREAM_CODEC, new S2CQuestBookPayload(book)).book());
        EditOp.PutChapter chapter = new EditOp.PutChapter(book.chapters().get("intro"));
        // One operation of each of four kinds: put quest, put chapter, set route with an empty
        // route, and delete quest.
        List<EditOp> ops = List.of(new EditOp.PutQuest(book.quest("intro/next")), chapter,
                new EditOp.SetRoute("intro/next", "intro/start", Optional.empty()), new EditOp.DeleteQuest("intro/start"));
        assertEquals(ops, roundTrip(C2SEditPayload.STREAM_CODEC, new C2SEditPayload(7, ops)).ops());
    }

    @Test
    void progressComesThroughWhole() {
        // Two task slots. Setting only the second slot catches a codec that mixes up task order.
        QuestProgress progress = new QuestProgress(2);
        progress.tasks[1] = 40;
        progress.accepted = true;
        progress.startedAt = 120;
        progress.startedBy = UUID.randomUUID();
        progress.completions = 3;
        progress.failedAt = 99;
        progress.claimedBy.add(progress.startedBy);
        S2CProgressPayload sent = new S2CProgressPayload(false, List.of(new S2CProgressPayload.Entry("intro/start", progress)),
                Set.of("gold"));

        S2CProgressPayload read = roundTrip(S2CProgressPayload.STREAM_CODEC, sent);
        assertEquals(Set.of("gold"), read.stages());
        // Compared through the JSON form of CODEC, so every field that codec writes is checked
        // after the trip.
        assertEquals(json(progress), json(read.entries().getFirst().progress()));
    }

    private static String json(QuestProgress progress) {
        // getOrThrow fails the test if the progress cannot be encoded.
        return QuestProgress.CODEC.encodeStart(JsonOps.INSTANCE, progress).getOrThrow().toString();
    }
}
