package dev.pellatec.kubejsstudio.client.ui.screen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;
import com.mojang.serialization.JsonOps;

import dev.pellatec.kubejsstudio.client.Hotkeys;
import dev.pellatec.kubejsstudio.client.Prefs;
import dev.pellatec.kubejsstudio.client.Settings;
import dev.pellatec.kubejsstudio.client.Workspace;
import dev.pellatec.kubejsstudio.client.files.CodeFormat;
import dev.pellatec.kubejsstudio.client.intel.Diagnostics;
import dev.pellatec.kubejsstudio.client.intel.KubeSchemas;
import dev.pellatec.kubejsstudio.client.ui.kit.ApplyFlow;
import dev.pellatec.kubejsstudio.client.ui.kit.Arrow;
import dev.pellatec.kubejsstudio.client.ui.kit.CollapsibleSplit;
import dev.pellatec.kubejsstudio.client.ui.kit.CompletionPopup;
import dev.pellatec.kubejsstudio.client.ui.kit.DataIngredient;
import dev.pellatec.kubejsstudio.client.ui.kit.EditorHover;
import dev.pellatec.kubejsstudio.client.ui.kit.FilterDropdown;
import dev.pellatec.kubejsstudio.client.ui.kit.IssueDialog;
import dev.pellatec.kubejsstudio.client.ui.kit.ItemDataDialog;
import dev.pellatec.kubejsstudio.client.ui.kit.PendingDock;
import dev.pellatec.kubejsstudio.client.ui.kit.RecipeBrowser;
import dev.pellatec.kubejsstudio.client.ui.kit.SlotGrid;
import dev.pellatec.kubejsstudio.client.ui.kit.SnippetPalette;
import dev.pellatec.kubejsstudio.client.ui.kit.StudioEditor;
import dev.pellatec.kubejsstudio.client.ui.kit.StudioFrame;
import dev.pellatec.kubejsstudio.client.ui.kit.StudioLanguages;
import dev.pellatec.kubejsstudio.client.ui.kit.StudioSession;
import dev.pellatec.kubejsstudio.compat.Compat;
import dev.pellatec.kubejsstudio.core.apply.ApplyPipeline;
import dev.pellatec.kubejsstudio.core.introspect.GameState;
import dev.pellatec.kubejsstudio.core.op.AddRecipe;
import dev.pellatec.kubejsstudio.core.op.Backend;
import dev.pellatec.kubejsstudio.core.op.CreateForms;
import dev.pellatec.kubejsstudio.core.op.KubeScript;
import dev.pellatec.kubejsstudio.core.op.Operation;
import dev.pellatec.kubejsstudio.core.op.PendingOps;
import dev.pellatec.kubejsstudio.core.op.RecipeForm;
import dev.pellatec.kubejsstudio.core.op.RecipeForms;
import dev.pellatec.kubejsstudio.core.op.RecipeJson;
import dev.pellatec.kubejsstudio.core.op.RecipeParse;
import dev.pellatec.kubejsstudio.core.op.RemoveOverride;
import dev.pellatec.kubejsstudio.core.op.RemoveRecipe;
import dev.pellatec.kubejsstudio.core.op.SchemaRecipeForm;
import dev.pellatec.kubejsstudio.core.op.form.ArsNouveauForm;
import dev.pellatec.kubejsstudio.core.op.form.FarmersDelightForm;
import dev.pellatec.kubejsstudio.core.op.form.MekanismForm;
import dev.pellatec.kubejsstudio.core.serializer.DatapackSerializer;
import dev.pellatec.kubejsstudio.core.serializer.KubeJSSerializer;
import dev.pellatec.kubejsstudio.core.serializer.KubeJsAssembler;
import dev.vfyjxf.taffy.style.AlignContent;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.FlexWrap;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.item.ItemStack;

/**
 * The Recipes screen: pick a recipe in the browser to override it, or build a
 * new one. The form on top generates the recipe; the editor below shows it and
 * can be edited by hand.
 *
 * <p>Output goes to the backend picked in the header: datapack JSON, or a
 * KubeJS script.</p>
 */
public final class RecipesUi {

  private static final String[] CRAFT_CATS = {"building", "redstone", "equipment", "misc"};
  private static final String[] COOK_CATS = {"food", "blocks", "misc"};
  private static final String[] SMITH_LABELS = {"Template", "Base", "Addition"};
  private static final String[] GROUP_TIP = {
      "Recipe book only: recipes sharing a group show as one rotating entry",
      "Leave blank unless this is a variant of another recipe"};
  private static final String[] CAT_TIP = {
      "Recipe book only: which tab this recipe is listed under",
      "Leave (default) to let vanilla pick"};
  private static final String JSON_TEMPLATE =
      "{\n"
      + "  \"type\": \"minecraft:crafting_shapeless\",\n"
      + "  \"ingredients\": [\n"
      + "    { \"item\": \"minecraft:stone\" }\n"
      + "  ],\n"
      + "  \"result\": { \"id\": \"minecraft:stone\", \"count\": 1 }\n"
      + "}\n";
  /** Starting text for a new custom KubeJS recipe. */
  private static final String KUBE_TEMPLATE =
      "event.shapeless('minecraft:stone', ['minecraft:cobblestone'])"
          + ".id('kubejsstudio:my_recipe')\n";
  /** {@code .id('…')} or {@code id: '…'} in a snippet. */
  private static final Pattern KUBE_ID = Pattern.compile("\\.id\\([\"']([^\"']+)[\"']\\)"
      + "|id:\\s*[\"']([^\"']+)[\"']");
  /** Data generation: {@code event.json('…', {…})}, one call per file. */
  private static final Pattern KUBE_DATA =
      Pattern.compile("event\\.json\\(\\s*[\"']([^\"']+)[\"']");

  // Recipe types the built-in forms already cover.
  private static final Set<String> BUILTIN_FORM_TYPE_IDS =
      new HashSet<>(Set.of(
          "minecraft:crafting_shaped", "minecraft:crafting_shapeless",
          "minecraft:smelting", "minecraft:blasting", "minecraft:smoking",
          "minecraft:campfire_cooking", "minecraft:stonecutting",
          "minecraft:smithing_transform"));
  static {
    // The set is a mutable copy, because Set.of cannot be added to. This loop runs after the field
    // initializer and adds every Create type id.
    for (RType t : RType.values())
      if (t.create()) BUILTIN_FORM_TYPE_IDS.add(t.createType());
  }

  private static final DatapackSerializer PREVIEW = new DatapackSerializer();
  private static final Gson JSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

  /** Library rail: searchable, collapsible. */
  private final RecipeBrowser browser;
  /** Dock under the panes: everything queued. */
  private final PendingDock dock;
  private UIElement root;
  private final Label statusLabel = new Label();
  private final Selector<Backend> outputSel = new Selector<>();
  private final StudioEditor preview = new StudioEditor();
  private final EditorHover previewHover;
  private final CompletionPopup completion;
  private final Label previewLabel = new Label();
  private final UIElement previewEmpty;
  private final Button formatBtn;
  private final Button editCustomBtn;
  private final UIElement formBody;
  private Button typeBtn, queueBtn, disableBtn, resetBtn, duplicateBtn, giveBtn, nbtBtn;
  private TextField nameField;
  /** The current result slot. */
  private SlotGrid.Slot resultSlot;

  // Shared form state
  private RType type = RType.SHAPED;
  /** A recipe type id picked from the raw-JSON list (no form for it), or null. */
  private String customTypeId;
  /**
   * Non-null while editing an existing queued op: the next Queue replaces it
   * instead of appending. Cleared once a Queue succeeds or the editor resets.
   */
  private Operation editing;
  /** The active typed recipe form, or null to use the generic forms above. */
  private RecipeForm activeForm;
  /** Typed-form slot contents, by slot index. */
  private final List<String> genericSlots = new ArrayList<>();
  private final Map<String, String> genericFieldVals = new HashMap<>();
  private Backend backend = Backend.DATAPACK;
  /**
   * A 3x3 crafting or basin grid, row-major.
   */
  private final String[] grid = new String[9];
  /**
   * Smithing uses all three as template, base and addition; two-input types use [0] and [1];
   * cooking, stonecutting and single-input types use [0] only.
   */
  private final String[] inputs = new String[3];
  private String result;
  /** Non-null when editing an override of an existing recipe. */
  private String overrideTarget;
  private String overrideJson;
  private boolean overrideManaged;
  /** Crafting or cooking category, or the basin heat for Create basin recipes. */
  private String categoryValue = "";
  /** Captured item components (JSON) for the result, or null. */
  private String resultData;
  /** Sub-type of the Special family. */
  private String specialType = RecipeDoc.SPECIALS.get(0).id();

  // Create-style visual editor (serialised via CreateForms)
  private String fluidIn, fluidOut;
  // Bonus outputs: only filled slots count.
  private static final int MAX_EXTRA = 6;
  /**
   * extraOut and extraData are parallel by bonus slot, as are extraCountVal and extraChanceVal.
   */
  private final String[] extraOut = new String[MAX_EXTRA];
  private final String[] extraData = new String[MAX_EXTRA];
  /** How many bonus result slots are shown; grows on demand up to MAX_EXTRA. */
  private int extraShown = 3;
  private boolean keepHeld;
  /** The recipe's conditions block as JSON, or null. */
  private String conditions;
  /**
   * Mechanical crafting grid: a w x h pattern editor (cells row-major, 9 wide max).
   * Loaded verbatim from the file when possible so the original JSON round-trips.
   */
  private final String[] mechGrid = new String[81];
  /**
   * Each dimension is kept within 1..9 by the steppers; createErrors rejects anything outside that
   * range. Only the top-left mechW x mechH region of mechGrid is read.
   */
  private int mechW = 3, mechH = 3;
  /** The loaded file's own JSON, used while the editor hasn't changed the grid. */
  private String mechRaw;
  private String mechExtra;
  /** Signature of the grid/result when last loaded; a change regenerates instead of using {@link #mechRaw}. */
  private String mechLoadedSig;
  /** Sequenced assembly: loop input and what it becomes ({@code transitionalItem}). */
  private String seqIngredient, seqTransitional;
  private String seqLoopsVal = "1";
  /** The weighted result list; the first entry doubles as the visible {@code result}. */
  private final List<String> seqResIds = new ArrayList<>();
  /**
   * This list can be shorter than seqResIds; every reader treats a missing weight as "".
   */
  private final List<String> seqResChances = new ArrayList<>();  // positionally paired
  private final List<RecipeDoc.SeqStep> seqSteps = new ArrayList<>();

  // Main form field values
  private String nameVal = "";
  /** Recipe book group ({@code group}). */
  private String groupField = "";
  /**
   * Text as typed. parseCount, parseXp and parseTime clamp it when the recipe is generated.
   */
  private String countVal = "1";
  private String xpVal = "0.1";
  private String timeVal = "200";
  // Create fluid amounts (mB).
  private String fluidInAmtVal = "1000", fluidOutAmtVal = "1000";
  // Per-bonus-slot count and probability (parallel to extraOut; probability is optional).
  private final String[] extraCountVal = {"1", "1", "1", "1", "1", "1"};
  private final String[] extraChanceVal = {"1", "1", "1", "1", "1", "1"};

  /**
   * dirty means the preview text was hand-edited since it was last generated, so regeneration must
   * not overwrite it. syncing is true only while code writes the editor, so the change listener
   * does not count that write as a hand edit.
   */
  private boolean dirty, syncing;
  private java.util.List<String> blockingErrs = java.util.List.of();

  private RecipesUi(String recipeId) {
    Prefs.load();
    // KubeJS output is the default only when it is the saved choice and the backend is available.
    if (Settings.kubejs && Workspace.INSTANCE.backendAvailable(Backend.KUBEJS)) {
      backend = Backend.KUBEJS;
    }
    browser = new RecipeBrowser(this::onSelect, this::onCopied, this::onBulkQueued);
    // The lambda reads root when Apply is clicked, after the constructor has assigned it.
    dock = new PendingDock(() -> ApplyFlow.applyClicked(root, this::afterApply));
    root = new UIElement().layout(l -> {
      l.flexDirection(FlexDirection.COLUMN);
      l.gapAll(5);
      l.widthPercent(100);
      l.heightPercent(100);
    });
    // Created after root and before applyEditorLang, which attaches it to the editor.
    completion = new CompletionPopup(root);

    statusLabel.setText("Pick a recipe to override, or build a new one");
    statusLabel.addClass("muted");
    statusLabel.textStyle(s -> s.textWrap(TextWrap.HIDE));
    statusLabel.layout(l -> l.flexGrow(1).flexShrink(1));
    outputSel.setCandidateUIProvider(UIElementProvider.text(
        (Backend b) -> Component.literal(b == null ? "" : "Output: " + b.label)));
    outputSel.setOnValueChanged(this::onBackendPicked);
    outputSel.layout(l -> l.width(140).flexShrink(0));
    outputSel.setCandidates(List.of(Backend.DATAPACK, Backend.KUBEJS));
    outputSel.setValue(backend, false);
    outputSel.style(s -> s.tooltips(new String[] {"Switch output between datapack JSON and a KubeJS script"}));
    UIElement formHeader = new UIElement().layout(l -> {
      l.flexDirection(FlexDirection.ROW);
      l.alignItems(AlignItems.CENTER);
      l.gapAll(8);
    });
    formHeader.addChildren(statusLabel, outputSel);

    // The form (type pick, name, slots/fields etc) rebuilds every time the type
    // changes; the preview below it is stable and holds the editor.
    formBody = new UIElement().layout(l -> {
      l.flex(1);
      l.minHeight(0);
      l.widthPercent(100);
      l.flexDirection(FlexDirection.COLUMN);
      l.gapAll(8);
      l.paddingAll(4);
    });
    // Clip content that overflows the body.
    formBody.setOverflowVisible(false);
    // Form card: header, body and the action row.
    UIElement formCard = new UIElement().layout(l -> {
      l.flex(1);
      l.flexDirection(FlexDirection.COLUMN);
      l.gapAll(6);
    }).addClass("panel");
    formCard.addChildren(formHeader, divider(), formBody, divider(), buildActions());

    // Preview card: the generated recipe, editable in place.
    previewLabel.setText("JSON");
    previewLabel.addClass("muted");
    previewLabel.textStyle(s -> s.textWrap(TextWrap.HIDE));
    previewLabel.layout(l -> l.flexGrow(1).flexShrink(1));
    formatBtn = new Button().setText("Format").setOnClick(e -> format());
    formatBtn.setActive(false);
    editCustomBtn = new Button().setText("Edit as custom").setOnClick(e -> editAsCustom());
    editCustomBtn.style(s -> s.tooltips(new String[] {
        "Keep this text and edit it directly; Queue will use it as-is"}));
    UIElement previewHeader = new UIElement().layout(l -> {
      l.flexDirection(FlexDirection.ROW);
      l.alignItems(AlignItems.CENTER);
      l.gapAll(6);
    });
    previewHeader.addChildren(previewLabel, formatBtn, editCustomBtn);
    preview.layout(l -> l.flex(1).widthPercent(100));
    preview.addClass("json-editor");
    previewHover = new EditorHover(preview).markerSource(preview::markerAt);
    // Every change re-picks the KubeJS snippet wrapper, so typing event.json( switches the check
    // context at once. Only the first hand edit flips dirty and refreshes; code-driven writes run
    // with syncing set and are skipped.
    preview.setOnChanged(() -> {
      if (backend == Backend.KUBEJS) syncSnippetHead();
      if (!syncing) completion.onDocChanged();
      if (!syncing && !dirty) {
        dirty = true;
        refreshDynamic();
      }
    });

    // Shown instead of the preview while there is nothing to preview.
    previewEmpty = new UIElement().layout(l -> {
      l.flex(1);
      l.widthPercent(100);
      l.alignItems(AlignItems.CENTER);
      l.justifyContent(AlignContent.CENTER);
    }).addClass("list-inset");
    TextElement previewHint = new Label().setText("Nothing to preview yet - fill in the recipe");
    previewHint.addClass("muted");
    previewHint.layout(l -> l.widthPercent(100));
    previewHint.textStyle(s -> s.textWrap(TextWrap.WRAP).adaptiveHeight(true)
        .textAlignHorizontal(Horizontal.CENTER));
    previewEmpty.addChild(previewHint);
    previewEmpty.setDisplay(false);
    UIElement previewCard = new UIElement().layout(l -> {
      l.flex(1);
      l.flexDirection(FlexDirection.COLUMN);
      l.gapAll(6);
    }).addClass("panel");
    previewCard.addChildren(previewHeader, preview, previewEmpty);

    // Form over preview, split vertically.
    float previewPercent = Math.max(15f, Math.min(60f, Prefs.previewH * 100f / 400f));
    UIElement formColumn = CollapsibleSplit.verticalCollapseSecond(
        formCard, previewCard, previewPercent, Prefs.previewCollapsed,
        p -> {
          Prefs.previewCollapsed = p <= 0;
          // The inverse mapping: 30 percent saves 120. A collapse keeps the last height, so
          // reopening restores it.
          if (p > 0) Prefs.previewH = Math.round(p * 400f / 100f);
          Prefs.save();
        });

    // Size the form half of the column to the form body.
    CollapsibleSplit.fitFirstTo(formColumn, formBody);

    // The browser width is mapped onto a 600 reference and clamped to 12..45 percent. A width of
    // 180 gives 30 percent.
    float percent = Math.max(12f, Math.min(45f, Prefs.recipesBrowserW * 100f / 600f));
    UIElement split = CollapsibleSplit.horizontal(browser, formColumn, percent,
        12f, Prefs.browserCollapsed, p -> {
          Prefs.browserCollapsed = p <= 0;
          if (p > 0) Prefs.recipesBrowserW = Math.round(p * 600f / 100f);
          Prefs.save();
        });
    // Pending dock below the split.
    UIElement dockSplit = CollapsibleSplit.verticalDock(split, dock, Prefs::save);
    dockSplit.layout(l -> l.flexGrow(1).widthPercent(100));
    root.addChildren(dockSplit);

    root.addEventListener("keyDown", this::onKey, true);
    root.addEventListener("mouseDown", completion::onGlobalMouseDown, true);
    preview.setKeyInterceptor(completion::handleKey);
    // No hover card while the completion popup is open.
    previewHover.popupOpen(completion::isOpen);
    // The language is set before the form and preview are built, so the first generated text uses
    // the right backend.
    applyEditorLang();
    rebuildForm();
    syncPreview();

    // Open on the given recipe, or restore the last session.
    if (recipeId != null && !recipeId.isEmpty()) {
      browser.setSearch(recipeId);
      browser.selectEntry(recipeId);
    } else {
      if (!Prefs.recipesSearch.isEmpty()) browser.setSearch(Prefs.recipesSearch);
      if (!Prefs.recipesSelected.isEmpty()) browser.selectEntry(Prefs.recipesSelected);
    }
  }

