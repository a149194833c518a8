// Stand-in for the game's start: loads the mods, opens a singleplayer flat world, then plays input lines as a player acts.
package net.minecraft.client.main;

import com.lowdragmc.lowdraglib2.uitest.UIScenario;
import com.lowdragmc.lowdraglib2.uitest.UITestRunner;
import com.lowdragmc.lowdraglib2.uitest.UITests;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Input lines: {@code /command} (client commands, then server commands), {@code key [shift+][ctrl+][alt+]KEY},
 * {@code click <id or text>} ({@code rclick} for the right button, {@code dclick <id or text> [<x> <y>]} for a double
 * click, at a point), {@code drag <id or text> <dx> <dy>}, {@code hover <id or text>}, {@code type <text>},
 * {@code tick [n]}, {@code screen}, {@code hud}, {@code gametest}, {@code uitest <name>}, {@code use} (the held item
 * in the air), {@code use <x> <y> <z>} (on a block), {@code use <entity type>} (on the nearest entity of that type).
 * Every line but {@code tick} is followed by one client tick, so work deferred to the next tick happens. After each
 * tick the open screen renders a frame.
 */
public final class Main {

    private static final Map<String, Integer> KEY_NAMES = Map.ofEntries(
            Map.entry("escape", GLFW.GLFW_KEY_ESCAPE), Map.entry("esc", GLFW.GLFW_KEY_ESCAPE),
            Map.entry("enter", GLFW.GLFW_KEY_ENTER), Map.entry("return", GLFW.GLFW_KEY_ENTER),
            Map.entry("tab", GLFW.GLFW_KEY_TAB), Map.entry("space", GLFW.GLFW_KEY_SPACE),
            Map.entry("backspace", GLFW.GLFW_KEY_BACKSPACE), Map.entry("delete", GLFW.GLFW_KEY_DELETE),
            Map.entry("insert", GLFW.GLFW_KEY_INSERT), Map.entry("home", GLFW.GLFW_KEY_HOME),
            Map.entry("end", GLFW.GLFW_KEY_END), Map.entry("pageup", GLFW.GLFW_KEY_PAGE_UP),
            Map.entry("pagedown", GLFW.GLFW_KEY_PAGE_DOWN), Map.entry("up", GLFW.GLFW_KEY_UP),
            Map.entry("down", GLFW.GLFW_KEY_DOWN), Map.entry("left", GLFW.GLFW_KEY_LEFT),
            Map.entry("right", GLFW.GLFW_KEY_RIGHT), Map.entry(",", GLFW.GLFW_KEY_COMMA),
            Map.entry(".", GLFW.GLFW_KEY_PERIOD), Map.entry("/", GLFW.GLFW_KEY_SLASH),
            Map.entry("-", GLFW.GLFW_KEY_MINUS), Map.entry("=", GLFW.GLFW_KEY_EQUAL),
            Map.entry(";", GLFW.GLFW_KEY_SEMICOLON), Map.entry("'", GLFW.GLFW_KEY_APOSTROPHE),
            Map.entry("[", GLFW.GLFW_KEY_LEFT_BRACKET), Map.entry("]", GLFW.GLFW_KEY_RIGHT_BRACKET),
            Map.entry("\\", GLFW.GLFW_KEY_BACKSLASH), Map.entry("`", GLFW.GLFW_KEY_GRAVE_ACCENT));

    private static boolean booted;

    private final Minecraft minecraft;
    private final IntegratedServer server;
    private final ServerPlayer serverPlayer;
    private final List<KeyMapping> keyMappings;
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    private final ScreenDriver screens;
    private final Recorder recorder;
    /** The game tests the mods registered, run by the {@code gametest} line. */
    private Map<Identifier, GameTestInstance> gameTests = Map.of();

    private Main(Minecraft minecraft, IntegratedServer server, ServerPlayer serverPlayer, List<KeyMapping> keyMappings,
            Recorder recorder) {
        this.minecraft = minecraft;
        this.server = server;
        this.serverPlayer = serverPlayer;
        this.keyMappings = keyMappings;
        this.screens = new ScreenDriver(minecraft);
        this.recorder = recorder;
    }

