package dev.pellatec.kubejsstudio.core.op;

/**
 * The output an operation renders to: datapack JSON files or KubeJS scripts. The constant names
 * are what {@code pending.json} stores.
 */
public enum Backend {
    DATAPACK("Datapack JSON"),
    KUBEJS("KubeJS script");

    /** The name shown to the player, e.g. after "Output: ". */
    public final String label;

    Backend(String label) {
        this.label = label;
    }
}