  private void onKey(UIEvent e) {
    // Keys aimed at something opened over the studio are left to it.
    if (StudioFrame.underOverlay(e.target)) return;
    if (Hotkeys.matches(e, "screen.focusSearch")) {
      // Leave the key to the editor while it has focus.
      if (preview.isChildFocused()) return;
      CollapsibleSplit.reveal(browser);
      browser.focusSearch();
      e.stopPropagation();
    } else if (Hotkeys.matches(e, "screen.queue")) {
      // The hotkey honours the button's state, so Special or disabled recipes cannot be queued by
      // key.
      if (queueBtn != null && queueBtn.isActive()) queue();
      e.stopPropagation();
    } else if (Hotkeys.matches(e, "editor.format")) {
      if (!preview.getText().isBlank()) format();
      e.stopPropagation();
    } else if (Hotkeys.matches(e, "editor.completion")) {
      completion.trigger();
      e.stopPropagation();
    } else if (Hotkeys.matches(e, "editor.snippets")) {
      // Snippets only apply to the raw custom editor.
      if (type.custom() && !formActive()) SnippetPalette.open(root, preview);
      e.stopPropagation();
    } else if (Hotkeys.matches(e, "recipes.new")) {
      resetEditor();
      e.stopPropagation();
    } else if (Hotkeys.matches(e, "recipes.duplicate")) {
      if (duplicateBtn != null && duplicateBtn.isActive()) duplicate();
      e.stopPropagation();
    }
  }

  public static void open() { open(null); }

  /** Open the recipe studio, optionally pre-loading the override of the given recipe id. */
  public static void open(String recipeId) {
    // The cached session is reused only without a target.
    if (recipeId == null) {
      if (StudioSession.show("recipes")) return;
    } else {
      StudioSession.evict("recipes");
    }
    RecipesUi ui = new RecipesUi(recipeId);
    Minecraft.getInstance().setScreen(StudioFrame.screen(
        "recipes", ui.root, "Recipes", ui::onDataReload, ui::saveSession));
  }

  /**
   * Open the matching builder pre-filled from a queued operation for editing,
   * re-queueing it replaces the original rather than appending a second copy.
   */
  public static void edit(Operation op) {
    StudioSession.evict("recipes");
    RecipesUi ui = new RecipesUi(null);
    Minecraft.getInstance().setScreen(StudioFrame.screen(
        "recipes", ui.root, "Recipes", ui::onDataReload, ui::saveSession));
    // Seeding runs after the screen is set, on the freshly built instance.
    ui.seed(op);
  }

  /** Mirror a queued operation into the editor for editing; queueing replaces it. */
  private void seed(Operation op) {
    // The backend is set first, so applyEditorLang and every kubeText call inside the seeders
    // produce the op's own language. editing is set last, once the editor holds the op's contents.
    backend = op.backend();
    outputSel.setValue(backend, false);
    applyEditorLang();
    if (op instanceof AddRecipe a) seedGrid(a);
    else if (op instanceof RecipeJson r) seedJson(r.targetId(), r.json(), r.override());
    else if (op instanceof KubeScript k) seedScript(k);
    else loadForOverride(PendingOps.recipeTarget(op)); // other ops target a recipe id
    editing = op;
    setStatus("Editing queued: " + op.summary(), "accent");
  }

  private void seedGrid(AddRecipe a) {
    activeForm = null;
    customTypeId = null;
    genericSlots.clear();
    genericFieldVals.clear();
    type = a.kind() == AddRecipe.Kind.SHAPED ? RType.SHAPED : RType.SHAPELESS;
    overrideTarget = null;
    overrideJson = null;
    overrideManaged = false;
    // Copies 9 cells, so the op's grid must have at least 9 entries.
    System.arraycopy(a.grid(), 0, grid, 0, 9);
    Arrays.fill(inputs, null);
    result = a.result();
    resultData = null;
    clearCreateForm();
    nameVal = a.name();
    groupField = a.group();
    categoryValue = a.category();
    countVal = String.valueOf(a.count());
    dirty = false;
    rebuildForm();
    syncPreview();
  }

  private void seedJson(String id, String json, boolean override) {
    customTypeId = null;
    // Loaders are tried in the same order as loadForOverride; the first that parses wins. Each one
    // sets overrideTarget to id, so a non-override seed clears it below and rebuilds, so that the
    // header shows Name instead of Overriding.
    if (!loadSpecial(id, json) && !loadCreateVisual(id, json)
        && !loadForm(id, json) && !loadVisual(id, json)) {
      // No form fits this recipe: nothing to edit but the JSON itself.
      activeForm = null;
      genericSlots.clear();
      genericFieldVals.clear();
      type = RType.CUSTOM;
      overrideTarget = id;
      overrideJson = json;
      nameVal = pathOf(id);
      dirty = false;
      rebuildForm();
      // In KubeJS output, the JSON is shown as a snippet.
      setEditorText(backend == Backend.KUBEJS ? kubeText(new RecipeJson(id, json, override, id, backend)) : json);
    }
    // For an override, the loader has already rebuilt the form and preview, so only Reset
    // eligibility and the buttons need updating here.
    if (override) {
      overrideManaged = isManagedRecipe(id);
      refreshActions();
      return;
    }
    overrideTarget = null;
    overrideJson = null;
    overrideManaged = false;
    rebuildForm();
    syncPreview();
  }

  private void seedScript(KubeScript k) {
    activeForm = null;
    customTypeId = null;
    genericSlots.clear();
    genericFieldVals.clear();
    type = RType.CUSTOM;
    // Whether there is a recipe behind the snippet decides what replacing it
    // means: an override swaps the recipe, a plain edit adds one.
    overrideTarget = k.override() ? k.targetId() : null;
    overrideJson = k.override() ? k.body() : null;
    overrideManaged = k.override() && isManagedRecipe(k.targetId());
    Arrays.fill(grid, null);
    Arrays.fill(inputs, null);
    result = null;
    resultData = null;
    clearCreateForm();
    nameVal = pathOf(k.targetId());
    dirty = false;
    rebuildForm();
    setEditorText(k.body());
    preview.focus();
  }

  /** Remember what is being worked on, for the next time the studio opens. */
  private void saveSession() {
    Prefs.recipesSearch = browser.search();
    Prefs.recipesSelected = browser.selected();
    Prefs.save();
  }

  private boolean formActive() { return activeForm != null; }

  /** Copy from the browser: confirm what was copied, nothing queued. */
  private void onCopied(String id) {
    setStatus("Copied JSON of " + id, "value-changed");
  }

  /** Bulk queue feedback from the browser. */
  private void onBulkQueued(String summary) {
    setStatus("Queued: " + summary, "value-changed");
    dock.refresh();
  }

  /** Reload confirmed: the browser list, and any live override view. */
  private void onDataReload() {
    // A disabled recipe also counts as managed once its removal has been applied.
    browser.refresh();
    if (overrideTarget != null) {
      // A disabled recipe counts as managed once its removal is applied.
      overrideManaged = isManagedRecipe(overrideTarget)
          || (overrideJson == null
              && ApplyPipeline.removedRecipeIds().contains(overrideTarget));
    }
    refreshActions();
    syncPreview();
  }

  private void afterApply() {
    browser.refresh();
    dock.refresh();
    if (overrideTarget != null) {
      overrideManaged = isManagedRecipe(overrideTarget)
          || (overrideJson == null
              && ApplyPipeline.removedRecipeIds().contains(overrideTarget));
    }
    refreshActions();
  }

  /** Override the selected recipe; an empty selection does nothing. */
  private void onSelect(String id) {
    if (id == null || id.isEmpty()) return;
    editing = null;
    loadForOverride(id);
    saveSession();
  }

  /**
   * Loader order decides which editor a recipe opens in: Special, then Create (mechanical,
   * sequenced, processing), then a typed mod or schema form, then the vanilla visual editor, and
   * finally raw text.
   */
  private void loadForOverride(String id) {
    String json = GameState.recipeJsonById(id);
    if (json == null) {
      // With no live JSON, the paths are tried in order: a studio file with invalid JSON, a saved
      // block that did not load, and finally either an error or the disabled view when the recipe
      // is managed or already removed.
      if (loadBrokenJson(id)) return;
      if (loadUnloaded(id)) return;
      if (!isManagedRecipe(id) && !ApplyPipeline.removedRecipeIds().contains(id)) {
        setStatus("Cannot read that recipe's JSON", "diff-del");
      } else {
        // A removal-only override: no live JSON to show, but Reset still works.
        loadDisabled(id);
      }
      return;
    }
    // Set here because none of the loaders below touches overrideManaged; a stale value from the
    // last recipe would otherwise decide whether Reset is enabled.
    overrideManaged = isManagedRecipe(id);
    customTypeId = null;
    if (loadSpecial(id, json)) {
      setStatus("Editing special recipe " + id, "accent");
    } else if (loadCreateVisual(id, json)) {
      setStatus("Editing " + type.label.toLowerCase(Locale.ROOT) + " override for " + id, "accent");
    } else if (loadForm(id, json)) {
      setStatus("Editing " + activeForm.label().toLowerCase(Locale.ROOT) + " override for " + id, "accent");
    } else if (loadVisual(id, json)) {
      setStatus("Editing " + type.label.toLowerCase(Locale.ROOT) + " override for " + id, "accent");
    } else {
      // Unrecognised type: fall back to editing the override's JSON wholesale
      // (a KubeJS snippet when the output backend is KubeJS).
      activeForm = null;
      customTypeId = null;
      genericSlots.clear();
      genericFieldVals.clear();
      type = RType.CUSTOM;
      overrideTarget = id;
      overrideJson = json;
      dirty = false;
      setEditorText(overrideContent(json));
      rebuildForm();
      preview.focus();
      setStatus("Editing override for " + id, "accent");
    }
  }

  /** A datapack recipe file with invalid JSON is still editable: show its text. */
  private boolean loadBrokenJson(String id) {
    Path file = ApplyPipeline.recipeFile(id);
    if (file == null || !Files.isRegularFile(file)) return false;
    String text;
    try {
      text = Files.readString(file);
    } catch (IOException e) {
      return false; // unreadable is not "broken"
    }
    String err;
    try {
      GsonHelper.parse(text);
      return false; // parses fine, so it is not broken JSON
    } catch (RuntimeException e) {
      err = e.getMessage();
    }
    // The text is JSON, so the editor is forced to the datapack backend whatever the header
    // showed.
    backend = Backend.DATAPACK;
    outputSel.setValue(backend, false);
    applyEditorLang();
    activeForm = null;
    customTypeId = null;
    genericSlots.clear();
    genericFieldVals.clear();
    type = RType.CUSTOM;
    overrideTarget = id;
    overrideJson = text;
    // The text comes from ApplyPipeline.recipeFile, so it counts as managed and Reset stays
    // available.
    overrideManaged = true;
    dirty = false;
    setEditorText(text);
    rebuildForm();
    preview.focus();
    setStatus(id + " has invalid JSON: " + err, "diff-del");
    return true;
  }

  /** Open the raw block saved for a recipe that does not load, in either backend, so a Reset has something to edit. */
  private boolean loadUnloaded(String id) {
    // A removed recipe is gone on purpose; don't offer its leftover text.
    if (ApplyPipeline.removedRecipeIds().contains(id)) return false;
    String text = ApplyPipeline.recipeFileText(id);
    Backend source;
    if (text != null) {
      // A disable stub is a removal the user made, not a recipe to edit.
      if (RecipeParse.disableStub(text)) return false;
      source = Backend.DATAPACK;
    } else {
      try {
        text = KubeJsAssembler.recipeStatement(ApplyPipeline.kubejsRoot(), id);
        if (text == null) text = KubeJsAssembler.customScript(ApplyPipeline.kubejsRoot(), id);
      } catch (UncheckedIOException e) {
        return false;
      }
      if (text == null) return false;
      source = Backend.KUBEJS;
    }
    backend = source;
    outputSel.setValue(backend, false);
    applyEditorLang();
    activeForm = null;
    customTypeId = null;
    genericSlots.clear();
    genericFieldVals.clear();
    type = RType.CUSTOM;
    overrideTarget = id;
    overrideJson = text;
    // The text comes from the studio's own output, so Reset applies.
    overrideManaged = true;
    dirty = false;
    setEditorText(text);
    rebuildForm();
    preview.focus();
    // KubeJS issues are read from the editor's markers, which is why setEditorText runs first. For
    // datapack text, jsonIssues scans the string directly.
    List<String> issues = source == Backend.DATAPACK
        ? jsonIssues(text)
        : Diagnostics.messages(preview.currentMarkers());
    setStatus(id + " did not load" + (issues.isEmpty() ? "" : " - " + issues.get(0)), "diff-del");
    return true;
  }

  /** A disabled recipe: nothing to edit but its id. */
  private void loadDisabled(String id) {
    // Special and raw custom have no form to show a bare id in, so the view falls back to Shaped
    // with every slot cleared.
    if (type == RType.SPECIAL || type.custom()) type = RType.SHAPED;
    Arrays.fill(grid, null);
    Arrays.fill(inputs, null);
    result = null;
    resultData = null;
    clearCreateForm();
    activeForm = null;
    genericSlots.clear();
    genericFieldVals.clear();
    customTypeId = null;
    nameVal = "";
    groupField = "";
    categoryValue = "";
    overrideTarget = id;
    overrideJson = null;
    overrideManaged = true;
    dirty = false;
    rebuildForm();
    syncPreview();
    setStatus(id + " is disabled - Reset restores the original", "diff-del");
  }

  /** Try to populate the visual editor as a special recipe; true if it parses. */
  private boolean loadSpecial(String id, String json) {
    RecipeDoc.SpecialData sp = RecipeDoc.parseSpecial(json);
    if (sp == null) return false;
    activeForm = null;
    genericSlots.clear();
    genericFieldVals.clear();
    type = RType.SPECIAL;
    specialType = sp.type();
    overrideTarget = id;
    overrideJson = json;
    Arrays.fill(grid, null);
    Arrays.fill(inputs, null);
    result = null;
    resultData = null;
    categoryValue = sp.category();
    nameVal = pathOf(id);
    dirty = false;
    rebuildForm();
    syncPreview();
    return true;
  }

