package dev.pellatec.kubejsstudio;

import com.mojang.logging.LogUtils;

import dev.pellatec.kubejsstudio.client.KubeJSStudioClient;
import dev.pellatec.kubejsstudio.compat.Compat;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

/** Mod entrypoint. Detects compat mods and wires the client when on the
 *  physical client. {@link Dist} is injected directly. */
@Mod(KubeJSStudio.MODID)
public final class KubeJSStudio {

    public static final String MODID = "kubejsstudio";
    public static final Logger LOG = LogUtils.getLogger();

    public KubeJSStudio(IEventBus modBus, Dist dist) {
        // Detection runs before the log line so the flags it prints are already set.
        Compat.detect();
        LOG.info("KubeJS Studio loaded (kubejs={}, jei={}, rei={}, emi={})",
                Compat.KUBEJS, Compat.JEI, Compat.REI, Compat.EMI);

        // KubeJSStudioClient is only reached on the physical client, so its client-only classes
        // never load on a dedicated server.
        if (dist.isClient()) {
            KubeJSStudioClient.init(modBus);
        }
    }
}
