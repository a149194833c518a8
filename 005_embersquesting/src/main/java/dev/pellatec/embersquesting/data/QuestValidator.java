/*
 * Checks a loaded quest book in two passes and returns every problem found as a list rather than
 * stopping at the first. validate runs first, on book structure alone: ids, chapters, aliases,
 * dependencies, click actions, markers, scenes, ids in built-in registries, and dependency cycles.
 * world runs once data-driven registries and server data sets are available, and checks the
 * remaining ids and tags, item component patches and KubeJS hooks. Both passes call walk, which
 * fills a Walk collector with typed references, each tagged with the file it came from. Each pass
 * decides which of those references it can check, so between them each reference is checked by one
 * of the two.
 */
package dev.pellatec.embersquesting.data;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.pellatec.embersquesting.client.content.SceneSampler;
import dev.pellatec.embersquesting.quest.BlockClick;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.ClickAction;
import dev.pellatec.embersquesting.quest.Decoration;
import dev.pellatec.embersquesting.quest.Dependencies;
import dev.pellatec.embersquesting.quest.FailTrigger;
import dev.pellatec.embersquesting.quest.IconSpec;
import dev.pellatec.embersquesting.quest.ItemMatch;
import dev.pellatec.embersquesting.quest.Marker;
import dev.pellatec.embersquesting.quest.Problem;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.Visibility;
import dev.pellatec.embersquesting.quest.conditions.AdvancementCondition;
import dev.pellatec.embersquesting.quest.conditions.AllCondition;
import dev.pellatec.embersquesting.quest.conditions.AnyCondition;
import dev.pellatec.embersquesting.quest.conditions.AreaCondition;
import dev.pellatec.embersquesting.quest.conditions.BiomeCondition;
import dev.pellatec.embersquesting.quest.conditions.Condition;
import dev.pellatec.embersquesting.quest.conditions.CuriosCondition;
import dev.pellatec.embersquesting.quest.conditions.DimensionCondition;
import dev.pellatec.embersquesting.quest.conditions.EffectCondition;
import dev.pellatec.embersquesting.quest.conditions.EquippedCondition;
import dev.pellatec.embersquesting.quest.conditions.HoldingCondition;
import dev.pellatec.embersquesting.quest.conditions.InventoryCondition;
import dev.pellatec.embersquesting.quest.conditions.KubeJsCondition;
import dev.pellatec.embersquesting.quest.conditions.NearEntityCondition;
import dev.pellatec.embersquesting.quest.conditions.NotCondition;
import dev.pellatec.embersquesting.quest.conditions.PredicateCondition;
import dev.pellatec.embersquesting.quest.conditions.QuestCondition;
import dev.pellatec.embersquesting.quest.conditions.RidingCondition;
import dev.pellatec.embersquesting.quest.conditions.StandingOnCondition;
import dev.pellatec.embersquesting.quest.conditions.StatCondition;
import dev.pellatec.embersquesting.quest.conditions.StructureCondition;
import dev.pellatec.embersquesting.quest.content.Content;
import dev.pellatec.embersquesting.quest.content.EntityContent;
import dev.pellatec.embersquesting.quest.content.ItemContent;
import dev.pellatec.embersquesting.quest.content.RecipeContent;
import dev.pellatec.embersquesting.quest.content.SceneContent;
import dev.pellatec.embersquesting.quest.tasks.AdvancementTask;
import dev.pellatec.embersquesting.quest.tasks.ConditionedTask;
import dev.pellatec.embersquesting.quest.tasks.EffectTask;
import dev.pellatec.embersquesting.quest.tasks.ItemTask;
import dev.pellatec.embersquesting.quest.tasks.KillTask;
import dev.pellatec.embersquesting.quest.tasks.LocationTask;
import dev.pellatec.embersquesting.quest.tasks.StatTask;
import dev.pellatec.embersquesting.quest.tasks.UseOnBlockTask;
import dev.pellatec.embersquesting.quest.tasks.UseOnEntityTask;
import dev.pellatec.embersquesting.quest.text.ItemRef;
import dev.pellatec.embersquesting.reward.AttributeReward;
import dev.pellatec.embersquesting.reward.ChoiceReward;
import dev.pellatec.embersquesting.reward.EffectReward;
import dev.pellatec.embersquesting.reward.ItemReward;
import dev.pellatec.embersquesting.reward.LootTableReward;
import dev.pellatec.embersquesting.reward.RandomReward;
import dev.pellatec.embersquesting.reward.Reward;
import dev.pellatec.embersquesting.reward.RewardTable;
import dev.pellatec.embersquesting.reward.TableReward;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Util;