  /** Try to populate the visual editor as a Create-style recipe; true if it parses. */
  private boolean loadCreateVisual(String id, String json) {
    // Mechanical and sequenced are checked before the general Create parser, so each gets its
    // dedicated editor.
    RecipeDoc.Mech m = RecipeDoc.parseMech(json);
    if (m != null) return loadMech(id, json, m);
    RecipeDoc.Seq s = RecipeDoc.parseSequenced(json);
    if (s != null) return loadSeq(id, json, s);
    RecipeDoc.Create c = RecipeDoc.parseCreate(json);
    if (c == null) return false;
    activeForm = null;
    genericSlots.clear();
    genericFieldVals.clear();
    type = c.rt();
    overrideTarget = id;
    overrideJson = json;
    System.arraycopy(c.grid(), 0, grid, 0, 9);
    System.arraycopy(c.inputs(), 0, inputs, 0, 3);
    clearCreateForm();
    fluidIn = c.fluidIn();
    fluidOut = c.fluidOut();
    keepHeld = c.keepHeld();
    conditions = c.conditions();
    if (c.fluidInAmt() != null) fluidInAmtVal = c.fluidInAmt();
    if (c.fluidOutAmt() != null) fluidOutAmtVal = c.fluidOutAmt();
    result = c.result();
    resultData = c.comps();
    // c.extraOut() and the other per-slot arrays are indexed up to MAX_EXTRA, so they must have at
    // least that many entries.
    for (int i = 0; i < MAX_EXTRA; i++) {
      extraOut[i] = c.extraOut()[i];
      extraData[i] = c.extraComps()[i];
      if (c.extraCount()[i] != null) extraCountVal[i] = c.extraCount()[i];
      if (c.extraChance()[i] != null) extraChanceVal[i] = c.extraChance()[i];
      // The visible bonus slots grow to cover the last filled one. A filled slot at index 4 makes
      // extraShown 5; extraShown never shrinks here.
      if (!isBlank(c.extraOut()[i])) extraShown = Math.max(extraShown, i + 1);
    }
    nameVal = pathOf(id);
    countVal = String.valueOf(c.count());
    if (c.time() != null) timeVal = c.time();
    categoryValue = c.heat();
    dirty = false;
    rebuildForm();
    syncPreview();
    return true;
  }

  private boolean loadMech(String id, String json, RecipeDoc.Mech m) {
    activeForm = null;
    genericSlots.clear();
    genericFieldVals.clear();
    type = RType.MECHANICAL_CRAFTING;
    overrideTarget = id;
    overrideJson = json;
    Arrays.fill(grid, null);
    Arrays.fill(inputs, null);
    clearCreateForm();
    System.arraycopy(m.grid(), 0, mechGrid, 0, 81);
    mechW = m.w();
    mechH = m.h();
    mechRaw = m.raw();
    mechExtra = m.extra();
    result = m.result();
    resultData = m.comps();
    countVal = String.valueOf(m.count());
    nameVal = pathOf(id);
    // The signature is taken last, after result, resultData and countVal are set, because it
    // covers them. Taking it earlier would make an untouched load look edited.
    mechLoadedSig = mechSig();
    dirty = false;
    rebuildForm();
    syncPreview();
    return true;
  }

  private boolean loadSeq(String id, String json, RecipeDoc.Seq s) {
    activeForm = null;
    genericSlots.clear();
    genericFieldVals.clear();
    type = RType.SEQUENCED_ASSEMBLY;
    overrideTarget = id;
    overrideJson = json;
    Arrays.fill(grid, null);
    Arrays.fill(inputs, null);
    clearCreateForm();
    seqIngredient = s.ingredient();
    seqTransitional = s.transitional();
    seqLoopsVal = String.valueOf(s.loops());
    // These addAll calls rely on clearCreateForm above having emptied the lists; without it, a
    // second load would append to the previous recipe's results and steps.
    seqResIds.addAll(s.resultIds());
    seqResChances.addAll(s.resultChances());
    seqSteps.addAll(s.steps());
    conditions = s.conditions();
    // The visible result mirrors the first weighted result, or null when there is none.
    result = s.resultIds().isEmpty() ? null : s.resultIds().get(0);
    nameVal = pathOf(id);
    dirty = false;
    rebuildForm();
    syncPreview();
    return true;
  }

  /** Stable signature of the mech editor's grid + result/output, to detect edits vs the loaded raw. */
  private String mechSig() {
    StringBuilder sb = new StringBuilder();
    sb.append(mechW).append('x').append(mechH).append('|');
    for (int i = 0; i < 81; i++) sb.append(nz(mechGrid[i])).append(',');
    sb.append('|').append(nz(result)).append('|').append(nz(resultData)).append('|').append(nz(countVal));
    return sb.toString();
  }

  /** Try to populate the visual editor as a vanilla recipe type; true if it parses. */
  private boolean loadVisual(String id, String json) {
    RecipeDoc.Visual v = RecipeDoc.parseVisual(json);
    if (v == null) return false;
    activeForm = null;
    genericSlots.clear();
    genericFieldVals.clear();
    type = v.rt();
    overrideTarget = id;
    overrideJson = json;
    System.arraycopy(v.grid(), 0, grid, 0, 9);
    System.arraycopy(v.inputs(), 0, inputs, 0, 3);
    result = v.result();
    resultData = v.comps();
    clearCreateForm();
    nameVal = pathOf(id);
    groupField = v.group();
    categoryValue = v.category();
    countVal = String.valueOf(Math.max(1, Math.min(99, v.count())));
    if (v.xp() != null) xpVal = v.xp();
    if (v.time() != null) timeVal = v.time();
    dirty = false;
    rebuildForm();
    syncPreview();
    return true;
  }

  /**
   * Load the recipe into its typed form. True when its {@code type} matches one
   * and the form parses it.
   */
  private boolean loadForm(String id, String json) {
    JsonObject o;
    try { o = JsonParser.parseString(json).getAsJsonObject(); }
    catch (RuntimeException e) { return false; }
    RecipeForm form = matchForm(o.has("type") ? o.get("type").getAsString() : "");
    if (form == null) return false;
    RecipeForm.Parsed p;
    try { p = form.parse(o); }
    catch (RuntimeException e) { return false; }
    if (p == null) return false;
    activeForm = form;
    customTypeId = null;
    genericSlots.clear();
    // The slot list is sized to the form: missing parsed slots become "", and parsed slots beyond
    // the form's count are dropped.
    for (int i = 0; i < form.slots().size(); i++)
      genericSlots.add(i < p.slots().size() ? nz(p.slots().get(i)) : "");
    genericFieldVals.clear();
    for (RecipeForm.Field f : form.fields()) {
      String v = p.fields().get(f.key());
      // Only fields the parse returned are stored; formFieldValues supplies "" for the rest.
      if (v != null) genericFieldVals.put(f.key(), v);
    }
    // CUSTOM together with a non-null activeForm means typed-form mode. Raw text editing is CUSTOM
    // with activeForm null.
    type = RType.CUSTOM;
    overrideTarget = id;
    overrideJson = json;
    Arrays.fill(grid, null);
    Arrays.fill(inputs, null);
    result = null;
    resultData = null;
    clearCreateForm();
    nameVal = pathOf(id);
    dirty = false;
    rebuildForm();
    syncPreview();
    return true;
  }

  /** Match a recipe {@code type} to a form: built-in mod forms, else a schema wizard. */
  private RecipeForm matchForm(String recipeType) {
    if (Compat.FARMERSDELIGHT) {
      if (recipeType.equals("farmersdelight:cooking")) return new FarmersDelightForm(false);
      if (recipeType.equals("farmersdelight:cutting")) return new FarmersDelightForm(true);
    }
    if (Compat.ARS_NOUVEAU) {
      if (recipeType.equals("ars_nouveau:imbuement")) return new ArsNouveauForm(false);
      if (recipeType.equals("ars_nouveau:enchanting_apparatus")) return new ArsNouveauForm(true);
    }
    if (Compat.MEKANISM) {
      for (String k : new String[] {"crushing", "enriching", "smelting", "combining"})
        if (recipeType.equals("mekanism:" + k)) return new MekanismForm(k);
    }
    // Schema-generic wizard for scanned registered types, built-ins (minecraft:, create:) aside.
    for (String ns : KubeSchemas.namespaces()) {
      // minecraft: and create: types have built-in editors, so their schemas are never turned into
      // wizards.
      if (ns.equals("minecraft") || ns.equals("create")) continue;
      for (KubeSchemas.Schema s : KubeSchemas.inNamespace(ns))
        if (!s.keys().isEmpty() && s.id().equals(recipeType)) return new SchemaRecipeForm(s);
    }
    return null;
  }

  private String customTemplate() {
    return backend == Backend.KUBEJS ? expandKube(KUBE_TEMPLATE) : JSON_TEMPLATE;
  }

  /** Override content in the active backend's format: a KubeJS snippet when applicable. */
  private String overrideContent(String json) {
    if (backend == Backend.KUBEJS) {
      return kubeText(new RecipeJson(overrideTarget, json, true, overrideTarget, backend));
    }
    return json;
  }

  /** The KubeJS statement for an operation, expanded for display. */
  private static String kubeText(Operation op) {
    return expandKube(KubeJSSerializer.statement(op));
  }

  /** Expand a generated snippet into multiline JS for the editor. */
  private static String expandKube(String s) {
    try {
      return CodeFormat.expandJs(s);
    } catch (RuntimeException e) { return s; }
  }

  private void selectType(RType t) {
    // A type change starts a fresh recipe.
    editing = null;
    activeForm = null;
    customTypeId = null;
    genericSlots.clear();
    genericFieldVals.clear();
    type = t;
    overrideTarget = null;
    overrideJson = null;
    overrideManaged = false;
    Arrays.fill(grid, null);
    Arrays.fill(inputs, null);
    result = null;
    resultData = null;
    clearCreateForm();
    groupField = "";
    categoryValue = "";
    // A cooking type starts from its default time.
    if (t.cook()) timeVal = String.valueOf(t.defaultCookTime());
    dirty = false;
    rebuildForm();
    // Custom has no generated text, so hand it something editable to start from.
    if (type.custom()) {
      setEditorText(customTemplate());
      preview.focus();
    }
    else syncPreview();
    setStatus("New " + t.label.toLowerCase(Locale.ROOT) + " recipe", "accent");
  }

  /** Start a raw JSON recipe of a registered recipe type the studio has no form for. */
  private void selectRawType(String typeId) {
    editing = null;
    activeForm = null;
    genericSlots.clear();
    genericFieldVals.clear();
    type = RType.CUSTOM;
    customTypeId = typeId;
    overrideTarget = null;
    overrideJson = null;
    overrideManaged = false;
    Arrays.fill(grid, null);
    Arrays.fill(inputs, null);
    result = null;
    resultData = null;
    clearCreateForm();
    nameVal = "";
    groupField = "";
    categoryValue = "";
    dirty = false;
    rebuildForm();
    setEditorText(rawTypeTemplate(typeId));
    // Puts the caret at the start of the template.
    preview.moveCaret(0, 0);
    preview.focus();
    setStatus("New " + typeId + " recipe (JSON only)", "accent");
  }

  /**
   * Starting text for a raw recipe of this type: a real recipe of the type when
   * the game has one, else just the {@code type} field.
   */
  private String rawTypeTemplate(String typeId) {
    String json = GameState.sampleRecipeJsonOfType(typeId);
    if (json == null) {
      JsonObject o = new JsonObject();
      o.addProperty("type", typeId);
      json = JSON.toJson(o);
    }
    if (backend == Backend.KUBEJS) {
      String target = "kubejsstudio:new_recipe";
      return kubeText(new RecipeJson(target, json, false, target, backend));
    }
    return json;
  }

  /** Start a built-in mod form, reusing the Typed-form machinery (slots + fields + generator). */
  private void selectBuiltinForm(RecipeForm f) {
    applyForm(f);
    setStatus("New " + f.label().toLowerCase(Locale.ROOT) + " recipe", "accent");
  }

  /** Start a scanned registered recipe type via its schema wizard. */
  private void selectSchemaForm(KubeSchemas.Schema s) {
    applyForm(new SchemaRecipeForm(s));
    setStatus("New " + s.path() + " recipe", "accent");
  }

  private void applyForm(RecipeForm f) {
    // Switching form starts a fresh recipe, like switching type.
    editing = null;
    activeForm = f;
    customTypeId = null;
    genericSlots.clear();
    genericFieldVals.clear();
    for (int i = 0; i < f.slots().size(); i++) genericSlots.add("");
    type = RType.CUSTOM;
    overrideTarget = null;
    overrideJson = null;
    overrideManaged = false;
    Arrays.fill(grid, null);
    Arrays.fill(inputs, null);
    result = null;
    resultData = null;
    clearCreateForm();
    dirty = false;
    rebuildForm();
    syncPreview();
  }

  /** Reset the Create-visual fields for a fresh build or a plain vanilla load. */
  private void clearCreateForm() {
    fluidIn = null;
    fluidOut = null;
    Arrays.fill(extraOut, null);
    Arrays.fill(extraData, null);
    extraShown = 3;
    keepHeld = false;
    conditions = null;
    fluidInAmtVal = "1000";
    fluidOutAmtVal = "1000";
    for (int i = 0; i < MAX_EXTRA; i++) { extraCountVal[i] = "1"; extraChanceVal[i] = "1"; }
    Arrays.fill(mechGrid, null);
    mechW = 3;
    mechH = 3;
    mechRaw = null;
    mechExtra = null;
    mechLoadedSig = null;
    seqIngredient = null;
    seqTransitional = null;
    seqLoopsVal = "1";
    seqResIds.clear();
    seqResChances.clear();
    seqSteps.clear();
  }

  private void resetEditor() {
    editing = null;
    // New keeps the current type except Special, which cannot be added.
    if (type == RType.SPECIAL) type = RType.SHAPED;
    Arrays.fill(grid, null);
    Arrays.fill(inputs, null);
    result = null;
    resultData = null;
    clearCreateForm();
    activeForm = null;
    genericSlots.clear();
    genericFieldVals.clear();
    overrideTarget = null;
    overrideJson = null;
    overrideManaged = false;
    customTypeId = null;
    nameVal = "";
    groupField = "";
    categoryValue = "";
    dirty = false;
    rebuildForm();
    if (type.custom()) setEditorText(customTemplate());
    syncPreview();
  }

  /**
   * The copy keeps the slots and fields and drops only the override target, so Queue then adds a
   * new recipe named after the original's path under kubejsstudio.
   */
  private void duplicate() {
    if (overrideTarget == null || type == RType.SPECIAL) return;
    editing = null;
    // The copy takes the original's path as its name.
    String path = pathOf(overrideTarget);
    if (formActive()) {
      // A typed form keeps its slots; only the target changes.
      overrideTarget = null;
      overrideJson = null;
      overrideManaged = false;
      nameVal = path;
      dirty = false;
      rebuildForm();
      syncPreview();
      setStatus("Cloned " + path + " as a new recipe", "value-changed");
      return;
    }
    // Raw text is re-targeted: recipe JSON is wrapped for the new id in KubeJS output; datapack
    // JSON, which names no id, and script text keep the editor text as it stands.
    String json = overrideJson;
    String text = preview.getText();
    overrideTarget = null;
    overrideJson = null;
    overrideManaged = false;
    nameVal = path;
    dirty = false;
    rebuildForm();
    if (type.custom()) {
      String newTarget = "kubejsstudio:" + path;
      setEditorText(backend == Backend.KUBEJS && validData(json)
          ? kubeText(new RecipeJson(newTarget, json, false, newTarget, backend))
          : text);
      preview.focus();
    } else syncPreview();
    setStatus("Cloned " + path + " as a new recipe", "value-changed");
  }

  /**
   * blockingErrs is cleared first because reportOrReturn only fills it on failure. A null op with
   * no errors, as for Special, shows nothing. Issues from queueIssues do not block: the dialog can
   * force the queue.
   */
  private void queue() {
    blockingErrs = java.util.List.of();
    Operation op = buildOperation();
    if (op == null) {
      if (!blockingErrs.isEmpty()) showIssues(blockingErrs, null);
      return;
    }
    java.util.List<String> issues = queueIssues(op);
    if (issues.isEmpty()) commitQueue(op);
    else showIssues(issues, () -> commitQueue(op));
  }

  /**
   * Warn about a recipe that will not load. For an override, offers a way back
   * to the original text.
   */
  private void showIssues(java.util.List<String> issues, Runnable onForce) {
    // The target is copied now, so the dialog's way back always reloads the recipe this dialog was
    // raised for, whatever overrideTarget holds by the time it is clicked.
    String target = overrideTarget;
    IssueDialog.show(root, "Recipe has problems",
        "This will not load as written.", issues, "Queue anyway", onForce,
        target == null ? null : () -> loadForOverride(target));
  }