    /** Starts the game in {@code gameDir}: {@code --mods a,b,c} adds those mod ids to the mod list. Once per JVM. */
    public static synchronized Main boot(Path gameDir, String... args) {
        if (booted) {
            throw new IllegalStateException("The game has already started in this JVM");
        }
        booted = true;
        List<String> extraMods = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--mods")) {
                Arrays.stream(args[i + 1].split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(extraMods::add);
            }
        }
        Recorder recorder = Recorder.install();
        try {
            Files.createDirectories(gameDir);
            FMLPaths.loadAbsolutePaths(gameDir);
            initGlfw();
            Bootstrap.bootStrap();
            Minecraft minecraft = new Minecraft(gameDir.toAbsolutePath().toFile());

            ModLoader loader = new ModLoader(Main.class.getClassLoader());
            List<String> modIds = loader.load(extraMods);
            List<Registry<?>> registries = new ArrayList<>();
            BuiltInRegistries.REGISTRY.forEach(registries::add);
            registries.forEach(registry -> loader.postModBus(new RegisterEvent(registry)));
            loader.postModBus(new RegisterPayloadHandlersEvent());
            Map<Identifier, GameTestInstance> gameTests = loader.postModBus(new RegisterGameTestsEvent()).getTests();
            List<KeyMapping> keyMappings = loader.postModBus(new RegisterKeyMappingsEvent()).getMappings();
            bindKeys(gameDir.resolve("options.txt"), keyMappings);
            minecraft.gui.addLayers(loader.postModBus(new RegisterGuiLayersEvent()).getLayers());
            loader.postModBus(new AddClientReloadListenersEvent()).getListeners().forEach(minecraft::registerReloadListener);
            minecraft.reloadResourcePacks();

            IntegratedServer server = new IntegratedServer(gameDir.toAbsolutePath());
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
            NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
            ServerPlayer serverPlayer = server.addPlayer(UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "Player");
            // The world is a creative one: its player starts in creative mode.
            serverPlayer.gameMode.changeGameModeForPlayer(GameType.CREATIVE);
            ClientLevel level = new ClientLevel(server.registryAccess());
            minecraft.joinWorld(server, new ClientPacketListener(server.registryAccess()), level, new LocalPlayer(level, serverPlayer));

            Main main = new Main(minecraft, server, serverPlayer, keyMappings, recorder);
            main.gameTests = gameTests;
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(serverPlayer));
            NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(main.clientCommands));
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
            server.sendDataToClient();
            // With the server's tags in hand the client builds its creative tabs' contents.
            loader.postModBus(new BuildCreativeModeTabContentsEvent(CreativeModeTabs.TOOLS_AND_UTILITIES));
            main.tick();
            System.out.println("ready: mods " + modIds);
            return main;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Brings GLFW up, as the game does before its window opens: on GLFW's null platform, which needs no display and
     * still names keys ({@code glfwGetKeyName}) and makes windows and cursors.
     */
    private static void initGlfw() {
        GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not be initialised on its null platform");
        }
    }

    /**
     * Binds the key mappings as the player set them in {@code options.txt}: a line {@code key_<mapping>:<key>}, such
     * as {@code key_key.embersquesting.debug:key.keyboard.f8}, binds that mapping.
     */
    private static void bindKeys(Path options, List<KeyMapping> mappings) throws IOException {
        if (!Files.exists(options)) {
            return;
        }
        for (String line : Files.readAllLines(options, StandardCharsets.UTF_8)) {
            int colon = line.indexOf(':');
            if (!line.startsWith("key_") || colon < 0) {
                continue;
            }
            String name = line.substring("key_".length(), colon);
            mappings.stream().filter(m -> m.getName().equals(name))
                    .forEach(m -> m.setKey(InputConstants.getKey(line.substring(colon + 1).strip())));
        }
    }

    /** Runs one input line and returns what the game printed for it (it is printed as well). */
    public String input(String line) {
        recorder.start();
        try {
            run(line.strip());
        } catch (RuntimeException | LinkageError e) {
            System.out.println("error: " + e);
            e.printStackTrace();
        }
        return recorder.stop();
    }

    private void run(String line) {
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        String[] parts = line.split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        if (line.startsWith("/")) {
            command(line.substring(1));
        } else if (parts[0].equals("tick")) {
            int n = arg.isEmpty() ? 1 : Integer.parseInt(arg);
            for (int i = 0; i < n; i++) {
                tick();
            }
            return;
        } else if (parts[0].equals("key")) {
            key(arg);
            return;
        } else if (parts[0].equals("click")) {
            screens.click(arg);
        } else if (parts[0].equals("rclick")) {
            screens.click(arg, 1);
        } else if (parts[0].equals("hover")) {
            screens.hover(arg);
        } else if (parts[0].equals("type")) {
            screens.type(arg);
        } else if (parts[0].equals("dclick")) {
            // An element name may end in two numbers: the point clicked, else its middle.
            String[] words = arg.split("\\s+");
            int n = words.length;
            boolean at = n > 2 && words[n - 2].matches("-?[\\d.]+") && words[n - 1].matches("-?[\\d.]+");
            screens.doubleClick(at ? String.join(" ", Arrays.copyOf(words, n - 2)) : arg,
                    at ? new float[] {Float.parseFloat(words[n - 2]), Float.parseFloat(words[n - 1])} : null);
        } else if (parts[0].equals("drag") && arg.matches(".+\\s+-?[\\d.]+\\s+-?[\\d.]+")) {
            // The last two words are the offset; the words before them name the element.
            String[] words = arg.split("\\s+");
            int n = words.length;
            screens.drag(String.join(" ", Arrays.copyOf(words, n - 2)), Float.parseFloat(words[n - 2]),
                    Float.parseFloat(words[n - 1]));
        } else if (parts[0].equals("hud")) {
            screens.printHud();
        } else if (parts[0].equals("screen")) {
            screens.print();
        } else if (parts[0].equals("gametest")) {
            if (gameTests.isEmpty()) {
                System.out.println("no game tests");
            } else {
                GameTestRunner.runAll(server.overworld(), gameTests);
            }
        } else if (parts[0].equals("uitest")) {
            uitest(arg);
        } else if (parts[0].equals("use")) {
            use(arg);
        } else {
            System.out.println("unknown input '" + line + "'; lines: /command, key [shift+][ctrl+][alt+]KEY,"
                    + " click|rclick|hover <id or text>, dclick <id or text> [<x> <y>], drag <id or text> <dx> <dy>,"
                    + " type <text>, tick [n], screen, hud, gametest, uitest <name>, use [<x> <y> <z> | <entity type>]");
            return;
        }
        tick();
    }

    /** Plays the lowdraglib2 scenario (UI, recording or multiplayer) registered as {@code name}, printing each step and check. */
    private void uitest(String name) {
        UIScenario scenario = UITests.find(name);
        if (scenario == null) {
            System.out.println("no UI scenario '" + name + "'");
            return;
        }
        new UITestRunner(minecraft.gameDirectory.toPath(), this::tick).run(name, scenario);
    }

    /**
     * Runs a command as the player: on the client dispatcher when it reads the whole command, else on the server
     * (as NeoForge does, so a client and a server command may share their first word).
     */
    private void command(String command) {
        CommandSourceStack source = serverPlayer.createCommandSourceStack().withSource(new ChatSource(minecraft));
        String name = command.split(" ", 2)[0];
        boolean client = clientCommands.getRoot().getChild(name) != null;
        // A command both sides know goes to the client only when the client parses all of it, as the
        // game sends a client command it cannot parse on to the server.
        if (!client || server.getCommands().getDispatcher().getRoot().getChild(name) != null
                && !parsesFully(clientCommands.parse(command, source))) {
            server.getCommands().performPrefixedCommand(source, command);
            return;
        }
        try {
            clientCommands.execute(command, source);
        } catch (CommandSyntaxException e) {
            minecraft.gui.getChat().addMessage(Component.literal(e.getMessage()));
        }
    }

    private static boolean parsesFully(ParseResults<CommandSourceStack> parse) {
        return !parse.getReader().canRead() && parse.getContext().build(parse.getReader().getString()).getCommand() != null;
    }

    /**
     * Presses a key with its modifiers held through the tick that follows. With a screen open the screen gets the
     * key; otherwise it counts as a click of every key mapping bound to it.
     */
    private void key(String spec) {
        boolean shift = false;
        boolean ctrl = false;
        boolean alt = false;
        String[] tokens = spec.toLowerCase().split("\\+");
        for (int i = 0; i < tokens.length - 1; i++) {
            switch (tokens[i]) {
                case "shift" -> shift = true;
                case "ctrl", "control" -> ctrl = true;
                case "alt" -> alt = true;
                default -> {
                    System.out.println("unknown modifier '" + tokens[i] + "'");
                    return;
                }
            }
        }
        int code = keyCode(tokens[tokens.length - 1]);
        if (code == GLFW.GLFW_KEY_UNKNOWN) {
            System.out.println("unknown key '" + tokens[tokens.length - 1] + "'");
            return;
        }
        minecraft.setModifiers(shift, ctrl, alt);
        try {
            if (minecraft.screen != null) {
                KeyEvent event = new KeyEvent(code, 0, modifierBits(minecraft));
                if (!NeoForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(minecraft.screen, event)).isCanceled()) {
                    minecraft.screen.keyPressed(event);
                }
            } else {
                keyMappings.stream().filter(m -> m.getKey().getValue() == code).forEach(KeyMapping::click);
            }
            tick();
        } finally {
            minecraft.setModifiers(false, false, false);
        }
    }

    /**
     * A right click with the held item: in the air, on the block at the coordinates, or on the nearest entity of a type.
     * NeoForge hears of clicks on blocks and entities before the item acts.
     */
    private void use(String target) {
        ItemStack held = serverPlayer.getMainHandItem();
        String[] coords = target.split("\\s+");
        if (target.isEmpty()) {
            held.getItem().use(serverPlayer.level(), serverPlayer, InteractionHand.MAIN_HAND);
        } else if (coords.length == 3 && target.matches("-?\\d+\\s+-?\\d+\\s+-?\\d+")) {
            BlockPos pos = new BlockPos(Integer.parseInt(coords[0]), Integer.parseInt(coords[1]), Integer.parseInt(coords[2]));
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(serverPlayer, InteractionHand.MAIN_HAND, pos));
            held.getItem().useOn(new UseOnContext(serverPlayer, InteractionHand.MAIN_HAND, pos));
        } else {
            Identifier type = Identifier.tryParse(target);
            Entity nearest = serverPlayer.level().getAllEntities().stream()
                    .filter(entity -> entity != serverPlayer && EntityType.getKey(entity.getType()).equals(type))
                    .min(Comparator.comparingDouble(entity -> entity.distanceToSqr(serverPlayer))).orElse(null);
            if (nearest == null) {
                System.out.println("no " + target + " nearby");
                return;
            }
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(serverPlayer, InteractionHand.MAIN_HAND, nearest));
        }
    }

    private static int keyCode(String name) {
        if (name.length() == 1 && name.charAt(0) >= 'a' && name.charAt(0) <= 'z') {
            return GLFW.GLFW_KEY_A + name.charAt(0) - 'a';
        }
        if (name.length() == 1 && name.charAt(0) >= '0' && name.charAt(0) <= '9') {
            return GLFW.GLFW_KEY_0 + name.charAt(0) - '0';
        }
        if (name.matches("f([1-9]|1[0-2])")) {
            return GLFW.GLFW_KEY_F1 + Integer.parseInt(name.substring(1)) - 1;
        }
        return KEY_NAMES.getOrDefault(name, GLFW.GLFW_KEY_UNKNOWN);
    }

    /** The GLFW modifier bits of the modifier keys held. */
    static int modifierBits(Minecraft minecraft) {
        return (minecraft.hasShiftDown() ? GLFW.GLFW_MOD_SHIFT : 0)
                | (minecraft.hasControlDown() ? GLFW.GLFW_MOD_CONTROL : 0)
                | (minecraft.hasAltDown() ? GLFW.GLFW_MOD_ALT : 0);
    }

    /** One client tick: a server tick, the queued client tasks, the player's tick, the tick events around the open screen's tick; then a frame. */
    private void tick() {
        server.tickServer();
        // The server's time packet: the client's level keeps the server's clock.
        if (minecraft.level != null) {
            minecraft.level.setGameTime(server.overworld().getGameTime());
        }
        minecraft.runTasks();
        if (minecraft.player != null) {
            minecraft.player.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (minecraft.screen != null) {
            minecraft.screen.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        minecraft.gui.render(new GuiGraphicsExtractor(), DeltaTracker.ONE);
        screens.render();
    }

    /** Boots in {@code run/} (or {@code --gameDir DIR}) and plays the lines of standard input until it ends. */
    public static void main(String[] args) throws IOException {
        Path gameDir = Path.of("run");
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) {
                gameDir = Path.of(args[i + 1]);
            }
        }
        Main main = boot(gameDir, args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            main.input(line);
        }
        main.quit();
    }

    /** Leaves the world, as the player does when the input ends: the server sees them go and stops. */
    public void quit() {
        minecraft.setScreen(null);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(serverPlayer));
        server.stopServer();
        System.out.println("left the world");
    }

    /** Where the player's command output goes: the chat. */
    private record ChatSource(Minecraft minecraft) implements CommandSource {

        @Override
        public void sendSystemMessage(Component message) {
            minecraft.gui.getChat().addMessage(message);
        }
    }

    /** Copies everything printed to standard output into a buffer while an input line runs. */
    private static final class Recorder extends OutputStream {

        private final PrintStream original;
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        private boolean recording;

        private Recorder(PrintStream original) {
            this.original = original;
        }

        static Recorder install() {
            Recorder recorder = new Recorder(System.out);
            System.setOut(new PrintStream(recorder, true, StandardCharsets.UTF_8));
            return recorder;
        }

        void start() {
            System.out.flush();
            buffer.reset();
            recording = true;
        }

        String stop() {
            System.out.flush();
            recording = false;
            return buffer.toString(StandardCharsets.UTF_8);
        }

        @Override
        public synchronized void write(int b) {
            original.write(b);
            if (recording) {
                buffer.write(b);
            }
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            original.write(b, off, len);
            if (recording) {
                buffer.write(b, off, len);
            }
        }

        @Override
        public void flush() {
            original.flush();
        }
    }
}