import org.jetbrains.annotations.Nullable;

/** Load-time checks. Collects every problem rather than dying on the first, so one reload tells the author everything that is wrong. */
public final class QuestValidator {
    private QuestValidator() {}

    /**
     * The key an alias is indexed under: the alias itself when it carries its chapter, <chapter>/<name> otherwise.
     */
    public static String aliasKey(Quest quest, String alias) {
        // Any slash counts as carrying a chapter: alias start on a quest in chapter intro becomes
        // intro/start, while other/start is kept unchanged.
        return alias.contains("/") ? alias : quest.chapter() + "/" + alias;
    }

    /** Structural checks plus ids in built-in registries. Everything else registry-shaped lives in {@link #world}. */
    public static List<Problem> validate(QuestBook book, Set<String> failed) {
        List<Problem> problems = new ArrayList<>();
        // Maps each alias key to the first quest that claimed it, so a second claim can name its
        // owner.
        Map<String, String> aliasOwners = new HashMap<>();
        for (Quest quest : book.quests().values()) {
            // Problems are filed under a path built from the id, so intro/gate reports as
            // intro/gate.json.
            String file = quest.id() + ".json";
            if (!Identifier.isValidPath(quest.id())) {
                problems.add(new Problem(file, "Id must be lowercase a-z, 0-9, '_', '-', '.' so commands can address it"));
            }
            if (!book.chapters().containsKey(quest.chapter())) {
                problems.add(new Problem(file, "Unknown chapter " + quest.chapter()));
            }
            for (String alias : quest.aliases()) {
                String key = aliasKey(quest, alias);
                // The continue keeps a colliding alias out of aliasOwners, so later quests with
                // the same alias get the collision message again rather than an ownership message.
                if (book.quests().containsKey(key)) {
                    problems.add(new Problem(file, "Alias " + key + " collides with a quest id"));
                    continue;
                }
                // putIfAbsent returns the earlier owner, so the first claimant is never reported.
                // A quest that lists the same alias twice is reported as already using it itself.
                if (aliasOwners.putIfAbsent(key, quest.id()) != null) {
                    problems.add(new Problem(file, "Alias " + key + " is already used by " + aliasOwners.get(key)));
                }
            }
            Dependencies deps = quest.deps();
            // The cast turns the bound method reference into an Iterable so the for-each can walk
            // refs() directly; refs() is evaluated once when the reference is made.
            for (String ref : (Iterable<String>) deps.refs()::iterator) {
                String target = book.canonical(ref);
                // Unqualified refs are prefixed with this quest's chapter to match the keys in
                // failed: ref gate in chapter intro becomes intro/gate.
                String full = ref.contains("/") ? ref : quest.chapter() + "/" + ref;
                // A ref that failed to load gets its own message, so the author is not told a real
                // quest is unknown.
                if (target == null && failed.contains(full)) {
                    problems.add(new Problem(file, "Depends on " + full + ", which failed to load"));
                } else if (target == null) {
                    problems.add(new Problem(file, "Unknown dependency " + ref));
                } else if (target.equals(quest.id()) && !deps.exclusive().contains(ref)) {
                    problems.add(new Problem(file, "Depends on itself"));
                }
            }
            // refs() is called again here because the stream from the loop above has been
            // consumed.
            if (quest.visibility() == Visibility.HIDDEN && deps.refs().findAny().isEmpty()) {
                problems.add(new Problem(file, "Hidden quest has no dependencies, it can never be revealed"));
            }
            // A minimum of 3 over 2 listed quests could never be met.
            if (deps.minCount() > deps.min().size()) {
                problems.add(new Problem(file, "min.count " + deps.minCount() + " exceeds " + deps.min().size() + " listed quests"));
            }
            for (String ref : deps.exclusive()) {
                Quest other = book.quest(ref);
                // Unknown exclusive targets are skipped here rather than reported.
                if (other == null || other == quest) continue;
                // The other side's entries are canonicalised, so it may name this quest by alias.
                boolean symmetric = other.deps().exclusive().stream().anyMatch(back -> quest.id().equals(book.canonical(back)));
                // Only the side that lists the other is reported: if A lists B and B lists
                // nothing, one problem goes to A's file.
                if (!symmetric) problems.add(new Problem(file, "Exclusive with " + other.id() + " but not the other way around"));
            }
            components(quest.icon(), file, problems);
            // Description lines are Either values; only the right side holds Content to check.
            quest.description().forEach(line -> line.ifRight(
                    c -> content(c, file, problems)));
            for (Reward reward : quest.rewards()) {
                // Table rewards resolve against the book's own tables, not a registry.
                if (reward.base() instanceof TableReward table && !book.tables().containsKey(table.table())) {
                    problems.add(new Problem(file, "Unknown reward table " + table.table()));
                }
            }
        }
        // Only refs whose registry is in the root built-in registry, and that are not tags, are
        // checked here; world() handles the rest.
        Walk walk = walk(book);
        for (Ref ref : walk.refs) {
            Registry<?> registry = builtIn(ref);
            if (registry != null) known(ref.kind, ref.id, registry.keySet(), ref.file, problems);
        }
        // Quest conditions are resolved with no chapter context, so an unqualified id gets a hint
        // to use the full form.
        for (Ref ref : walk.quests) {
            if (book.canonical(ref.id) == null) {
                problems.add(new Problem(ref.file, "Condition checks unknown quest " + ref.id
                        + (ref.id.contains("/") ? "" : " (use the full chapter/name id)")));
            }
        }
        for (Chapter chapter : book.chapters().values()) {
            String file = chapter.id() + "/chapter.json";
            for (Decoration decoration : chapter.decorations()) {
                content(decoration.content(), file, problems);
                decoration.click().ifPresent(click -> click(book, chapter.id(), click, file, problems));
            }
            // Block rules are checked only for their click action; their block ids travel through
            // walk.
            for (BlockClick rule : chapter.blocks()) rule.click()
                    .ifPresent(click -> click(book, chapter.id(), click, file, problems));
            Marker marker = chapter.marker();
            // A block set on a non-block marker, or a particle on a non-particle marker, is
            // reported as dead configuration.
            if (!marker.block().isEmpty() && marker.type() != Marker.Type.BLOCK) problems.add(
                    new Problem(file, "Marker block is ignored by the " + marker.type().getSerializedName() + " marker"));
            if (!marker.particle().isEmpty() && marker.type() != Marker.Type.PARTICLES) problems.add(
                    new Problem(file, "Marker particle is ignored by the " + marker.type().getSerializedName() + " marker"));
            // An unparsable particle yields null and is skipped here; walk also records it as a
            // particle ref, and known reports it as unknown.
            Identifier particle = marker.particle().isEmpty() ? null : Identifier.tryParse(marker.particle());
            // An unregistered particle gives an empty Optional, so only registered particles other
            // than simple ones and dust are reported here.
            if (particle != null) BuiltInRegistries.PARTICLE_TYPE.getOptional(particle).filter(
                    type -> !(type instanceof SimpleParticleType) && type != ParticleTypes.DUST).ifPresent(
                    type -> problems.add(new Problem(file, "Marker particle " + particle
                            + " needs options the world view can't fill, use a simple particle or minecraft:dust")));
        }
        // Cycles are checked last and add to the same list.
        cycles(book, problems);
        return problems;
    }