  /**
   * Commit runs before resetEditor on purpose: commit reads editing to decide between replace and
   * add, and resetEditor clears it. Swapping the two would append a second copy instead of
   * replacing the queued op.
   */
  private void commitQueue(Operation op) {
    commit(op);
    setStatus("Queued: " + op.summary(), "value-changed");
    resetEditor();
    dock.refresh();
  }

  /** Queue the built operation, replacing the queued edit it was seeded from. */
  private void commit(Operation op) {
    // The replacement takes the queued op's place instead of adding a second entry; editing is
    // then cleared so the next Queue appends.
    if (editing != null) Workspace.INSTANCE.replace(editing, op);
    else Workspace.INSTANCE.add(op);
    editing = null;
  }

  /** Problems to confirm before queueing; the user may still queue anyway. */
  private List<String> queueIssues(Operation op) {
    // The script queued is the preview text, so the editor's current markers are exactly its
    // diagnostics.
    if (op instanceof KubeScript) return Diagnostics.messages(preview.currentMarkers());
    if (op instanceof RecipeJson r) return jsonIssues(r.json());
    return List.of();
  }

  /** What is wrong with a datapack recipe's JSON: diagnostics, and an unknown {@code type}. */
  private List<String> jsonIssues(String text) {
    // With id warnings off, the checker classifies no id, so only structural JSON problems are
    // reported.
    Diagnostics.IdChecker ids = Settings.idWarnings
        ? GameState::classifyId
        : (id, key, call, kind) -> null;
    List<String> out = Diagnostics.messages(Diagnostics.scanJson(text, ids));
    String recipeType = recipeTypeOf(text);
    // Only a string type is checked against the known recipe schemas; a missing or non-string type
    // adds nothing here.
    if (recipeType != null && !GameState.recipeSchemaIds().contains(recipeType))
      out.add("Unknown recipe type: " + recipeType);
    return out;
  }

  /** {@code type} with the right shape, or null. */
  private static String recipeTypeOf(String text) {
    try {
      JsonElement parsed = JsonParser.parseString(text);
      if (!parsed.isJsonObject()) return null;
      JsonObject o = parsed.getAsJsonObject();
      return o.has("type") && o.get("type").isJsonPrimitive() ? o.get("type").getAsString() : null;
    } catch (RuntimeException e) {
      return null;
    }
  }

  private void queueRemove() {
    if (overrideTarget == null) return;
    RemoveRecipe op = new RemoveRecipe(overrideTarget, backend);
    List<String> errs = op.validate();
    if (!errs.isEmpty()) {
      setStatus(errs.get(0), "diff-del");
      return;
    }
    commit(op);
    setStatus("Queued: " + op.summary(), "value-changed");
    resetEditor();
    dock.refresh();
  }

  private void queueReset() {
    if (overrideTarget == null) return;
    RemoveOverride op = new RemoveOverride(RemoveOverride.Kind.RECIPE, overrideTarget, "", backend);
    List<String> errs = op.validate();
    if (!errs.isEmpty()) {
      setStatus(errs.get(0), "diff-del");
      return;
    }
    commit(op);
    setStatus("Queued: " + op.summary(), "value-changed");
    resetEditor();
    dock.refresh();
  }

  /** Whether the studio already manages this recipe. */
  private boolean isManagedRecipe(String id) {
    // Without a server, nothing counts as managed and Reset stays disabled.
    MinecraftServer s = GameState.server();
    return s != null && ApplyPipeline.managedRecipeIds(s).contains(id);
  }

  /** Build the operation for the active type from validated form input, or null with a status. */
  private Operation buildOperation() {
    // Typed form: generated JSON in the active backend.
    if (formActive() && !dirty) {
      String json = activeForm.toJson(formSlotValues(), formFieldValues());
      String label = formLabel();
      java.util.List<String> errs = new ArrayList<>();
      RecipeJson op;
      if (overrideTarget != null) {
        op = new RecipeJson(overrideTarget, json, true, label, backend);
      } else {
        String name = recipeName();
        if (name.isEmpty()) errs.add("Recipe name is not set");
        op = new RecipeJson("kubejsstudio:" + name, json, false, label, backend);
      }
      errs.addAll(op.validate());
      return reportOrReturn(op, errs);
    }
    // Visual editors, unless the text was hand-edited.
    if (!type.custom() && !dirty) {
      // This returns null without filling blockingErrs, so queue() stays silent for Special.
      if (type == RType.SPECIAL) return null; // Special recipes are removable, not addable
      if (overrideTarget != null) {
        java.util.List<String> errs = visualErrors();
        RecipeJson op = new RecipeJson(overrideTarget, visualJson(), true,
            type.label.toLowerCase(Locale.ROOT) + " -> " + nz(result), backend);
        errs.addAll(op.validate());
        return reportOrReturn(op, errs);
      }
      // Without captured components or opaque ingredients the plain builders
      // suffice; otherwise the recipe goes through the visual JSON below.
      if (isBlank(resultData) && !hasOpaque()) {
        if (type.create()) {
          String name = recipeName();
          java.util.List<String> errs = visualErrors();
          if (name.isEmpty()) errs.add("Recipe name is not set");
          RecipeJson op = new RecipeJson("kubejsstudio:" + name, visualJson(), false,
              type.label.toLowerCase(Locale.ROOT) + " -> " + (isBlank(result) ? nz(fluidOut) : result),
              backend);
          errs.addAll(op.validate());
          return reportOrReturn(op, errs);
        }
        if (type.grid()) {
          String name = recipeName();
          AddRecipe.Kind kind = type == RType.SHAPED
              ? AddRecipe.Kind.SHAPED : AddRecipe.Kind.SHAPELESS;
          // Each non-blank cell must resolve, and the result must exist.
          AddRecipe op = new AddRecipe(kind, grid, result, parseCount(),
              "kubejsstudio", name, backend, groupVal(), catVal());
          java.util.List<String> errs = new ArrayList<>(op.validate());
          for (String s : grid) resolve(errs, s);
          resolveResult(errs);
          return reportOrReturn(op, errs);
        }
        java.util.List<String> errs = new ArrayList<>();
        String name = recipeName();
        if (name.isEmpty()) errs.add("Recipe name is not set");
        resolveResult(errs);
        String json;
        String label;
        if (type.cook()) {
          resolve(errs, inputs[0]);
          if (isBlank(inputs[0])) errs.add("Input item is not set");
          json = RecipeForms.cooking(type.mcType(), nz(inputs[0]), nz(result),
              parseXp(), parseTime(), groupVal(), catVal());
          label = type.label.toLowerCase(Locale.ROOT) + " -> " + nz(result);
        } else if (type.smith()) {
          for (int i = 0; i < 3; i++) resolve(errs, inputs[i]);
          if (isBlank(inputs[0]) || isBlank(inputs[1]) || isBlank(inputs[2]))
            errs.add("Smithing needs template, base and addition");
          json = RecipeForms.smithing(nz(inputs[0]), nz(inputs[1]), nz(inputs[2]), nz(result),
              parseCount());
          label = "smithing -> " + nz(result);
        } else {
          resolve(errs, inputs[0]);
          if (isBlank(inputs[0])) errs.add("Input item is not set");
          json = RecipeForms.stonecutting(nz(inputs[0]), nz(result), parseCount(), groupVal());
          label = "stonecutting -> " + nz(result);
        }
        RecipeJson op = new RecipeJson("kubejsstudio:" + name, json, false, label, backend);
        errs.addAll(op.validate());
        return reportOrReturn(op, errs);
      }
      String name = recipeName();
      java.util.List<String> errs = visualErrors();
      if (name.isEmpty()) errs.add("Recipe name is not set");
      RecipeJson op = new RecipeJson("kubejsstudio:" + name, visualJson(), false,
          type.label.toLowerCase(Locale.ROOT) + " -> " + nz(result), backend);
      errs.addAll(op.validate());
      return reportOrReturn(op, errs);
    }
    String name = recipeName();
    boolean override = overrideTarget != null;
    if (backend == Backend.KUBEJS) {
      // Queue the edited script itself: an override keeps its target, a new
      // recipe takes its target from the text, falling back to the derived name.
      String kid = extractKubeId(preview.getText());
      // Target precedence for a new script: the id named in the text, else kubejsstudio plus the
      // derived name. An override always keeps its own target.
      String target = override ? overrideTarget : (kid != null ? kid : "kubejsstudio:" + name);
      KubeScript op = new KubeScript(target, preview.getText(), override, target, backend);
      return reportOrReturn(op, op.validate());
    }
    String target = override ? overrideTarget : "kubejsstudio:" + name;
    RecipeJson op = new RecipeJson(target, preview.getText(), override, target, backend);
    return reportOrReturn(op, op.validate());
  }

  /**
   * A blank name falls back to the result's path, for example "minecraft:iron_ingot" gives
   * "iron_ingot". It may still be empty when there is no result.
   */
  private String recipeName() {
    String n = nameVal.trim();
    if (n.isEmpty() && !isBlank(result)) n = pathOf(result);
    return n;
  }

  private String groupVal() { return groupField.trim(); }

  private String catVal() { return categoryValue; }

  /**
   * The target id named in a KubeJS snippet: the file named by an
   * {@code event.json('…', {…})} data call, else {@code .id('…')} or
   * {@code id: '…'}; null when there is none.
   */
  private static String extractKubeId(String body) {
    // A data-generation call wins over .id(…). When recipeDataId returns null for that file name,
    // the id patterns are tried instead. Only the first match counts.
    Matcher data = KUBE_DATA.matcher(body);
    if (data.find()) {
      String id = KubeJsAssembler.recipeDataId(data.group(1));
      if (id != null) return id;
    }
    Matcher m = KUBE_ID.matcher(body);
    if (!m.find()) return null;
    // Group 1 holds the .id('…') form and group 2 the id: '…' form; exactly one is set per match.
    return m.group(1) != null ? m.group(1) : m.group(2);
  }

  /** Errors block Queue: the first goes to the status line, all of them to the issue dialog. */
  private Operation reportOrReturn(Operation op, java.util.List<String> errs) {
    // The errors are copied so the dialog keeps this list even after later calls.
    if (!errs.isEmpty()) {
      blockingErrs = java.util.List.copyOf(errs);
      setStatus(errs.get(0), "diff-del");
      return null;
    }
    return op;
  }

  // ---- Typed form values ----

  private List<String> formSlotValues() { return new ArrayList<>(genericSlots); }

  /** The form's label with the output appended when it has one. */
  private String formLabel() {
    // The label names the first non-blank output slot, for example "cutting -> minecraft:stick";
    // with no output it is just the form label.
    String base = activeForm.label().toLowerCase(Locale.ROOT);
    List<RecipeForm.Slot> defs = activeForm.slots();
    for (int i = 0; i < defs.size() && i < genericSlots.size(); i++)
      if (defs.get(i).role() == RecipeForm.Role.OUTPUT && !isBlank(genericSlots.get(i)))
        return base + " -> " + genericSlots.get(i);
    return base;
  }

  private Map<String, String> formFieldValues() {
    Map<String, String> m = new HashMap<>();
    for (RecipeForm.Field f : activeForm.fields())
      m.put(f.key(), genericFieldVals.getOrDefault(f.key(), ""));
    return m;
  }

  // ---- Validation ----

  /** Add an error when an ingredient field is non-blank but doesn't resolve in-game. */
  private void resolve(List<String> errs, String s) {
    if (!isBlank(s) && !GameState.ingredientResolves(s))
      errs.add("Unknown ingredient: " + s);
  }

  private void resolveResult(List<String> errs) {
    if (isBlank(result)) errs.add("Result item is not set");
    else if (!GameState.itemExists(result))
      errs.add("Unknown result item: " + result);
  }

  /** Whether any slot holds an opaque ingredient the plain builders can't serialise. */
  private boolean hasOpaque() {
    for (String s : grid) if (RecipeDoc.isOpaque(s)) return true;
    for (String s : inputs) if (RecipeDoc.isOpaque(s)) return true;
    return false;
  }

  /**
   * Count parses to 1..99: "250" gives 99, "0" gives 1, and "abc" or "" gives 1.
   */
  private int parseCount() { return clampInt(countVal, 1, 99, 1); }

  /**
   * Time parses to 1..100000 with 200 on bad input: "0" gives 1, "" gives 200.
   */
  private int parseTime() { return clampInt(timeVal, 1, 100000, 200); }

  /**
   * Negative XP becomes 0, and unparsable text gives 0.
   */
  private float parseXp() {
    try {
      return Math.max(0f, Float.parseFloat(xpVal));
    } catch (NumberFormatException e) { return 0f; }
  }

  /**
   * Text that is not a whole number, such as "1.5", returns def; parsed numbers are clamped to
   * lo..hi.
   */
  private static int clampInt(String s, int lo, int hi, int def) {
    try {
      return Math.max(lo, Math.min(hi, Integer.parseInt(s)));
    } catch (NumberFormatException e) { return def; }
  }

  /** The operation this recipe produces, named [name]. */
  private Operation formOp(String name) {
    if (type.create()) return new RecipeJson("kubejsstudio:" + name, createJson(), false, name, backend);
    if (type.grid()) {
      AddRecipe.Kind kind = type == RType.SHAPED
          ? AddRecipe.Kind.SHAPED : AddRecipe.Kind.SHAPELESS;
      String res = nz(result).isEmpty() ? "minecraft:air" : result;
      return new AddRecipe(kind, grid, res, parseCount(),
          "kubejsstudio", name, backend, groupVal(), catVal());
    }
    String json;
    if (type.cook()) {
      json = RecipeForms.cooking(type.mcType(), nz(inputs[0]), nz(result),
          parseXp(), parseTime(), groupVal(), catVal());
    } else if (type.smith()) {
      json = RecipeForms.smithing(nz(inputs[0]), nz(inputs[1]), nz(inputs[2]), nz(result),
          parseCount());
    } else {
      json = RecipeForms.stonecutting(nz(inputs[0]), nz(result), parseCount(), groupVal());
    }
    return new RecipeJson("kubejsstudio:" + name, json, false, name, backend);
  }

  /** The visual editor's recipe as JSON, with captured result components added to the result. */
  private String visualJson() {
    // A special recipe is just its type plus an optional category; there are no ingredients or
    // result.
    if (type == RType.SPECIAL) {
      JsonObject o = new JsonObject();
      o.addProperty("type", specialType);
      if (!catVal().isBlank()) o.addProperty("category", catVal());
      return JSON.toJson(o);
    }
    if (type.create()) return createJson();
    String base;
    if (type.grid()) {
      AddRecipe.Kind kind = type == RType.SHAPED
          ? AddRecipe.Kind.SHAPED : AddRecipe.Kind.SHAPELESS;
      String res = nz(result).isEmpty() ? "minecraft:air" : result;
      base = PREVIEW.serialize(new AddRecipe(kind, grid, res, parseCount(),
          "kubejsstudio", recipeName(), backend, groupVal(), catVal())).content();
    } else if (type.cook()) {
      base = RecipeForms.cooking(type.mcType(), nz(inputs[0]), nz(result),
          parseXp(), parseTime(), groupVal(), catVal());
    } else if (type.smith()) {
      base = RecipeForms.smithing(nz(inputs[0]), nz(inputs[1]), nz(inputs[2]), nz(result),
          parseCount());
    } else {
      base = RecipeForms.stonecutting(nz(inputs[0]), nz(result), parseCount(), groupVal());
    }
    return injectResultData(base);
  }

  /** Add the captured result components to the result object, if any. */
  private String injectResultData(String json) {
    if (isBlank(resultData)) return json;
    try {
      JsonObject o = JsonParser.parseString(json).getAsJsonObject();
      com.google.gson.JsonElement r = o.get("result");
      if (r == null || !r.isJsonObject()) return json;
      r.getAsJsonObject().add("components", JsonParser.parseString(resultData));
      return JSON.toJson(o);
    } catch (RuntimeException e) { return json; }
  }

  /**
   * Only a JSON object passes; "[]" or a bare string fails.
   */
  private static boolean validData(String data) {
    try { return JsonParser.parseString(data).isJsonObject(); }
    catch (RuntimeException e) { return false; }
  }

  // ---- Visual editor validation ----

  /** Why the visual editor can't queue yet, or empty when it can. */
  private java.util.List<String> visualErrors() {
    java.util.List<String> errs = new ArrayList<>();
    // Checked before the type branch, so Create recipes also reject malformed result components.
    if (!isBlank(resultData) && !validData(resultData))
      errs.add("Result components are not valid JSON");
    if (type.create()) {
      createErrors(errs);
      return errs;
    }
    resolveResult(errs);
    if (type.grid()) {
      boolean any = false;
      for (String s : grid) { resolve(errs, s); if (!isBlank(s)) any = true; }
      if (!any) errs.add("Add at least one ingredient");
    } else if (type.smith()) {
      for (int i = 0; i < 3; i++) resolve(errs, inputs[i]);
      if (isBlank(inputs[0]) || isBlank(inputs[1]) || isBlank(inputs[2]))
        errs.add("Smithing needs template, base and addition");
    } else {
      resolve(errs, inputs[0]);
      if (isBlank(inputs[0])) errs.add("Input item is not set");
    }
    return errs;
  }

