// Stand-in for LDLib2's multiplayer scenario builder: server steps and waits, server-to-client comparisons and client steps, played in order through the scenario runner.
package com.lowdragmc.lowdraglib2.uitest.mp;

import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ServerContext;
import com.lowdragmc.lowdraglib2.uitest.TestContext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Util;

/**
 * Server steps run between ticks on the integrated server; a server wait is asked once a server tick. A comparison
 * waits until each client's description equals the server's, and stops the run with both when it does not come.
 */
public class MPScenarioBuilder {
    /** How long a comparison or a wait may take, unless a client builder sets its own. */
    private static final long TIMEOUT_MS = 10_000;

    private final ScenarioBuilder steps;
    private final List<String> clientNames;
    private final Map<String, LocalPlayer> clients = new LinkedHashMap<>();
    private final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    private final List<ServerPlayer> connected = new ArrayList<>();
    private final Map<String, Object> values = new HashMap<>();

    MPScenarioBuilder(ScenarioBuilder steps, List<String> clientNames) {
        this.steps = steps;
        this.clientNames = clientNames;
        steps.step("connect clients " + String.join(", ", clientNames), this::connect);
    }

    /** The game's own client is the first; each further one connects as a player of its name with its own level. */
    private void connect(TestContext ctx) {
        MinecraftServer server = ctx.requireServer();
        LocalPlayer own = ctx.requirePlayer();
        for (String name : clientNames) {
            if (clients.isEmpty()) {
                clients.put(name, own);
                players.put(name, server.getPlayerList().getPlayer(own.getUUID()));
                ctx.log("client " + name + ": the game's own, player " + own.getScoreboardName());
                continue;
            }
            ServerPlayer player = server.addPlayer(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
            LocalPlayer client = new LocalPlayer(new ClientLevel(server.registryAccess()), player);
            player.connection.setClient(client);
            connected.add(player);
            clients.put(name, client);
            players.put(name, player);
            ctx.log("client " + name + ": connected, player " + name);
        }
    }

    /** Adds the last teardown: the connected clients leave. */
    void end() {
        steps.teardown("disconnect the connected clients", ctx -> {
            for (ServerPlayer player : connected) {
                ctx.requireServer().getPlayerList().remove(player);
            }
            connected.clear();
        });
    }

    private ServerContext server(TestContext ctx) {
        return new ServerContext(ctx.requireServer(), values, players);
    }

    /** Runs {@code body} on the context looking at the client named {@code name}. */
    private <T> T onClient(TestContext ctx, String name, Function<TestContext, T> body) {
        LocalPlayer client = clients.get(name);
        if (client == null) {
            throw new IllegalStateException("no client " + name + " is connected");
        }
        ctx.onClient(client);
        try {
            return body.apply(ctx);
        } finally {
            ctx.onClient(null);
        }
    }

    // --- server ---

    public MPScenarioBuilder server(String name, Consumer<ServerContext> action) {
        steps.step("server: " + name, ctx -> action.accept(server(ctx)));
        return this;
    }

    public MPScenarioBuilder serverSettle(int ticks) {
        int[] until = {-1};
        steps.waitUntil("server: " + ticks + " ticks", ctx -> {
            int now = ctx.requireServer().getTickCount();
            if (until[0] < 0) {
                until[0] = now + ticks;
            }
            return now >= until[0];
        });
        return this;
    }

    public MPScenarioBuilder serverWaitUntil(String name, Predicate<ServerContext> condition) {
        int[] asked = {-1};
        steps.waitUntil("server: " + name, ctx -> {
            int now = ctx.requireServer().getTickCount();
            if (now == asked[0]) {
                return false;
            }
            asked[0] = now;
            return condition.test(server(ctx));
        });
        return this;
    }

    public MPScenarioBuilder teardownServer(String name, Consumer<ServerContext> action) {
        steps.teardown("server: " + name, ctx -> action.accept(server(ctx)));
        return this;
    }

    // --- comparisons ---

    public MPScenarioBuilder syncAll(String name, Function<ServerContext, String> onServer,
            Function<TestContext, String> onClient) {
        return compare(name, clientNames, onServer, onClient);
    }

    public MPScenarioBuilder sync(String name, String client, Function<ServerContext, String> onServer,
            Function<TestContext, String> onClient) {
        return compare(name, List.of(client), onServer, onClient);
    }

    private MPScenarioBuilder compare(String name, List<String> names, Function<ServerContext, String> onServer,
            Function<TestContext, String> onClient) {
        long[] deadline = {0};
        steps.waitUntil("sync: " + name, ctx -> {
            long now = Util.getNanos();
            if (deadline[0] == 0) {
                deadline[0] = now + TIMEOUT_MS * 1_000_000L;
            }
            String expected = onServer.apply(server(ctx));
            List<String> differing = new ArrayList<>();
            for (String client : names) {
                String actual = onClient(ctx, client, onClient);
                if (!expected.equals(actual)) {
                    differing.add("client " + client + " has " + actual);
                }
            }
            if (differing.isEmpty()) {
                return true;
            }
            if (now > deadline[0]) {
                throw new IllegalStateException("not within " + TIMEOUT_MS + " ms: the server has " + expected + "; "
                        + String.join("; ", differing));
            }
            return false;
        }).timeoutMs(2 * TIMEOUT_MS);
        return this;
    }

    // --- clients ---

    public MPScenarioBuilder allClients(String name, Consumer<ClientBuilder> body) {
        return clients(name, clientNames, body);
    }

    public MPScenarioBuilder client(String client, String name, Consumer<ClientBuilder> body) {
        return clients(name, List.of(client), body);
    }

    private MPScenarioBuilder clients(String name, List<String> names, Consumer<ClientBuilder> body) {
        steps.group(name, group -> {
            for (String client : names) {
                body.accept(new ClientBuilder(client));
            }
        });
        return this;
    }

    /** The steps of one client, played on the context looking at that client. */
    public final class ClientBuilder {
        private final String client;
        private long timeoutMs = TIMEOUT_MS;

        private ClientBuilder(String client) {
            this.client = client;
        }

        public ClientBuilder timeoutMs(long ms) {
            timeoutMs = ms;
            return this;
        }

        public ClientBuilder waitUntil(String name, Predicate<TestContext> condition) {
            steps.waitUntil(client + ": " + name, ctx -> onClient(ctx, client, condition::test)).timeoutMs(timeoutMs);
            return this;
        }

        public ClientBuilder step(String name, Consumer<TestContext> action) {
            steps.step(client + ": " + name, ctx -> onClient(ctx, client, c -> {
                action.accept(c);
                return null;
            }));
            return this;
        }
    }
}