    private static void click(QuestBook book, String chapter, ClickAction click, String file, List<Problem> problems) {
        String value = click.value();
        // The else-if chain reports at most one problem per click: an unknown action hides a blank
        // value, and a blank value hides a bad target.
        if (!ClickAction.ACTIONS.contains(click.action())) problems.add(new Problem(file, "Unknown click action " + click.action()));
        else if (value.isBlank()) problems.add(new Problem(file, "Click action " + click.action() + " has no value"));
        else if (click.action().equals("open_quest") && book.canonical(click.quest(chapter)) == null) problems.add(
                new Problem(file, "Click opens unknown quest " + value));
        else if (click.action().equals("open_chapter") && !book.chapters().containsKey(value)) problems.add(
                new Problem(file, "Click opens unknown chapter " + value));
        else if (click.action().equals("open_url")) {
            try {
                // Util.parseAndValidateUntrustedUri throws URISyntaxException when it rejects the
                // value, which is reported here as a bad URL.
                Util.parseAndValidateUntrustedUri(value);
            } catch (URISyntaxException e) {
                problems.add(new Problem(file, "Click url must be http or https: " + value));
            }
        }
    }

    /** Everything checkable only once the registries exist: non-built-in ids and tags, item components, KubeJS hooks. */
    public static List<Problem> world(
            QuestBook book, HolderLookup.Provider registries, Set<Identifier> advancements, Set<Identifier> lootTables,
            Set<Identifier> predicates, Set<Identifier> dimensions, Set<Identifier> recipes, boolean kubejs
    ) {
        List<Problem> problems = new ArrayList<>();
        Walk walk = walk(book);
        // The cache is keyed by registry id plus a # suffix for tags, so the element ids and tag
        // ids of one registry are cached separately and each set is built at most once.
        Map<String, Set<Identifier>> cache = new HashMap<>();
        for (Ref ref : walk.refs) {
            // Built-in, non-tag refs were already checked by validate.
            if (builtIn(ref) != null) continue;
            boolean tag = ref.id.startsWith("#");
            ResourceKey<? extends Registry<?>> registry = ref.registry;
            // A null registry marks advancement refs in walk. Loot tables, predicates, dimensions
            // and recipes come from the caller's sets, and every other registry is looked up.
            Set<Identifier> ids = registry == null ? advancements
                    : registry.equals(Registries.LOOT_TABLE) ? lootTables
                    : registry.equals(Registries.PREDICATE) ? predicates
                    : registry.equals(Registries.LEVEL_STEM) ? dimensions
                    : registry.equals(Registries.RECIPE) ? recipes
                    : cache.computeIfAbsent(
                            registry.identifier() + (tag ? "#" : ""),
                            key -> registries.lookup(registry).map(lookup -> tag
                                    ? lookup.listTagIds().map(TagKey::location).collect(Collectors.toSet())
                                    : lookup.listElementIds().map(ResourceKey::identifier).collect(Collectors.toSet())
                            ).orElse(null));
            // For a tag the # is stripped and the kind gets a tag suffix: item #minecraft:logs
            // reports as Unknown item tag minecraft:logs.
            if (ids != null) known(tag ? ref.kind + " tag" : ref.kind, tag ? ref.id.substring(1) : ref.id, ids, ref.file, problems);
        }
        for (Patch patch : walk.patches) {
            // Patches are decoded with a registry-aware NbtOps context, so components that name
            // registry entries can resolve; each error message is appended to the problem.
            DataComponentPatch.CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), patch.components)
                    .ifError(error -> problems.add(
                            new Problem(patch.file, "Bad item components " + patch.components + ": " + error.message())));
        }
        // Script hooks become problems only when KubeJS is absent; otherwise they are dropped.
        if (!kubejs) walk.scripts.forEach(script -> problems.add(
                new Problem(script.file(), script.message() + " needs KubeJS, which is not loaded")));
        return problems;
    }

    private static @Nullable Registry<?> builtIn(Ref ref) {
        // Returns null for advancement refs (null registry), for tags, and for registries the root
        // registry does not hold, and those refs are left to world().
        return ref.registry != null && !ref.id.startsWith("#") ? BuiltInRegistries.REGISTRY.getValue(ref.registry.identifier()) : null;
    }

    /**
     * registry is null for advancement refs and for the quest refs kept in Walk.quests.
     */
    private record Ref(String file, String kind, @Nullable ResourceKey<? extends Registry<?>> registry, String id) {
        /**
         * The accessor is declared explicitly so its return value carries the Nullable annotation.
         */
        public @Nullable ResourceKey<? extends Registry<?>> registry() {
            return registry;
        }
    }

    /**
     * Component tag to decode in world(), with the file it came from.
     */
    private record Patch(String file, CompoundTag components) {}

    private static Walk walk(QuestBook book) {
        // walk.file is set before each source is walked, because every ref, patch and script
        // records the current value.
        Walk walk = new Walk();
        for (Quest quest : book.quests().values()) {
            walk.file = quest.id() + ".json";
            // Texture icons and unparsable ids are not item references.
            String icon = ItemRef.id(quest.icon());
            // Texture icons are skipped. A tag icon is parsed without its #, but it is recorded
            // with the # so world() treats it as a tag.
            if (!icon.isEmpty() && !IconSpec.isTexture(quest.icon())
                    && Identifier.tryParse(icon.startsWith("#") ? icon.substring(1) : icon) != null) walk.ref("item", Registries.ITEM, icon);
            quest.description().forEach(line -> line.ifRight(walk::content));
            quest.tasks().forEach(walk::task);
            quest.rewards().forEach(walk::reward);
            // Fail triggers and consequence rewards are walked like the quest's own rewards.
            quest.fail().ifPresent(fail -> {
                fail.on().forEach(walk::trigger);
                fail.consequences().forEach(walk::reward);
            });
        }
        for (RewardTable table : book.tables().values()) {
            // Reward-table refs are filed under reward_tables/<id>.json.
            walk.file = "reward_tables/" + table.id() + ".json";
            table.entries().forEach(walk::reward);
        }
        for (Chapter chapter : book.chapters().values()) {
            walk.file = chapter.id() + "/chapter.json";
            chapter.decorations().forEach(decoration -> walk.content(decoration.content()));
            // Every block rule records its block; marker fields only when set, since an empty
            // string means unset.
            chapter.blocks().forEach(rule -> walk.ref("block", Registries.BLOCK, rule.block()));
            if (!chapter.marker().block().isEmpty()) walk.ref("block", Registries.BLOCK, chapter.marker().block());
            if (!chapter.marker().particle().isEmpty()) walk.ref("particle", Registries.PARTICLE_TYPE, chapter.marker().particle());
        }
        return walk;
    }

    /** Mutable collector: resource refs stay typed here and become {@link Problem}s once the registries can tell which exist. */
    private static final class Walk {
        /**
         * Registry refs, split between validate and world() by builtIn.
         */
        final List<Ref> refs = new ArrayList<>();
        final List<Patch> patches = new ArrayList<>();
        /**
         * Ready-made problems; world() emits them only when KubeJS is not loaded.
         */
        final List<Problem> scripts = new ArrayList<>();
        /**
         * Quest ids named by conditions, resolved against the book rather than a registry.
         */
        final List<Ref> quests = new ArrayList<>();
        /**
         * Source of the refs being collected; walk() changes it between files.
         */
        String file = "";

        void ref(String kind, @Nullable ResourceKey<? extends Registry<?>> registry, String id) {
            refs.add(new Ref(file, kind, registry, id));
        }

        /**
         * An item match can add an item ref, a tag ref with a # prefix and a component patch, each
         * optional.
         */
        void match(ItemMatch match) {
            match.item().ifPresent(id -> ref("item", Registries.ITEM, id.toString()));
            match.tag().ifPresent(tag -> ref("item", Registries.ITEM, "#" + tag.location()));
            match.components().ifPresent(components -> patches.add(new Patch(file, components)));
        }

        void content(Content content) {
            switch (content) {
                // Only stacks flagged as tag are recorded here; the static content method checks
                // the others directly against built-in items, so each stack is handled in one
                // place.
                case ItemContent item -> item.items().stream().filter(ItemContent.Stack::tag)
                        .forEach(stack -> ref("item", Registries.ITEM, stack.item()));
                // Recipe ids are checked in world() against the caller's recipe set.
                case RecipeContent recipe -> recipe.recipes().forEach(id -> ref("recipe", Registries.RECIPE, id));
                default -> {}
            }
        }

        void script(String what) {
            scripts.add(new Problem(file, what));
        }

        void task(Task task) {
            switch (task) {
                // Both the wrapped task and its conditions are walked, so nested refs are not
                // lost.
                case ConditionedTask conditioned -> {
                    task(conditioned.inner());
                    conditioned.conditions().forEach(this::condition);
                }
                case ItemTask item -> match(item.match());
                case KillTask kill -> {
                    kill.entity().ifPresent(id -> ref("entity", Registries.ENTITY_TYPE, id.toString()));
                    kill.tag().ifPresent(tag -> ref("entity", Registries.ENTITY_TYPE, "#" + tag.location()));
                }
                case EffectTask effect -> ref("effect", Registries.MOB_EFFECT, effect.effect().toString());
                case UseOnBlockTask use -> {
                    use.item().ifPresent(this::match);
                    use.block().ifPresent(block -> ref("block", Registries.BLOCK, block));
                }
                case UseOnEntityTask use -> {
                    use.item().ifPresent(this::match);
                    use.entity().ifPresent(id -> ref("entity", Registries.ENTITY_TYPE, id));
                }
                // A null registry routes advancement ids to the caller's advancement set.
                case AdvancementTask advancement -> ref("advancement", null, advancement.advancement().toString());
                case StatTask stat -> ref("stat", Registries.CUSTOM_STAT, stat.stat().toString());
                case LocationTask location -> {
                    // Dimension keys are recorded by their identifier, so they are checked against
                    // the dimensions set.
                    location.dimension().ifPresent(id -> ref("dimension", Registries.LEVEL_STEM, id.identifier().toString()));
                    location.biome().ifPresent(id -> ref("biome", Registries.BIOME, id));
                    location.structure().ifPresent(id -> ref("structure", Registries.STRUCTURE, id));
                }
                default -> {}
            }
        }

        void condition(Condition condition) {
            switch (condition) {
                case HoldingCondition holding -> match(holding.match());
                case InventoryCondition inventory -> match(inventory.match());
                case EquippedCondition equipped -> match(equipped.match());
                case CuriosCondition curios -> match(curios.match());
                case EffectCondition effect -> ref("effect", Registries.MOB_EFFECT, effect.effect().toString());
                case StatCondition stat -> ref("stat", Registries.CUSTOM_STAT, stat.stat().toString());
                case BiomeCondition biome -> ref("biome", Registries.BIOME, biome.biome());
                case DimensionCondition dimension -> ref("dimension", Registries.LEVEL_STEM, dimension.dimension().identifier().toString());
                // KubeJS hooks cannot be checked here, so they only become problems when KubeJS is
                // missing.
                case KubeJsCondition kube -> script("KubeJS condition " + kube.id());
                // Not, Any and All recurse, so refs at any depth of nesting are collected.
                case NotCondition not -> condition(not.condition());
                case AnyCondition any -> any.conditions().forEach(this::condition);
                case AllCondition all -> all.conditions().forEach(this::condition);
                case AreaCondition area -> area.area().dimension().ifPresent(
                        id -> ref("dimension", Registries.LEVEL_STEM, id.identifier().toString()));
                case StructureCondition structure -> ref("structure", Registries.STRUCTURE, structure.structure());
                case RidingCondition riding -> riding.entity().ifPresent(id -> ref("entity", Registries.ENTITY_TYPE, id));
                case NearEntityCondition near -> ref("entity", Registries.ENTITY_TYPE, near.entity());
                case StandingOnCondition standing -> ref("block", Registries.BLOCK, standing.block());
                case AdvancementCondition advancement -> ref("advancement", null, advancement.advancement().toString());
                case PredicateCondition predicate -> ref("predicate", Registries.PREDICATE, predicate.predicate().identifier().toString());
                // Quest refs bypass ref() so they do not reach registry checks.
                case QuestCondition quest -> quests.add(new Ref(file, "quest", null, quest.quest()));
                default -> {}
            }
        }

        void trigger(FailTrigger trigger) {
            switch (trigger) {
                case FailTrigger.LeaveDimension leave -> ref("dimension", Registries.LEVEL_STEM, leave.dimension().identifier().toString());
                case FailTrigger.LeaveArea area -> area.dimension()
                        .ifPresent(id -> ref("dimension", Registries.LEVEL_STEM, id.identifier().toString()));
                case FailTrigger.KubeJs kube -> script("KubeJS fail trigger " + kube.id());
                default -> {}
            }
        }

        /**
         * Choice and random rewards recurse into their options; table rewards fall to default
         * because validate checks them against the book's tables.
         */
        void reward(Reward reward) {
            switch (reward.base()) {
                case ItemReward item -> {
                    ref("item", Registries.ITEM, item.item().toString());
                    item.components().ifPresent(components -> patches.add(new Patch(file, components)));
                }
                case ChoiceReward choice -> choice.options().forEach(this::reward);
                case RandomReward random -> random.options().forEach(option -> reward(option.reward()));
                case EffectReward effect -> ref("effect", Registries.MOB_EFFECT, effect.effect().toString());
                case AttributeReward attribute -> ref("attribute", Registries.ATTRIBUTE, attribute.attribute().toString());
                case LootTableReward loot -> ref("loot table", Registries.LOOT_TABLE, loot.table().identifier().toString());
                default -> {}
            }
        }
    }

    private static void content(Content content, String file, List<Problem> problems) {
        switch (content) {
            // Only non-tag stacks are checked here; ItemRef.id strips component text before the id
            // lookup, and components() checks that text separately.
            case ItemContent item -> item.items().stream().filter(stack -> !stack.tag()).forEach(stack -> {
                id(BuiltInRegistries.ITEM, "item", ItemRef.id(stack.item()), file, problems);
                components(stack.item(), file, problems);
            });
            case EntityContent entity -> entity(entity.entity(), entity.nbt(), file, problems);
            case SceneContent scene -> scene(scene, file, problems);
            default -> {}
        }
    }

    private static void scene(SceneContent scene, String file, List<Problem> problems) {
        scene.key().forEach((key, state) -> {
            // Counting code points rather than chars lets a key outside the basic plane, stored as
            // two chars, pass as one character.
            if (key.codePointCount(0, key.length()) != 1) problems.add(new Problem(file,
                    "Scene key " + key + " must be a single character"));
            matcher(state, file, problems);
        });
        // A LinkedHashSet reports each missing character once, in the order it first appears.
        Set<Integer> missing = new LinkedHashSet<>();
        // Space and dot need no key entry; every other code point in a row must have one.
        scene.layers().forEach(layer -> layer.forEach(row -> row.codePoints().filter(c -> c != ' ' && c != '.'
                && !scene.key().containsKey(Character.toString(c))).forEach(missing::add)));
        missing.forEach(c -> problems.add(new Problem(file, "Scene layer uses " + Character.toString(c) + " but the key has no such entry")));
        scene.entities().forEach(entity -> entity(entity.entity(), entity.nbt(), file, problems));
        // stepStarts gives the start tick of each step, used to check explicit step times against
        // the previous step.
        List<Integer> starts = SceneSampler.stepStarts(scene.steps());
        for (int i = 0; i < scene.steps().size(); i++) {
            SceneContent.Step step = scene.steps().get(i);
            // Placed blocks are checked as plain block states, not through matcher().
            step.place().forEach(place -> block(place.block(), file, problems));
            step.spawn().forEach(entity -> entity(entity.entity(), entity.nbt(), file, problems));
            // If step index 2 sets t=10 and the previous step starts at 20, the message reads step
            // 3 starts at tick 10, before step 2 at tick 20, since steps are numbered from 1.
            if (i > 0 && step.t().isPresent() && step.t().get() < starts.get(i - 1)) problems.add(new Problem(file,
                    "Scene step " + (i + 1) + " starts at tick " + step.t().get() + ", before step " + i + " at tick " + starts.get(i - 1)));
        }
    }

    private static void entity(String id, String nbt, String file, List<Problem> problems) {
        // The entity id is always checked; the nbt only when it is not blank.
        id(BuiltInRegistries.ENTITY_TYPE, "entity", id, file, problems);
        if (nbt.isBlank()) return;
        try {
            // Only the syntax is checked; the parsed tag is not used.
            TagParser.parseCompoundFully(nbt);
        } catch (CommandSyntaxException e) {
            problems.add(new Problem(file, "Bad entity nbt " + nbt + ": " + e.getMessage()));
        }
    }

    /** Checks that the component text of an item spec parses as SNBT. */
    private static void components(String spec, String file, List<Problem> problems) {
        // An empty nbt part means the spec has no component text, so there is nothing to parse.
        String nbt = ItemRef.parse(spec, 1).nbt();
        if (nbt.isEmpty()) return;
        try {
            TagParser.parseCompoundFully(nbt);
        } catch (CommandSyntaxException e) {
            problems.add(new Problem(file, "Bad item components " + nbt + ": " + e.getMessage()));
        }
    }

    private static void id(Registry<?> registry, String kind, String id, String file, List<Problem> problems) {
        // Checks against the registry's key set, which holds only registered element ids and no
        // tags.
        known(kind, id, registry.keySet(), file, problems);
    }

    private static void known(String kind, String id, Set<Identifier> ids, String file, List<Problem> problems) {
        Identifier location = Identifier.tryParse(id);
        // An unparsable id is reported the same way as an unknown one, but without a hint.
        if (location == null || !ids.contains(location)) {
            // Suggestions come only from paths in the same namespace; any path Spelling.closest
            // returns is shown with that namespace.
            String hint = location == null ? null : Spelling.closest(location.getPath(), ids.stream()
                    .filter(known -> known.getNamespace().equals(location.getNamespace())).map(Identifier::getPath).toList());
            problems.add(new Problem(file, "Unknown " + kind + " " + id + (hint == null ? "" : " (did you mean "
                    + location.getNamespace() + ":" + hint + "?)")));
        }
    }

    /** Full block-state parser, so a bad property key or value is reported too. */
    private static void block(String state, String file, List<Problem> problems) {
        try {
            // The true flag lets a state with trailing nbt through; a bad block, property or value
            // throws.
            BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, state, true);
        } catch (CommandSyntaxException e) {
            problems.add(new Problem(file, "Bad block state " + state + ": " + e.getMessage()));
        }
    }

    /** Scene key entry: a plain block-state spec, or a #tag whose id must parse. */
    private static void matcher(String state, String file, List<Problem> problems) {
        // Non-tag entries get the full block-state parse.
        if (!state.startsWith("#")) {
            block(state, file, problems);
            return;
        }
        // Only the tag id before any properties or nbt is checked.
        int end = state.length();
        // Cuts at the earliest [ or {: #minecraft:logs[axis=y] ends at 15, leaving minecraft:logs
        // to parse.
        for (char stop : new char[] {'[', '{'}) {
            int at = state.indexOf(stop);
            if (at > 0 && at < end) end = at;
        }
        // Tag existence is not checked here, only that the tag id parses.
        if (Identifier.tryParse(state.substring(1, end)) == null) problems.add(new Problem(file, "Bad block tag " + state));
    }

    private static void cycles(QuestBook book, List<Problem> problems) {
        // done is shared across roots so each quest is expanded once; each root starts a fresh
        // path.
        Set<String> done = new HashSet<>();
        for (String id : book.quests().keySet()) visit(book, id, new ArrayList<>(), done, problems);
    }

    private static void visit(QuestBook book, String id, List<String> path, Set<String> done, List<Problem> problems) {
        // The path check must come before the done check, because quests on the path are already
        // in done and the cycle would otherwise go unseen.
        int at = path.indexOf(id);
        if (at >= 0) {
            // With path a, b, c and id a, the loop reads a -> b -> c -> a and is filed under
            // a.json.
            List<String> loop = new ArrayList<>(path.subList(at, path.size()));
            loop.add(id);
            problems.add(new Problem(id + ".json", "Dependency cycle " + String.join(" -> ", loop)));
            return;
        }
        if (!done.add(id)) return;
        // Non-null lookup holds because visit only receives keys of quests() or canonical results.
        Quest quest = book.quests().get(id);
        path.add(id);
        Dependencies deps = quest.deps();
        // Edges follow the all, any and min lists; exclusive entries are not edges. Unresolved
        // refs are skipped, and so are self-edges, which validate reports on their own.
        Stream.of(deps.all(), deps.any(), deps.min()).flatMap(List::stream).map(book::canonical).forEach(next -> {
            if (next != null && !next.equals(id)) visit(book, next, path, done, problems);
        });
        // Backtracks so the path holds only the current chain of the search.
        path.remove(path.size() - 1);
    }
}