  private void createErrors(java.util.List<String> errs) {
    if (type == RType.MECHANICAL_CRAFTING) {
      if (mechW < 1 || mechW > 9 || mechH < 1 || mechH > 9)
        errs.add("Grid must be 1-9 wide and tall");
      resolveResult(errs);
      boolean any = false;
      for (int r = 0; r < mechH; r++)
        for (int c = 0; c < mechW; c++) {
          String s = mechGrid[r * 9 + c];
          resolve(errs, s);
          if (!isBlank(s)) any = true;
        }
      if (!any) errs.add("Add at least one ingredient");
      return;
    }
    if (type == RType.SEQUENCED_ASSEMBLY) {
      seqErrors(errs);
      return;
    }
    boolean anyExtra = false;
    // Bonus outputs count as an item result only for single-input processing types; other types
    // ignore extraOut.
    if (type.procSingle()) for (String s : extraOut) if (!isBlank(s)) anyExtra = true;
    boolean itemOut = !isBlank(result) || anyExtra;
    boolean fOut = type.fluidOut() && !isBlank(fluidOut);
    if (!isBlank(result)) resolveResult(errs);
    if (type == RType.EMPTYING && !fOut) errs.add("Set the drained fluid");
    // For types with a fluid result, a fluid alone satisfies the result requirement.
    if (!itemOut && !fOut)
      errs.add(type.fluidOut() ? "Set an item or fluid result" : "Result item is not set");
    if (type.basin()) {
      boolean any = false;
      for (String s : grid) { resolve(errs, s); if (!isBlank(s)) any = true; }
      // A basin recipe needs at least one item or a fluid input.
      if (!any && isBlank(fluidIn)) errs.add("Add at least one ingredient");
    } else if (type.twoInput()) {
      resolve(errs, inputs[0]);
      resolve(errs, inputs[1]);
      if (isBlank(inputs[0]) || isBlank(inputs[1]))
        errs.add(type == RType.DEPLOYING
            ? "Deploying needs a target and a held item"
            : "Item application needs a base and an applied item");
    } else {
      resolve(errs, inputs[0]);
      if (isBlank(inputs[0])) errs.add("Input item is not set");
      if (type == RType.FILLING && isBlank(fluidIn)) errs.add("Set the fluid to fill with");
    }
    if (type.procSingle()) {
      for (int i = 0; i < extraOut.length; i++) {
        String s = extraOut[i];
        if (isBlank(s)) continue;
        if (!GameState.itemExists(s)) errs.add("Unknown extra result: " + s);
        if (!blankOrFraction(extraChanceVal[i]))
          errs.add("Bonus chance must be between 0 and 1");
        if (!isBlank(extraData[i]) && !validData(extraData[i]))
          errs.add("Bonus output components are not valid JSON");
      }
    }
    if (type.fluidIn()) resolveFluid(errs, fluidIn);
    if (type.fluidOut()) resolveFluid(errs, fluidOut);
  }

  private void seqErrors(java.util.List<String> errs) {
    if (isBlank(seqIngredient)) errs.add("Set the input ingredient");
    else resolve(errs, seqIngredient);
    if (isBlank(seqTransitional)) errs.add("Set the transitional item");
    else if (!GameState.itemExists(seqTransitional))
      errs.add("Unknown transitional item: " + seqTransitional);
    // Validation parses with default 0, so blank, unparsable or zero loops are rejected. seqJson
    // falls back to 1 for the same text.
    if (clampInt(seqLoopsVal, 0, 999, 0) < 1) errs.add("Loops must be at least 1");
    if (seqResIds.isEmpty()) errs.add("Add at least one result");
    // Blank result ids are skipped here but still make the list non-empty.
    for (String r : seqResIds) if (!isBlank(r) && !GameState.itemExists(r))
      errs.add("Unknown result: " + r);
    for (String c : seqResChances) if (!blankOrPositive(c))
      errs.add("Result weight must be a positive number");
    if (seqSteps.isEmpty()) errs.add("Add at least one sequence step");
    for (RecipeDoc.SeqStep s : seqSteps) {
      if (s.kind() == RType.DEPLOYING) {
        if (isBlank(s.held())) errs.add("Deploying step needs a held item");
        else resolve(errs, s.held());
      } else if (s.kind() == RType.FILLING) {
        if (isBlank(s.fluid())) errs.add("Filling step needs a fluid");
        else resolveFluid(errs, s.fluid());
      }
    }
  }

  /** Blank, or a number in (0,1]. */
  private static boolean blankOrFraction(String s) {
    if (isBlank(s)) return true;
    try {
      double d = Double.parseDouble(s.trim());
      return d > 0 && d <= 1;
    } catch (NumberFormatException e) { return false; }
  }

  /** Blank, or a positive number - a sequenced-assembly weight. */
  private static boolean blankOrPositive(String s) {
    if (isBlank(s)) return true;
    try { return Double.parseDouble(s.trim()) > 0; }
    catch (NumberFormatException e) { return false; }
  }

  /** A fluid is an id ({@code minecraft:water}) or a tag ({@code #minecraft:water}). */
  private static void resolveFluid(List<String> errs, String id) {
    // A leading # selects the fluid tag check; anything else must be a registered fluid id.
    if (isBlank(id)) return;
    if (id.startsWith("#")) {
      if (!GameState.tagExists("fluid", id)) errs.add("Unknown fluid tag: " + id);
    } else if (!GameState.idInRegistry("fluid", id)) {
      errs.add("Unknown fluid: " + id);
    }
  }

  /** The Create recipe JSON for the active type and fields. */
  private String createJson() {
    if (type == RType.MECHANICAL_CRAFTING) {
      String res = nz(result).isEmpty() ? "minecraft:air" : result;
      // An untouched loaded grid is written back exactly as found.
      if (mechRaw != null && mechSig().equals(mechLoadedSig)) return mechRaw;
      return CreateForms.mechanicalGrid(mechGrid, mechW, mechH, res, parseCount(), resultData, mechExtra);
    }
    if (type == RType.SEQUENCED_ASSEMBLY) return seqJson();
    java.util.List<String> ings = new ArrayList<>();
    // Basin types collect every non-blank grid cell; other types take at most inputs[0].
    if (type.basin()) {
      for (String s : grid) if (!isBlank(s)) ings.add(s);
    } else if (!isBlank(inputs[0])) ings.add(inputs[0]);
    // Two-input types use no fluids, bonus outputs or processing time.
    if (type.twoInput()) {
      CreateForms.Out r = new CreateForms.Out(nz(result), parseCount(), null, resultData);
      return CreateForms.twoInput(type.createType(), nz(inputs[0]), nz(inputs[1]),
          keepHeld, r, conditions);
    }
    CreateForms.FluidStack fin = type.fluidIn() && !isBlank(fluidIn)
        ? new CreateForms.FluidStack(fluidIn, parseAmount(fluidInAmtVal)) : null;
    CreateForms.FluidStack fout = type.fluidOut() && !isBlank(fluidOut)
        ? new CreateForms.FluidStack(fluidOut, parseAmount(fluidOutAmtVal)) : null;
    java.util.List<CreateForms.Out> outs = new ArrayList<>();
    if (!isBlank(result)) outs.add(new CreateForms.Out(result, parseCount(), null, resultData));
    if (type.procSingle()) {
      for (int i = 0; i < extraOut.length; i++)
        if (!isBlank(extraOut[i]))
          outs.add(new CreateForms.Out(extraOut[i], clampInt(extraCountVal[i], 1, 99, 1),
              extraChanceVal[i], extraData[i]));
    }
    return CreateForms.processing(type.createType(), ings, fin, outs, fout,
        type.procTime() ? parseTime() : 0,
        type.basin() ? categoryValue : "", conditions);
  }

  private String seqJson() {
    java.util.List<CreateForms.Out> res = new ArrayList<>();
    for (int i = 0; i < seqResIds.size(); i++) {
      // seqResChances may be shorter than seqResIds; a missing weight is sent as "".
      String rc = i < seqResChances.size() ? seqResChances.get(i) : "";
      res.add(new CreateForms.Out(seqResIds.get(i), 1, rc, null));
    }
    java.util.List<CreateForms.SeqStep> steps = new ArrayList<>();
    for (RecipeDoc.SeqStep s : seqSteps)
      steps.add(new CreateForms.SeqStep(s.kind().createType(), s.held(), s.keepHeld(), s.fluid(), s.fluidAmt()));
    return CreateForms.sequenced(nz(seqIngredient), nz(seqTransitional), clampInt(seqLoopsVal, 1, 999, 1),
        res, steps, conditions);
  }

  /**
   * Amounts in mB parse to 1..1,000,000 with 1000 on bad input: "0" gives 1, "abc" gives 1000.
   */
  private static int parseAmount(String v) { return clampInt(v, 1, 1_000_000, 1000); }

  /** The generated recipe for the current form, or null if it won't generate yet. */
  private String previewText() {
    try {
      if (formActive()) {
        boolean ov = overrideTarget != null;
        String name = recipeName();
        String target = ov ? overrideTarget : "kubejsstudio:" + (name.isEmpty() ? "new_recipe" : name);
        RecipeJson op = new RecipeJson(target,
            activeForm.toJson(formSlotValues(), formFieldValues()), ov, formLabel(), backend);
        return backend == Backend.KUBEJS ? kubeText(op) : PREVIEW.serialize(op).content();
      }
      // Specials, overrides and component/opaque results preview through the
      // visual JSON, as Queue builds them.
      if (!type.custom() && (type == RType.SPECIAL || overrideTarget != null
          || !isBlank(resultData) || hasOpaque())) {
        boolean ov = overrideTarget != null;
        String name = recipeName();
        String target = ov ? overrideTarget : "kubejsstudio:" + (name.isEmpty() ? "new_recipe" : name);
        RecipeJson op = new RecipeJson(target, visualJson(), ov,
            type.label.toLowerCase(Locale.ROOT) + " -> " + nz(result), backend);
        return backend == Backend.KUBEJS ? kubeText(op) : PREVIEW.serialize(op).content();
      }
      String name = recipeName();
      Operation op = formOp(name.isEmpty() ? "new_recipe" : name);
      return backend == Backend.KUBEJS ? kubeText(op) : PREVIEW.serialize(op).content();
    } catch (RuntimeException e) {
      return null;
    }
  }

  /** Regenerate the preview from form state, unless the user has hand-edited it. */
  private void syncPreview() {
    // Raw custom editing has no generated text; the editor contents are the recipe.
    if (type.custom() && !formActive()) {
      refreshDynamic(); // code-editing view, preview is whatever the user types
      return;
    }
    if (dirty) return; // hand-edited: keep their text
    String gen = previewText();
    String text = gen == null ? "" : gen;
    // Writing only on a change leaves identical editor text alone.
    if (!text.equals(preview.getText())) setEditorText(text);
    refreshDynamic();
  }

  /** Put text in the preview without flagging a manual edit. */
  private void setEditorText(String t) {
    // The change listener ignores edits while syncing is set, so this write neither marks the text
    // dirty nor restarts completion. The flag must be cleared again afterwards, or every later
    // keystroke would be ignored too.
    syncing = true;
    preview.setText(t);
    syncing = false;
    refreshDynamic();
  }

  /**
   * A form value changed, so the preview tracks the form again: hand edits to
   * the generated text are replaced.
   */
  private void formChanged() {
    dirty = false;
    syncPreview();
  }

  /**
   * The flag is reset on both the success and failure paths, or later typing would be ignored as a
   * code write.
   */
  private void format() {
    String text = preview.getText();
    if (text.isBlank()) return;
    if (backend == Backend.KUBEJS) {
      try {
        syncing = true;
        preview.setText(CodeFormat.expandJs(text));
        syncing = false;
      } catch (RuntimeException e) {
        syncing = false;
        setStatus("Cannot format", "diff-del");
        return;
      }
    } else {
      try {
        syncing = true;
        preview.setText(CodeFormat.prettyJson(text));
        syncing = false;
      } catch (RuntimeException e) {
        syncing = false;
        setStatus("Cannot format", "diff-del");
        return;
      }
    }
    setStatus("Formatted", "value-changed");
  }

  /**
   * Carry the current preview text over to the code editor: the text becomes the
   * recipe, and the form is dropped for "Custom".
   */
  private void editAsCustom() {
    // A disabled recipe has no JSON, so there is nothing to carry over.
    if (type.custom() && !formActive()) return; // already the editing view
    // A disabled recipe has no text to carry across.
    if (overrideTarget != null && overrideJson == null) return;
    String text = preview.getText();
    activeForm = null;
    customTypeId = null;
    genericSlots.clear();
    genericFieldVals.clear();
    type = RType.CUSTOM;
    dirty = false;
    rebuildForm();
    setEditorText(text);
    preview.focus();
    setStatus(overrideTarget != null
            ? "Editing override for " + overrideTarget
            : "Editing as custom text",
        "accent");
  }

  private void onBackendPicked(Backend b) {
    if (b == null || b == backend) return;
    // Refuse a backend that is not available and restore the selector.
    if (!Workspace.INSTANCE.backendAvailable(b)) {
      outputSel.setValue(backend, false);
      setStatus("KubeJS is not installed", "diff-del");
      return;
    }
    // Override text that is not recipe JSON cannot be converted to the other backend.
    if (type.custom() && !formActive() && overrideTarget != null && !validData(overrideJson)) {
      outputSel.setValue(backend, false);
      setStatus("This text cannot be converted to " + b.label, "diff-del");
      return;
    }
    backend = b;
    // The choice is saved; the constructor reads Settings.kubejs to pick the starting backend.
    Settings.kubejs = (b == Backend.KUBEJS);
    Settings.save();
    applyEditorLang();
    if (type.custom() && !formActive()) {
      // Convert an override's text to the new backend; a clean new recipe gets
      // the new backend's template.
      if (overrideTarget != null) {
        // Override text is rebuilt from overrideJson in the new format, so edits made under the
        // previous backend are replaced. A clean new recipe gets the new template; dirty text is
        // kept.
        setEditorText(overrideContent(overrideJson));
      } else if (!dirty) {
        setEditorText(customTemplate());
      }
    } else {
      // Visual and typed modes regenerate in the new language, discarding hand edits.
      dirty = false;
    }
    syncPreview();
    setStatus("Output: " + backend.label, "accent");
  }

  /** Point the editor, completion, diagnostics and hover at this backend's language. */
  private void applyEditorLang() {
    boolean kube = backend == Backend.KUBEJS;
    preview.setLanguage(kube ? StudioLanguages.JAVASCRIPT : StudioLanguages.JSON);
    preview.setDiagnosticsMode(kube ? CompletionPopup.Mode.KUBEJS : CompletionPopup.Mode.JSON);
    completion.attach(preview, kube ? CompletionPopup.Mode.KUBEJS : CompletionPopup.Mode.JSON);
    preview.setScriptType(kube ? "server" : null);
    // KubeJS snippets are checked inside their event wrapper; JSON has none.
    if (kube) syncSnippetHead(); else preview.setSnippetHead(null);
    previewHover.mode(kube ? CompletionPopup.Mode.KUBEJS : CompletionPopup.Mode.JSON);
  }

  /**
   * Keep the snippet wrapper matched to the document: an {@code event.json(…)}
   * snippet belongs to generateData, anything else to recipes.
   */
  private void syncSnippetHead() {
    // Leading whitespace is ignored; only a document that starts with event.json( uses the
    // generateData wrapper.
    boolean data = preview.getText().strip().startsWith("event.json(");
    preview.setSnippetHead(data
        ? "ServerEvents.generateData('after_mods', event => {"
        : "ServerEvents.recipes(event => {");
  }

