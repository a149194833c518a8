/*
 * Holds the registry of condition types, keyed by the string in each condition's type field, and
 * the codec that parses and writes any condition through that registry. Decoding reads type,
 * resolves it in TYPES, then hands the rest of the object to that type's map codec; encoding goes
 * the other way through Condition.type(). Static fields initialize top to bottom, so TYPES must
 * exist before the first register call. Every constant below registers itself as the class loads.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * All registered {@link ConditionType}s, keyed by their {@code type} name, and the
 * {@link #CODEC} that dispatches on that name.
 */
public final class Conditions {
  private Conditions() {
  }

  /**
   * Insertion-ordered, so iteration follows registration order, which for the constants below is
   * their declaration order. This is shared mutable state: register writes to it, and TYPE_CODEC
   * and type(String) read from it.
   */
  private static final Map<String, ConditionType<?>> TYPES = new LinkedHashMap<>();

  /**
   * Maps the bare type string to its ConditionType. The lookup runs at decode time, not when this
   * field is built, so types registered after this line are still found, including ones added
   * later through the public register.
   */
  private static final Codec<ConditionType<?>> TYPE_CODEC = Codec.STRING.comapFlatMap(
      id -> {
        ConditionType<?> type = TYPES.get(id);
        // An unknown name such as "weather2" becomes a DataResult error rather than an exception,
        // so the failure surfaces through the codec's normal error path.
        return type == null
            ? DataResult.error(() -> "Unknown condition type: " + id)
            : DataResult.success(type);
      },
      ConditionType::name);

  /**
   * The dispatch codec for every condition. Resolves {@code type} against the registered
   * set, so an unknown type name fails to parse.
   */
  public static final Codec<Condition> CODEC = TYPE_CODEC.dispatch("type",
      Condition::type, ConditionType::codec);

  /**
   * Each constant pairs a JSON type name with its record's codec. It is also what that record's
   * type() returns, which is how encoding writes back the same name; repeating a name here throws
   * during class initialization.
   */
  public static final ConditionType<HoldingCondition> HOLDING =
      register("holding", HoldingCondition.CODEC);

  public static final ConditionType<InventoryCondition> INVENTORY =
      register("inventory", InventoryCondition.CODEC);

  public static final ConditionType<EquippedCondition> EQUIPPED =
      register("equipped", EquippedCondition.CODEC);

  public static final ConditionType<CuriosCondition> CURIOS =
      register("curios", CuriosCondition.CODEC);

  public static final ConditionType<BiomeCondition> BIOME =
      register("biome", BiomeCondition.CODEC);

  public static final ConditionType<DimensionCondition> DIMENSION =
      register("dimension", DimensionCondition.CODEC);

  public static final ConditionType<TimeCondition> TIME =
      register("time", TimeCondition.CODEC);

  public static final ConditionType<StatCondition> STAT =
      register("stat", StatCondition.CODEC);

  public static final ConditionType<PlayerDataCondition> PLAYER_DATA =
      register("player_data", PlayerDataCondition.CODEC);

  public static final ConditionType<EffectCondition> EFFECT =
      register("effect", EffectCondition.CODEC);

  public static final ConditionType<StageCondition> STAGE =
      register("stage", StageCondition.CODEC);

  public static final ConditionType<KubeJsCondition> KUBEJS =
      register("kubejs", KubeJsCondition.CODEC);

  public static final ConditionType<GameModeCondition> GAMEMODE =
      register("gamemode", GameModeCondition.CODEC);

  /**
   * not, any and all decode their children through CODEC, which is assigned above, so nested
   * conditions use this same registry at every depth.
   */
  public static final ConditionType<NotCondition> NOT =
      register("not", NotCondition.CODEC);

  public static final ConditionType<AnyCondition> ANY =
      register("any", AnyCondition.CODEC);

  public static final ConditionType<AllCondition> ALL =
      register("all", AllCondition.CODEC);

  public static final ConditionType<WeatherCondition> WEATHER =
      register("weather", WeatherCondition.CODEC);

  public static final ConditionType<MoonPhaseCondition> MOON_PHASE =
      register("moon_phase", MoonPhaseCondition.CODEC);

  public static final ConditionType<AreaCondition> AREA =
      register("area", AreaCondition.CODEC);

  public static final ConditionType<HeightCondition> HEIGHT =
      register("height", HeightCondition.CODEC);

  public static final ConditionType<StructureCondition> STRUCTURE =
      register("structure", StructureCondition.CODEC);

  public static final ConditionType<SkyCondition> SKY =
      register("sky", SkyCondition.CODEC);

  public static final ConditionType<LightCondition> LIGHT =
      register("light", LightCondition.CODEC);

  public static final ConditionType<StateCondition> STATE =
      register("state", StateCondition.CODEC);

  public static final ConditionType<RidingCondition> RIDING =
      register("riding", RidingCondition.CODEC);

  public static final ConditionType<HealthCondition> HEALTH =
      register("health", HealthCondition.CODEC);

  public static final ConditionType<HungerCondition> HUNGER =
      register("hunger", HungerCondition.CODEC);

  public static final ConditionType<XpLevelCondition> XP_LEVEL =
      register("xp_level", XpLevelCondition.CODEC);

  public static final ConditionType<AdvancementCondition> ADVANCEMENT =
      register("advancement", AdvancementCondition.CODEC);

  public static final ConditionType<QuestCondition> QUEST =
      register("quest", QuestCondition.CODEC);

  public static final ConditionType<ScoreCondition> SCORE =
      register("score", ScoreCondition.CODEC);

  public static final ConditionType<TagCondition> TAG =
      register("tag", TagCondition.CODEC);

  public static final ConditionType<TeamCondition> TEAM =
      register("team", TeamCondition.CODEC);

  public static final ConditionType<DifficultyCondition> DIFFICULTY =
      register("difficulty", DifficultyCondition.CODEC);

  public static final ConditionType<DayCondition> DAY =
      register("day", DayCondition.CODEC);

  public static final ConditionType<PredicateCondition> PREDICATE =
      register("predicate", PredicateCondition.CODEC);

  public static final ConditionType<NearEntityCondition> NEAR_ENTITY =
      register("near_entity", NearEntityCondition.CODEC);

  public static final ConditionType<StandingOnCondition> STANDING_ON =
      register("standing_on", StandingOnCondition.CODEC);

  public static final ConditionType<ModLoadedCondition> MOD_LOADED =
      register("mod_loaded", ModLoadedCondition.CODEC);

  /** @return the condition type registered under the given name, or null when none. */
  @Nullable
  public static ConditionType<?> type(String id) {
    // Returns null for an unregistered name; decoding the same name through CODEC produces an
    // error instead.
    return TYPES.get(id);
  }

  /**
   * Public, so types can be added after the built-in set; each name must be unique across all
   * registrations.
   */
  public static <T extends Condition> ConditionType<T> register(
      String name, MapCodec<T> codec) {
    ConditionType<T> type = new ConditionType<>(name, codec);
    // putIfAbsent keeps the first registration and reports it. A second call with "sky" leaves the
    // original in place and throws instead of silently replacing its codec.
    if (TYPES.putIfAbsent(name, type) != null) {
      throw new IllegalStateException("Condition type already registered: " + name);
    }
    return type;
  }
}