  /** Pull the held stack's exact id + count + components into the form. */
  private void fromHeld() {
    Minecraft mc = Minecraft.getInstance();
    if (mc.player == null) return;
    ItemStack held = mc.player.getMainHandItem();
    if (held.isEmpty()) {
      setStatus("Hold an item first", "diff-del");
      return;
    }
    MinecraftServer srv = GameState.server();
    if (srv == null) return;
    // The stack is encoded with the server's registry context, because component data can refer to
    // registry entries.
    RegistryOps<com.google.gson.JsonElement> ops =
        srv.registryAccess().createSerializationContext(JsonOps.INSTANCE);
    com.google.gson.JsonElement enc =
        ItemStack.CODEC.encodeStart(ops, held).result().orElse(null);
    if (enc == null || !enc.isJsonObject()) {
      setStatus("Cannot read held item", "diff-del");
      return;
    }
    JsonObject o = enc.getAsJsonObject();
    result = o.has("id") ? o.get("id").getAsString() : GameState.idOf(held);
    // Count is taken only for types that have one, clamped to 1..99. The captured components
    // replace any earlier ones, and become null when the stack has none.
    if (type.hasCount()) {
      int c = o.has("count") ? o.get("count").getAsInt() : held.getCount();
      countVal = String.valueOf(Math.max(1, Math.min(99, c)));
    }
    resultData = o.has("components") ? o.get("components").toString() : null;
    if (nameVal.isBlank()) {
      nameVal = pathOf(result);
      if (nameField != null) nameField.setText(nameVal, false);
    }
    dirty = false;
    rebuildForm();
    syncPreview();
    setStatus("Captured " + result + (resultData != null ? " + components" : ""), "value-changed");
  }

  /** Give the player the configured result item to inspect it. */
  private void giveResult() {
    if (isBlank(result)) {
      setStatus("No result to give", "diff-del");
      return;
    }
    ItemStack stack = resultStack();
    if (stack.isEmpty()) {
      setStatus("Result item is invalid", "diff-del");
      return;
    }
    MinecraftServer srv = GameState.server();
    Minecraft mc = Minecraft.getInstance();
    if (srv == null || mc.player == null) return;
    ItemStack copy = stack.copy();
    UUID id = mc.player.getUUID();
    srv.execute(() -> {
      ServerPlayer sp = srv.getPlayerList().getPlayer(id);
      if (sp != null && !sp.getInventory().add(copy)) sp.drop(copy, false);
    });
    setStatus("Gave " + result, "value-changed");
  }

  /** The result as a concrete stack (base item + captured components + count). */
  private ItemStack resultStack() {
    // Types without a count always give one item.
    int count = type.hasCount() ? parseCount() : 1;
    if (isBlank(resultData)) {
      ItemStack st = stackFor(result);
      if (!st.isEmpty()) st.setCount(count);
      return st;
    }
    try {
      JsonObject o = new JsonObject();
      o.addProperty("id", result);
      o.addProperty("count", count);
      o.add("components", JsonParser.parseString(resultData));
      ItemStack st = GameState.stackFromJson(o);
      // If the components cannot build a stack, the plain item is given instead.
      return st.isEmpty() ? stackFor(result) : st;
    } catch (RuntimeException e) { return stackFor(result); }
  }

  private static ItemStack stackFor(String id) {
    // Tags and unparsable ids give an empty stack; a tag names no single item.
    if (isBlank(id) || id.startsWith("#")) return ItemStack.EMPTY;
    Identifier rl = Identifier.tryParse(id);
    return rl == null ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.getValue(rl));
  }

  // ---- Components editor (item components as JSON) ----

  private void openNbtEditor() { openData(resultData, v -> resultData = v); }

  /** Edit a component JSON blob. Saving a blank or empty buffer clears the field. */
  private void openData(String current, java.util.function.Consumer<String> store) {
    // A blank value opens as "{}". Saving blank text, or text DataIngredient counts as empty,
    // stores null.
    String seed = isBlank(current) ? "{}" : current;
    ItemDataDialog.show(root.getModularUI().ui.rootElement, seed, text -> {
      String t = text.strip();
      store.accept(t.isEmpty() || DataIngredient.isEmpty(t) ? null : t);
      formChanged();
    });
  }

  // ---- Form construction ----

  /** Anchored popup listing every recipe type (CUSTOM included); pick to switch. */
  private void openTypeMenu(float x, float y) {
    // Anchor to the content box, converting window coords via the host's own offset.
    ModularUI mui = root.getModularUI();
    if (mui == null) return;
    UIElement host = mui.ui.rootElement;
    java.util.List<FilterDropdown.Item> items = new ArrayList<>();
    // Special is never offered, CUSTOM is added later in a fixed position, and Create types appear
    // only with Create loaded.
    for (RType t : RType.values())
      if (t != RType.SPECIAL && t != RType.CUSTOM && (!t.create() || Compat.CREATE))
        items.add(new FilterDropdown.Item(t.label, () -> selectType(t)));
    // Built-in mod forms, above the generic schema scan.
    if (Compat.FARMERSDELIGHT) {
      items.add(new FilterDropdown.Item("Farmer's Delight Cooking",
          () -> selectBuiltinForm(new FarmersDelightForm(false))));
      items.add(new FilterDropdown.Item("Farmer's Delight Cutting",
          () -> selectBuiltinForm(new FarmersDelightForm(true))));
    }
    if (Compat.ARS_NOUVEAU) {
      items.add(new FilterDropdown.Item("Ars Nouveau Imbuement",
          () -> selectBuiltinForm(new ArsNouveauForm(false))));
      items.add(new FilterDropdown.Item("Ars Nouveau Enchanting Apparatus",
          () -> selectBuiltinForm(new ArsNouveauForm(true))));
    }
    if (Compat.MEKANISM) {
      for (String k : new String[] {"crushing", "enriching", "smelting", "combining"})
        items.add(new FilterDropdown.Item("Mekanism " + Character.toUpperCase(k.charAt(0))
            + k.substring(1), () -> selectBuiltinForm(new MekanismForm(k))));
    }
    // Generic schema wizards for every other registered mod recipe type, grouped by mod.
    for (String ns : KubeSchemas.namespaces()) {
      if (ns.equals("minecraft") || ns.equals("create")) continue;
      for (KubeSchemas.Schema s : KubeSchemas.inNamespace(ns)) {
        if (s.keys().isEmpty()) continue;
        items.add(new FilterDropdown.Item(ns + " / " + s.path(), () -> selectSchemaForm(s)));
      }
    }
    items.add(new FilterDropdown.Item(RType.CUSTOM.label, () -> selectType(RType.CUSTOM)));
    // Registered recipe serializers with no form, offered as raw JSON; types a
    // form already covers are left out.
    for (String id : GameState.recipeSerializerIds()) {
      if (BUILTIN_FORM_TYPE_IDS.contains(id)) continue; // a built-in form covers it
      if (matchForm(id) != null) continue;              // a mod or schema form covers it
      items.add(new FilterDropdown.Item(id, "JSON",
          "No form for this type yet, the recipe is written as raw JSON",
          () -> selectRawType(id)));
    }
    FilterDropdown.open(host, x - host.getContentX(), y - host.getContentY(), items);
  }

  /** Rebuild the form, typed slots, fields and buttons, for the active type/override/state. */
  private void rebuildForm() {
    // A snapshot of the children is iterated while each one is removed from the body.
    for (UIElement c : new ArrayList<>(formBody.getChildren())) formBody.removeChild(c);
    // References to the previous widgets are dropped; refreshDynamic null-checks giveBtn and
    // nbtBtn, which only exist when result tools are built.
    nameField = null;
    resultSlot = null;
    giveBtn = null;
    nbtBtn = null;

    String typeLabel = formActive() ? activeForm.label()
        : (customTypeId != null ? customTypeId : type.label);
    typeBtn = new Button()
        .setText("Type:  " + typeLabel + (Arrow.vector() ? "" : "  \u25be"))
        .setOnClick(e -> openTypeMenu(typeBtn.getPositionX(),
            typeBtn.getPositionY() + typeBtn.getSizeHeight()));
    if (Arrow.vector()) typeBtn.addChild(new Arrow(Arrow.Dir.DOWN));
    typeBtn.style(s -> s.tooltips(new String[] {"Choose what kind of recipe to create"}));
    typeBtn.layout(l -> l.minWidth(160).flexShrink(0));

    UIElement typeRow = new UIElement().layout(l -> {
      l.flexDirection(FlexDirection.ROW);
      l.alignItems(AlignItems.CENTER);
      l.gapAll(8);
      l.flexShrink(0);
    });
    typeRow.addChild(typeBtn);
    // Top-aligned row holding the slot area.
    UIElement band = new UIElement().layout(l -> {
      l.flexDirection(FlexDirection.ROW);
      l.alignItems(AlignItems.FLEX_START);
      l.widthPercent(100);
      l.gapAll(14);
      l.flexShrink(0);
    });
    boolean rawCustom = type.custom() && !formActive();
    if (!rawCustom) band.addChild(buildSlotArea());

    formBody.addChild(typeRow);
    UIElement head = buildHeadCol();
    // The head column can be empty, for example Special with no override, and is then left out.
    if (!head.getChildren().isEmpty()) formBody.addChild(head);
    formBody.addChild(band);
    refreshActions();
    refreshDynamic();
  }

  /** The ingredient area: slots for a vanilla-grid, smithing, or Special type. */
  private UIElement buildSlotArea() {
    if (formActive()) return buildFormArea();
    UIElement area = new UIElement().layout(l -> {
      l.flexDirection(FlexDirection.COLUMN);
      l.gapAll(6);
      l.flexShrink(0);
    });

    if (type == RType.SPECIAL) {
      RecipeDoc.Special sp = RecipeDoc.specialOf(specialType);
      TextElement name = new Label().setText(sp.label());
      name.textStyle(s -> s.adaptiveWidth(true));
      TextElement desc = new Label().setText(sp.desc());
      desc.addClass("muted");
      desc.textStyle(s -> s.adaptiveWidth(true));
      TextElement note = new Label().setText("Can only be removed");
      note.addClass("diff-del");
      note.textStyle(s -> s.adaptiveWidth(true));
      area.addChildren(name, desc, note);
      return area;
    }

    if (type.create()) return buildCreateArea();

    SlotGrid sg = new SlotGrid().showArrow(true);
    if (type.grid()) {
      // Cell i sits at column i % 3, row i / 3, so index 5 is column 2, row 1; this matches the
      // row-major grid array.
      for (int i = 0; i < 9; i++)
        wireInput(sg.addSlot(i % 3, i / 3, SlotGrid.Role.INPUT, "item", true), grid, i);
      wireResult(sg.addSlot(4, 1, SlotGrid.Role.OUTPUT, "item", false));
    } else if (type.smith()) {
      for (int i = 0; i < 3; i++)
        wireInput(sg.addSlot(i, 0, SlotGrid.Role.INPUT, "item", true).label(SMITH_LABELS[i]),
            inputs, i);
      wireResult(sg.addSlot(4, 0, SlotGrid.Role.OUTPUT, "item", false));
    } else {
      wireInput(sg.addSlot(0, 0, SlotGrid.Role.INPUT, "item", true), inputs, 0);
      wireResult(sg.addSlot(2, 0, SlotGrid.Role.OUTPUT, "item", false));
    }

    // Short labels over smithing's template, base and addition cells.
    if (type.smith()) {
      UIElement labels = new UIElement().layout(l -> {
        l.flexDirection(FlexDirection.ROW);
        l.gapAll(0);
      });
      for (String t : new String[]{"T", "B", "A"}) {
        TextElement lb = new Label().setText(t);
        lb.addClass("muted");
        lb.layout(l -> l.width(20));
        labels.addChild(lb);
      }
      area.addChild(labels);
    }

    UIElement slotRow = new UIElement().layout(l -> {
      l.flexDirection(FlexDirection.ROW);
      l.alignItems(AlignItems.FLEX_START);
      l.gapAll(10);
    });
    slotRow.addChild(sg);
    slotRow.addChild(buildResultTools());
    area.addChild(slotRow);

    if (type == RType.SHAPELESS) {
      TextElement hint = new Label().setText("order ignored");
      hint.addClass("muted");
      hint.textStyle(s -> s.adaptiveWidth(true));
      area.addChild(hint);
    }
    if (type.cook()) {
      TextField xpField = smallField(xpVal, v -> { xpVal = nz(v); formChanged(); }, 38);
      TextField timeField = smallField(timeVal, v -> { timeVal = nz(v); formChanged(); }, 42);
      UIElement row = new UIElement().layout(l -> {
        l.flexDirection(FlexDirection.ROW);
        l.alignItems(AlignItems.CENTER);
        l.gapAll(6);
      });
      row.addChildren(fieldLabel("XP"), xpField, fieldLabel("Time"), timeField);
      area.addChild(row);
    }
    return area;
  }

  /** Bind a vanilla input cell to {@code store[index]}. */
  private void wireInput(SlotGrid.Slot s, String[] store, int index) {
    s.setValue(nz(store[index]));
    // Slot values are stored as given, possibly ""; readers go through isBlank and nz.
    s.onChange(() -> { store[index] = s.getValue(); formChanged(); });
  }

  /** Wire bonus output slot {@code i}, with a Data editor for its components. Blank = unused. */
  private void wireExtra(SlotGrid.Slot s, int i) {
    s.setValue(nz(extraOut[i]));
    s.dataEditor(() -> !isBlank(extraData[i]),
        () -> openData(extraData[i], v -> extraData[i] = v));
    s.onChange(() -> {
      extraOut[i] = s.getValue();
      // Clearing the item also drops its components, so a later item does not inherit stale data.
      if (isBlank(extraOut[i])) extraData[i] = null; // clearing the slot drops its data too
      formChanged();
    });
  }

  /** Bind the result cell, with a Data editor for the result's components. */
  private void wireResult(SlotGrid.Slot s) {
    resultSlot = s;
    s.setValue(nz(result));
    s.dataEditor(() -> !isBlank(resultData), this::openNbtEditor);
    s.onChange(() -> {
      String v = s.getValue();
      // A cleared result also clears its components. A blank name takes the result's path.
      result = isBlank(v) ? null : v;
      if (result == null) resultData = null;
      else if (nameVal.isBlank()) {
        // Default the name to the result's path.
        nameVal = pathOf(result);
        if (nameField != null) nameField.setText(nameVal, false);
      }
      formChanged();
    });
  }

  /** Right of the result slot: count x, Data, Held, Give. */
  private UIElement buildResultTools() {
    UIElement col = new UIElement().layout(l -> {
      l.flexDirection(FlexDirection.COLUMN);
      l.gapAll(4);
      l.flexShrink(0);
    });
    if (type.hasCount()) {
      TextField countField = smallField(countVal, v -> { countVal = nz(v); formChanged(); }, 30);
      UIElement row = new UIElement().layout(l -> {
        l.flexDirection(FlexDirection.ROW);
        l.alignItems(AlignItems.CENTER);
        l.gapAll(4);
      });
      row.addChildren(fieldLabel("x"), countField);
      col.addChild(row);
    }
    UIElement tools = new UIElement().layout(l -> {
      l.flexDirection(FlexDirection.ROW);
      l.alignItems(AlignItems.CENTER);
      l.gapAll(4);
    });
    // Create types edit result data only through the slot's own Data editor.
    if (!type.create()) {
      nbtBtn = new Button().setText(isBlank(resultData) ? "Data" : "Data*")
          .setOnClick(e -> openNbtEditor());
      nbtBtn.style(s -> s.tooltips(new String[] {"Edit the result item's data components"}));
      tools.addChild(nbtBtn);
    }
    Button heldBtn = new Button().setText("Held").setOnClick(e -> fromHeld());
    heldBtn.style(s -> s.tooltips(new String[] {
        "Copy the item you're holding (id + components) into the result"}));
    tools.addChild(heldBtn);
    giveBtn = new Button().setText("Give").setOnClick(e -> giveResult());
    giveBtn.style(s -> s.tooltips(new String[] {"Give yourself the result item to inspect it"}));
    giveBtn.setActive(!isBlank(result));
    tools.addChild(giveBtn);
    col.addChild(tools);
    return col;
  }

  // ---- Create-style visual editor ----

  /** The per-family input/output area for a Create processing recipe. */
  private UIElement buildCreateArea() {
    UIElement area = new UIElement().layout(l -> {
      l.flexDirection(FlexDirection.COLUMN);
      l.gapAll(8);
      l.flexShrink(0);
    });

    if (type == RType.MECHANICAL_CRAFTING) {
      area.addChild(mechDimControls());
      SlotGrid sg = new SlotGrid().showArrow(true);
      for (int r = 0; r < mechH; r++)
        for (int c = 0; c < mechW; c++)
          wireMech(sg.addSlot(c, r, SlotGrid.Role.INPUT, "item", true), r * 9 + c);
      // The result sits one empty column right of the grid, on the middle row. A height of 5 gives
      // row 2, a height of 4 gives row 1.
      wireResult(sg.addSlot(mechW + 1, Math.max(0, (mechH - 1) / 2), SlotGrid.Role.OUTPUT, "item", false));
      area.addChild(slotRow(sg));
      return area;
    }

    if (type == RType.SEQUENCED_ASSEMBLY) return buildSeqArea();

    if (type.basin()) {
      SlotGrid sg = new SlotGrid().showArrow(true);
      for (int i = 0; i < 9; i++)
        wireInput(sg.addSlot(i % 3, i / 3, SlotGrid.Role.INPUT, "item", true), grid, i);
      wireResult(sg.addSlot(4, 1, SlotGrid.Role.OUTPUT, "item", false));
      area.addChild(slotRow(sg));

      UIElement fluids = new UIElement().layout(l -> {
        l.flexDirection(FlexDirection.ROW);
        l.alignItems(AlignItems.FLEX_START);
        l.gapAll(16);
      });
      fluids.addChild(fluidGroup("Fluid input", SlotGrid.Role.FLUID_IN,
          () -> fluidIn, v -> fluidIn = v, () -> fluidInAmtVal, v -> fluidInAmtVal = v));
      fluids.addChild(fluidGroup("Fluid result", SlotGrid.Role.FLUID_OUT,
          () -> fluidOut, v -> fluidOut = v, () -> fluidOutAmtVal, v -> fluidOutAmtVal = v));
      area.addChild(fluids);
      area.addChild(heatControl());
      return area;
    }

    if (type.procSingle()) {
      SlotGrid sg = new SlotGrid().showArrow(true);
      wireInput(sg.addSlot(0, 0, SlotGrid.Role.INPUT, "item", true), inputs, 0);
      wireResult(sg.addSlot(2, 0, SlotGrid.Role.OUTPUT, "item", false));
      UIElement top = slotRow(sg);
      if (type.procTime()) {
        UIElement tg = new UIElement().layout(l -> {
          l.flexDirection(FlexDirection.ROW);
          l.alignItems(AlignItems.CENTER);
          l.gapAll(4);
        });
        tg.addChildren(fieldLabel("Time"),
            smallField(timeVal, v -> { timeVal = nz(v); formChanged(); }, 46));
        top.addChild(tg);
      }
      area.addChild(top);
      // Bonus outputs for processing recipes.
      area.addChild(extraResults());
      return area;
    }

    if (type.twoInput()) {
      SlotGrid sg = new SlotGrid().showArrow(true);
      wireInput(sg.addSlot(0, 0, SlotGrid.Role.INPUT, "item", true)
          .label(type == RType.DEPLOYING ? "Target" : "Base"), inputs, 0);
      wireInput(sg.addSlot(1, 0, SlotGrid.Role.INPUT, "item", true)
          .label(type == RType.DEPLOYING ? "Held item" : "Applied item"), inputs, 1);
      wireResult(sg.addSlot(3, 0, SlotGrid.Role.OUTPUT, "item", false));
      area.addChild(slotRow(sg));
      if (type == RType.DEPLOYING) area.addChild(keepHeldControl());
      return area;
    }

    if (type == RType.FILLING) {
      SlotGrid sg = new SlotGrid().showArrow(true);
      wireInput(sg.addSlot(0, 0, SlotGrid.Role.INPUT, "item", true).label("Item"), inputs, 0);
      wireResult(sg.addSlot(2, 0, SlotGrid.Role.OUTPUT, "item", false));
      area.addChild(slotRow(sg));
      area.addChild(fluidGroup("Fluid", SlotGrid.Role.FLUID_IN,
          () -> fluidIn, v -> fluidIn = v, () -> fluidInAmtVal, v -> fluidInAmtVal = v));
      return area;
    }

    // EMPTYING: item in, item + fluid out.
    SlotGrid sg = new SlotGrid().showArrow(true);
    wireInput(sg.addSlot(0, 0, SlotGrid.Role.INPUT, "item", true), inputs, 0);
    wireResult(sg.addSlot(2, 0, SlotGrid.Role.OUTPUT, "item", false));
    area.addChild(slotRow(sg));
    area.addChild(fluidGroup("Drained fluid", SlotGrid.Role.FLUID_OUT,
        () -> fluidOut, v -> fluidOut = v, () -> fluidOutAmtVal, v -> fluidOutAmtVal = v));
    return area;
  }

  /** A processing recipe's slot row with the result tools beside it. */
  private UIElement slotRow(SlotGrid sg) {
    UIElement row = new UIElement().layout(l -> {
      l.flexDirection(FlexDirection.ROW);
      l.alignItems(AlignItems.FLEX_START);
      l.gapAll(10);
    });
    row.addChild(sg);
    row.addChild(buildResultTools());
    return row;
  }

  /** One fluid group: a fluid {@link SlotGrid} cell + a "mB" amount field. */
  private UIElement fluidGroup(String label, SlotGrid.Role role,
      java.util.function.Supplier<String> get, java.util.function.Consumer<String> set,
      java.util.function.Supplier<String> amtGet, java.util.function.Consumer<String> amtSet) {
    UIElement col = new UIElement().layout(l -> {
      l.flexDirection(FlexDirection.COLUMN);
      l.gapAll(3);
      l.flexShrink(0);
    });
    TextElement head = new Label().setText(label);
    head.addClass("muted");
    head.textStyle(s -> s.adaptiveWidth(true));
    SlotGrid sg = new SlotGrid();
    wireVar(sg.addSlot(0, 0, role, "fluid", true).label(label), get, set);
    UIElement row = new UIElement().layout(l -> {
      l.flexDirection(FlexDirection.ROW);
      l.alignItems(AlignItems.CENTER);
      l.gapAll(4);
    });
    row.addChildren(sg,
        smallField(amtGet.get(), v -> { amtSet.accept(nz(v)); formChanged(); }, 52),
        fieldLabel("mB"));
    col.addChildren(head, row);
    return col;
  }

  /** Bind a single cell to a var, dropping blanks to null. */
  private void wireVar(SlotGrid.Slot s, java.util.function.Supplier<String> get,
      java.util.function.Consumer<String> set) {
    s.setValue(nz(get.get()));
    s.onChange(() -> { String v = s.getValue(); set.accept(isBlank(v) ? null : v); formChanged(); });
  }

  /** Blaze heat requirement for a basin recipe: none / heated / superheated. */
  private UIElement heatControl() {
    Selector<String> sel = new Selector<>();
    java.util.List<String> opts = new ArrayList<>();
    opts.add("");
    opts.add("heated");
    opts.add("superheated");
    sel.setCandidateUIProvider(UIElementProvider.text(
        (String v) -> Component.literal(v == null || v.isEmpty() ? "none" : v)));
    // A loaded value outside the list is added as an extra option, so it stays selectable and is
    // written back unchanged.
    if (!categoryValue.isEmpty() && !opts.contains(categoryValue)) opts.add(categoryValue);
    sel.setCandidates(opts);
    sel.setValue(categoryValue, false);
    sel.setOnValueChanged(v -> { categoryValue = nz(v); formChanged(); });
    sel.style(s -> s.tooltips(new String[] {"Blaze burner heat required under the basin"}));
    sel.layout(l -> l.width(120).flexShrink(0));
    UIElement row = new UIElement().layout(l -> {
      l.flexDirection(FlexDirection.ROW);
      l.alignItems(AlignItems.CENTER);
      l.gapAll(6);
    });
    row.addChildren(fieldLabel("Heat"), sel);
    return row;
  }

  /**
   * Bonus output editor: up to {@code MAX_EXTRA} item slots, each with its own
   * count, chance and Data editor. Three show at first; "+" adds more.
   */
  private UIElement extraResults() {
    UIElement col = new UIElement().layout(l -> {
      l.flexDirection(FlexDirection.COLUMN);
      l.gapAll(3);
      l.flexShrink(0);
    });
    TextElement head = new Label().setText("Bonus outputs");
    head.addClass("muted");
    head.textStyle(s -> s.adaptiveWidth(true));
    UIElement row = new UIElement().layout(l -> {
      l.flexDirection(FlexDirection.ROW);
      // Wrap so the slots respect the panel width on narrow GUIs.
      l.flexWrap(dev.vfyjxf.taffy.style.FlexWrap.WRAP);
      l.alignItems(AlignItems.FLEX_START);
      l.gapAll(10);
    });
    // Between 3 and MAX_EXTRA slots are shown, whatever extraShown holds.
    int shown = Math.max(3, Math.min(MAX_EXTRA, extraShown));
    for (int i = 0; i < shown; i++) {
      final int idx = i;
      // Each bonus output is a small stacked cell: item slot, count, chance.
      UIElement cell = new UIElement().layout(l -> {
        l.flexDirection(FlexDirection.COLUMN);
        l.alignItems(AlignItems.CENTER);
        l.gapAll(3);
        l.flexShrink(0);
      });
      SlotGrid sg = new SlotGrid();
      wireExtra(sg.addSlot(0, 0, SlotGrid.Role.OUTPUT, "item", false).label("Bonus output"), i);
      UIElement countRow = new UIElement().layout(l -> {
        l.flexDirection(FlexDirection.ROW);
        l.alignItems(AlignItems.CENTER);
        l.gapAll(3);
      });
      countRow.addChildren(fieldLabel("x"),
          smallField(extraCountVal[i], v -> { extraCountVal[idx] = nz(v); formChanged(); }, 28));
      UIElement chanceRow = new UIElement().layout(l -> {
        l.flexDirection(FlexDirection.ROW);
        l.alignItems(AlignItems.CENTER);
        l.gapAll(3);
      });
      TextField chanceField = smallField(extraChanceVal[i],
          v -> { extraChanceVal[idx] = nz(v); formChanged(); }, 38);
      chanceField.style(s -> s.tooltips(new String[] {"Drop chance 0-1 (blank or 1 = always)"}));
      chanceRow.addChildren(fieldLabel("p"), chanceField);
      cell.addChildren(sg, countRow, chanceRow);
      row.addChild(cell);
    }
    if (shown < MAX_EXTRA) {
      Button add = new Button().setText("+").setOnClick(e -> { extraShown = Math.min(MAX_EXTRA, extraShown + 1); restructure(); });
      add.style(s -> s.tooltips(new String[] {"Add another bonus output slot"}));
      add.layout(l -> l.width(22).flexShrink(0));
      row.addChild(add);
    }
    col.addChildren(head, row);
    return col;
  }

  private void restructure() { rebuildForm(); syncPreview(); }

  // ---- Mechanical crafting grid (w x h pattern editor) ----

  /** Bind a mech grid cell (row-major over the 9x9 store) so a slot edit marks the form changed. */
  private void wireMech(SlotGrid.Slot s, int index) {
    s.setValue(nz(mechGrid[index]));
    s.onChange(() -> { mechGrid[index] = s.getValue(); formChanged(); });
  }

  /** Width/Height steppers for the Mechanical Crafting grid. */
  private UIElement mechDimControls() {
    UIElement row = new UIElement().layout(l -> {
      l.flexDirection(FlexDirection.ROW);
      l.alignItems(AlignItems.CENTER);
      l.gapAll(6);
    });
    row.addChild(fieldLabel("Width"));
    row.addChild(stepper(mechW, v -> { mechW = v; restructure(); }));
    row.addChild(fieldLabel("Height"));
    row.addChild(stepper(mechH, v -> { mechH = v; restructure(); }));
    return row;
  }

  /** A "[-] n [+]" control for an int in 1..9; callers react via restructure. */
  private UIElement stepper(int value, java.util.function.IntConsumer set) {
    UIElement row = new UIElement().layout(l -> {
      l.flexDirection(FlexDirection.ROW);
      l.alignItems(AlignItems.CENTER);
      l.gapAll(2);
    });
    // value is captured when the row is built. Each click restructures the form, which builds a
    // new stepper with the updated value, and keeps the range at 1..9.
    Button minus = new Button().setText("-").setOnClick(e -> { if (value > 1) set.accept(value - 1); });
    minus.layout(l -> l.width(20).flexShrink(0));
    TextElement num = new Label().setText(String.valueOf(value));
    num.layout(l -> l.width(16).flexShrink(0));
    num.textStyle(s -> s.adaptiveWidth(true));
    Button plus = new Button().setText("+").setOnClick(e -> { if (value < 9) set.accept(value + 1); });
    plus.layout(l -> l.width(20).flexShrink(0));
    row.addChildren(minus, num, plus);
    return row;
  }

  /** keepHeldItem dropdown for Deploying. */
  private UIElement keepHeldControl() {
    Selector<String> sel = new Selector<>();
    sel.setCandidateUIProvider(UIElementProvider.text(
        (String v) -> Component.literal("no".equals(v) ? "no" : "yes")));
    sel.setCandidates(java.util.List.of("no", "yes"));
    sel.setValue(keepHeld ? "yes" : "no", false);
    sel.setOnValueChanged(v -> { keepHeld = "yes".equals(v); formChanged(); });
    sel.style(s -> s.tooltips(new String[] {"Keep the held item in the deployer instead of consuming it"}));
    sel.layout(l -> l.width(70).flexShrink(0));
    UIElement row = new UIElement().layout(l -> {
      l.flexDirection(FlexDirection.ROW);
      l.alignItems(AlignItems.CENTER);
      l.gapAll(6);
    });
    row.addChildren(fieldLabel("Keep held item"), sel);
    return row;
  }

  // ---- Sequenced assembly (input -> weighted results, with an ordered step chain) ----

  private UIElement buildSeqArea() {
    UIElement area = new UIElement().layout(l -> {
      l.flexDirection(FlexDirection.COLUMN);
      l.gapAll(8);
      l.flexShrink(0);
    });
    SlotGrid io = new SlotGrid().showArrow(true);
    wireVar(io.addSlot(0, 0, SlotGrid.Role.INPUT, "item", true).label("Input"),
        () -> seqIngredient, v -> seqIngredient = v);
    wireVar(io.addSlot(2, 0, SlotGrid.Role.OUTPUT, "item", false).label("Transitional item"),
        () -> seqTransitional, v -> seqTransitional = v);
    UIElement ioRow = new UIElement().layout(l -> {
      l.flexDirection(FlexDirection.ROW);
      l.alignItems(AlignItems.CENTER);
      l.gapAll(10);
    });
    ioRow.addChildren(io, fieldLabel("Loops"),
        smallField(seqLoopsVal, v -> { seqLoopsVal = nz(v); formChanged(); }, 34));
    area.addChild(ioRow);
    area.addChild(seqResultList());
    area.addChild(seqStepList());
    return area;
  }

  /** The weighted result list; each row is an item and its weight. */
  private UIElement seqResultList() {
    UIElement col = new UIElement().layout(l -> {
      l.flexDirection(FlexDirection.COLUMN);
      l.gapAll(4);
      l.flexShrink(0);
    });
    TextElement head = new Label().setText("Results (weighted)");
    head.addClass("muted");
    head.textStyle(s -> s.adaptiveWidth(true));
    col.addChild(head);
    for (int i = 0; i < seqResIds.size(); i++) {
      final int idx = i;
      UIElement row = new UIElement().layout(l -> {
        l.flexDirection(FlexDirection.ROW);
        l.alignItems(AlignItems.CENTER);
        l.gapAll(6);
      });
      SlotGrid sg = new SlotGrid();
      wireVar(sg.addSlot(0, 0, SlotGrid.Role.OUTPUT, "item", false).label("Result"),
          () -> seqResIds.get(idx), v -> seqResIds.set(idx, nz(v)));
      TextField weight = smallField(idx < seqResChances.size() ? seqResChances.get(idx) : "",
          v -> {
            while (seqResChances.size() <= idx) seqResChances.add("");
            seqResChances.set(idx, nz(v));
            formChanged();
          }, 44);
      weight.style(s -> s.tooltips(new String[] {"Relative weight (blank = 1)"}));
      row.addChildren(sg, fieldLabel("weight"), weight,
          removeCross(() -> {
            // The id and its weight are removed together to keep the pair aligned; the rebuild
            // then rebinds every row to its new index.
            seqResIds.remove(idx);
            if (idx < seqResChances.size()) seqResChances.remove(idx);
            restructure();
          }));
      col.addChild(row);
    }
    Button add = new Button().setText("Add result").setOnClick(e -> {
      seqResIds.add(""); seqResChances.add(""); restructure();
    });
    add.layout(l -> l.flexShrink(0));
    col.addChild(add);
    return col;
  }

  /** The ordered sequence steps, each with an inline-editable kind + its per-step fields. */
  private UIElement seqStepList() {
    UIElement col = new UIElement().layout(l -> {
      l.flexDirection(FlexDirection.COLUMN);
      l.gapAll(4);
      l.flexShrink(0);
    });
    TextElement head = new Label().setText("Sequence steps");
    head.addClass("muted");
    head.textStyle(s -> s.adaptiveWidth(true));
    col.addChild(head);
    for (int i = 0; i < seqSteps.size(); i++) col.addChild(seqStepRow(i));
    Button add = new Button().setText("Add step").setOnClick(e -> {
      // A new step starts as pressing with no held item or fluid.
      seqSteps.add(new RecipeDoc.SeqStep(RType.PRESSING, null, false, null, null));
      restructure();
    });
    add.layout(l -> l.flexShrink(0));
    col.addChild(add);
    return col;
  }

  private static final RType[] SEQ_KINDS = {
      RType.PRESSING, RType.DEPLOYING, RType.FILLING, RType.CUTTING};

  private UIElement seqStepRow(int i) {
    RecipeDoc.SeqStep step = seqSteps.get(i);
    UIElement row = new UIElement().layout(l -> {
      l.flexDirection(FlexDirection.ROW);
      l.alignItems(AlignItems.CENTER);
      l.gapAll(6);
    });
    Selector<RType> kindSel = new Selector<>();
    kindSel.setCandidateUIProvider(UIElementProvider.text(
        (RType k) -> Component.literal(k == null ? "" : k.name().toLowerCase(Locale.ROOT).replace("_", " "))));
    kindSel.setCandidates(java.util.List.of(SEQ_KINDS));
    kindSel.setValue(step.kind(), false);
    kindSel.setOnValueChanged(k -> {
      RecipeDoc.SeqStep c = seqSteps.get(i);
      // Changing the kind keeps the held item, keep flag, fluid and amount, so switching back
      // restores them.
      seqSteps.set(i, new RecipeDoc.SeqStep(k, c.held(), c.keepHeld(), c.fluid(), c.fluidAmt()));
      restructure();
    });
    kindSel.layout(l -> l.width(96).flexShrink(0));
    row.addChild(kindSel);

    if (step.kind() == RType.DEPLOYING) {
      SlotGrid sg = new SlotGrid();
      wireVar(sg.addSlot(0, 0, SlotGrid.Role.INPUT, "item", true).label("Held item"),
          () -> seqSteps.get(i).held(),
          v -> { RecipeDoc.SeqStep c = seqSteps.get(i); seqSteps.set(i,
              new RecipeDoc.SeqStep(c.kind(), v, c.keepHeld(), c.fluid(), c.fluidAmt())); });
      row.addChild(sg);
      Selector<String> keep = new Selector<>();
      keep.setCandidateUIProvider(UIElementProvider.text(
          (String v) -> Component.literal("yes".equals(v) ? "keep" : "consume")));
      keep.setCandidates(java.util.List.of("no", "yes"));
      keep.setValue(step.keepHeld() ? "yes" : "no", false);
      keep.setOnValueChanged(v -> {
        RecipeDoc.SeqStep c = seqSteps.get(i);
        seqSteps.set(i, new RecipeDoc.SeqStep(c.kind(), c.held(), "yes".equals(v), c.fluid(), c.fluidAmt()));
        formChanged();
      });
      keep.layout(l -> l.width(84).flexShrink(0));
      row.addChild(keep);
    } else if (step.kind() == RType.FILLING) {
      SlotGrid sg = new SlotGrid();
      wireVar(sg.addSlot(0, 0, SlotGrid.Role.FLUID_IN, "fluid", true).label("Fluid"),
          () -> seqSteps.get(i).fluid(),
          v -> { RecipeDoc.SeqStep c = seqSteps.get(i); seqSteps.set(i,
              new RecipeDoc.SeqStep(c.kind(), c.held(), c.keepHeld(), v, c.fluidAmt())); });
      row.addChild(sg);
      TextField amt = smallField(step.fluidAmt() == null ? "1000" : step.fluidAmt(),
          v -> { RecipeDoc.SeqStep c = seqSteps.get(i); seqSteps.set(i,
              new RecipeDoc.SeqStep(c.kind(), c.held(), c.keepHeld(), c.fluid(), nz(v))); formChanged(); }, 52);
      row.addChildren(amt, fieldLabel("mB"));
    }

    // Removing by index shifts later steps, so the list is rebuilt to rebind their rows.
    row.addChild(removeCross(() -> { seqSteps.remove(i); restructure(); }));
    return row;
  }

  /** A small "x" that removes the row on left click. */
  private UIElement removeCross(Runnable onRemove) {
    TextElement cross = new Label().setText("x");
    cross.addClass("member-x");
    cross.textStyle(s -> s.adaptiveWidth(true));
    cross.layout(l -> l.width(14).flexShrink(0));
    // Only a left click removes the row.
    cross.addEventListener("mouseDown", ev -> { if (ev.button == 0) onRemove.run(); });
    return cross;
  }

  /** The typed-form input area: the form's slot grid, plus any scalar fields below. */
  private UIElement buildFormArea() {
    UIElement area = new UIElement().layout(l -> {
      l.flexDirection(FlexDirection.COLUMN);
      l.gapAll(8);
      l.flexGrow(1);
      l.flexShrink(1);
      l.minWidth(0);
    });
    java.util.List<RecipeForm.Slot> defs = activeForm.slots();
    while (genericSlots.size() < defs.size()) genericSlots.add("");

    SlotGrid sg = new SlotGrid().showArrow(true);
    for (int i = 0; i < defs.size(); i++) {
      RecipeForm.Slot d = defs.get(i);
      boolean fluid = d.role() == RecipeForm.Role.FLUID_IN
          || d.role() == RecipeForm.Role.FLUID_OUT;
      SlotGrid.Role role = switch (d.role()) {
        case OUTPUT -> SlotGrid.Role.OUTPUT;
        case FLUID_IN -> SlotGrid.Role.FLUID_IN;
        case FLUID_OUT -> SlotGrid.Role.FLUID_OUT;
        default -> SlotGrid.Role.INPUT;
      };
      wireGeneric(sg.addSlot(d.col(), d.row(), role, fluid ? "fluid" : "item", true).label(d.label()), i);
    }
    area.addChild(sg);

    java.util.List<RecipeForm.Field> fs = activeForm.fields();
    if (!fs.isEmpty()) area.addChild(buildFormFields(fs));

    return area;
  }

  /** Bind a typed-form ingredient slot to the value at {@code index}. */
  private void wireGeneric(SlotGrid.Slot s, int index) {
    s.setValue(nz(genericSlots.get(index)));
    s.onChange(() -> { genericSlots.set(index, s.getValue()); formChanged(); });
  }

  /** Scalar fields for the open form, laid out in a wrapping row. */
  private UIElement buildFormFields(java.util.List<RecipeForm.Field> fs) {
    UIElement row = new UIElement().layout(l -> {
      l.flexDirection(FlexDirection.ROW);
      l.flexWrap(FlexWrap.WRAP);
      l.alignItems(AlignItems.CENTER);
      l.gapAll(8);
      l.widthPercent(100);
    });
    for (RecipeForm.Field f : fs) row.addChild(formField(f));
    return row;
  }

  /** One inline form field: a label + a small text box or boolean picker. */
  private UIElement formField(RecipeForm.Field f) {
    UIElement group = new UIElement().layout(l -> {
      l.flexDirection(FlexDirection.ROW);
      l.alignItems(AlignItems.CENTER);
      l.gapAll(4);
      l.flexShrink(0);
    });
    group.addChild(fieldLabel(f.label()));
    String cur = genericFieldVals.getOrDefault(f.key(), "");
    if (f.kind() == RecipeForm.Field.Kind.BOOL) {
      Selector<String> sel = new Selector<>();
      sel.setCandidateUIProvider(UIElementProvider.text(
          (String v) -> Component.literal(v == null || v.isEmpty() ? "unset" : v)));
      // "" means unset, so the field is omitted rather than forced to true or false.
      sel.setCandidates(java.util.List.of("", "true", "false"));
      sel.setValue(cur, false);
      sel.setOnValueChanged(v -> { genericFieldVals.put(f.key(), nz(v)); formChanged(); });
      sel.layout(l -> l.width(74).flexShrink(0));
      group.addChild(sel);
    } else {
      int w = f.kind() == RecipeForm.Field.Kind.TEXT ? 90 : 44;
      group.addChild(smallField(cur, v -> { genericFieldVals.put(f.key(), nz(v)); formChanged(); }, w));
    }
    return group;
  }

  // ---- Shared controls ----

  /**
   * The fields above the slot area: the override target, or the Name field for
   * a new recipe, then Group and Category where the type uses them.
   */
  private UIElement buildHeadCol() {
    UIElement col = new UIElement().layout(l -> {
      l.flexDirection(FlexDirection.COLUMN);
      l.gapAll(4);
      l.widthPercent(100);
      l.flexShrink(0);
    });

    if (overrideTarget != null) {
      // A removal-only override has no JSON: say it is disabled.
      boolean removed = overrideJson == null;
      TextElement over = new Label().setText(
          (removed ? "Disabled " : "Overriding ") + overrideTarget);
      over.addClass(removed ? "diff-del" : "accent");
      over.textStyle(s -> s.textWrap(TextWrap.HIDE));
      over.layout(l -> l.widthPercent(100));
      col.addChild(over);
    } else if (type != RType.SPECIAL) {
      nameField = new TextField();
      nameField.setAnyString();
      nameField.setText(nameVal, false);
      nameField.textFieldStyle(s -> s.placeholder(Component.literal("my_recipe_name")));
      nameField.setTextResponder(v -> { nameVal = nz(v); formChanged(); });
      nameField.layout(l -> l.flexGrow(1));
      col.addChild(headRow("Name", nameField));
    }

    // Fields the chosen type doesn't use are hidden, so only what's relevant shows.
    boolean rawCustom = type.custom() && !formActive();
    // Group is shown only for vanilla grid, cooking and stonecutting types.
    if (!rawCustom && !formActive() && !type.smith() && type != RType.SPECIAL && !type.create()) {
      TextField group = new TextField();
      group.setAnyString();
      group.setText(groupField, false);
      group.textFieldStyle(s -> s.placeholder(Component.literal("(none)")));
      group.setTextResponder(v -> { groupField = nz(v); formChanged(); });
      group.layout(l -> l.flexGrow(1));
      col.addChild(headRow("Group", group, GROUP_TIP));
    }

    // Category dropdown for crafting grids and cooking.
    if (type.grid() || type.cook()) {
      Selector<String> catSel = new Selector<>();
      java.util.List<String> opts = new ArrayList<>();
      opts.add("");
      opts.addAll(Arrays.asList(type.cook() ? COOK_CATS : CRAFT_CATS));
      catSel.setCandidateUIProvider(UIElementProvider.text(
          (String v) -> Component.literal(v == null || v.isEmpty() ? "(default)" : v)));
      // A category outside the list, from a loaded recipe, is added as an option so it survives
      // the round trip.
      if (!categoryValue.isEmpty() && !opts.contains(categoryValue)) opts.add(categoryValue);
      catSel.setCandidates(opts);
      catSel.setValue(categoryValue, false);
      catSel.setOnValueChanged(v -> { categoryValue = nz(v); formChanged(); });
      catSel.layout(l -> l.flexGrow(1));
      col.addChild(headRow("Cat", catSel, CAT_TIP));
    }

    return col;
  }

  /** The button row: New / Duplicate (left), Disable / Reset / Queue (right). */
  private UIElement buildActions() {
    Button newBtn = new Button().setText("New").setOnClick(e -> resetEditor());
    newBtn.style(s -> s.tooltips(new String[] {"Start a new, blank recipe"}));
    duplicateBtn = new Button().setText("Duplicate").setOnClick(e -> duplicate());
    duplicateBtn.style(s -> s.tooltips(new String[] {"Load these contents as a brand-new recipe you can edit"}));
    disableBtn = new Button().setText("Disable").setOnClick(e -> queueRemove());
    disableBtn.style(s -> s.tooltips(new String[] {"Queue disabling this recipe (it won't craft)"}));
    resetBtn = new Button().setText("Reset").setOnClick(e -> queueReset());
    resetBtn.style(s -> s.tooltips(new String[] {"Queue restoring the original (removes KubeJS Studio's override)"}));
    queueBtn = new Button().setText("Queue").setOnClick(e -> queue());
    queueBtn.addClass("primary-button");
    queueBtn.style(s -> s.tooltips(new String[] {"Add this recipe to the pending changes list below" + Hotkeys.hint("screen.queue")}));

    UIElement actionSpacer = new UIElement().layout(l -> l.flexGrow(1));
    UIElement actions = new UIElement().layout(l -> {
      l.flexDirection(FlexDirection.ROW);
      l.alignItems(AlignItems.CENTER);
      l.gapAll(6);
      l.paddingBottom(4);
      l.flexShrink(0);
    });
    actions.addChildren(newBtn, duplicateBtn, actionSpacer, disableBtn, resetBtn, queueBtn);
    return actions;
  }

  /** Enable Disable/Reset/Duplicate only while an override is active, and Reset only while a recipe is managed. */
  private void refreshActions() {
    // Called during setup before buildActions has created the buttons.
    if (queueBtn == null) return; // not yet built
    boolean overriding = overrideTarget != null;
    boolean removed = overriding && overrideJson == null;
    // Queue is off for Special and for a disabled recipe. Reset needs a managed recipe; Disable
    // and Duplicate need live JSON.
    queueBtn.setActive(type != RType.SPECIAL && !removed);
    disableBtn.setActive(overriding && !removed);
    resetBtn.setActive(overriding && overrideManaged);
    duplicateBtn.setActive(overriding && !removed && type != RType.SPECIAL);
  }

  /** Refresh the preview label, its visibility and the buttons that depend on state. */
  private void refreshDynamic() {
    boolean rawCustom = type.custom() && !formActive();
    String edLabel = backend == Backend.KUBEJS ? "KubeJS" : "JSON";
    if (dirty && !rawCustom) edLabel += "  (edited)";
    previewLabel.setText(edLabel);
    editCustomBtn.setActive(!rawCustom);
    // The preview shows whenever there is text, and always for raw custom editing.
    boolean blank = preview.getText().isBlank();
    // Raw custom always shows the editor, even when empty, so there is somewhere to type.
    preview.setDisplay(!blank || rawCustom);
    previewEmpty.setDisplay(blank && !rawCustom);
    formatBtn.setActive(!blank);
    if (giveBtn != null) giveBtn.setActive(!isBlank(result));
    if (nbtBtn != null) nbtBtn.setText(isBlank(resultData) ? "Data" : "Data*");
  }

  /** A "Label: <field>" header row; optional tooltip lines add a "?" marker. */
  private UIElement headRow(String label, UIElement field, String... tip) {
    UIElement row = new UIElement().layout(l -> {
      l.flexDirection(FlexDirection.ROW);
      l.alignItems(AlignItems.CENTER);
      l.widthPercent(100);
      // Cap the row's width so Name / Group / Category stay compact and aligned.
      l.maxWidth(280);
      l.gapAll(6);
    });
    TextElement lb = new Label().setText(label);
    lb.addClass("muted");
    lb.textStyle(s -> s.textWrap(TextWrap.HIDE));
    lb.layout(l -> l.width(40).flexShrink(0)); // fixed width so the fields line up
    row.addChildren(lb, field);
    if (tip.length > 0) {
      // Tooltip on the label itself, plus a "?" marker.
      lb.style(s -> s.tooltips(tip));
      TextElement q = new Label().setText("?");
      q.addClass("muted");
      q.textStyle(s -> s.adaptiveWidth(true));
      q.layout(l -> l.flexShrink(0));
      q.style(s -> s.tooltips(tip));
      row.addChild(q);
    }
    return row;
  }

  private UIElement fieldLabel(String text) {
    TextElement lb = new Label().setText(text);
    lb.addClass("muted");
    lb.textStyle(s -> s.adaptiveWidth(true));
    return lb;
  }

  private TextField smallField(String value, java.util.function.Consumer<String> responder, int width) {
    TextField f = new TextField();
    f.setAnyString();
    f.setText(value, false);
    f.setTextResponder(responder);
    f.layout(l -> l.width(width).flexShrink(0));
    return f;
  }

  private void setStatus(String s, String clazz) {
    // Every status class is removed first, so exactly one style applies.
    statusLabel.removeClasses("muted", "accent", "diff-del", "value-changed");
    statusLabel.addClass(clazz);
    statusLabel.setText(s, false);
  }

  private static UIElement divider() {
    return new UIElement().layout(l -> l.widthPercent(100).height(1)).addClass("divider");
  }

  private static boolean isBlank(String s) { return s == null || s.isBlank(); }

  private static String nz(String s) { return s == null ? "" : s; }

  /**
   * id must be non-null. "minecraft:stone" gives "stone", and an id without a colon is returned
   * whole.
   */
  private static String pathOf(String id) {
    int i = id.indexOf(':');
    return i < 0 ? id : id.substring(i + 1);
  }
}
