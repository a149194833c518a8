// Stand-in for the renderer's pipeline description: its location and colour targets; nothing is compiled.
package com.mojang.renderpearl.api.pipeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.Identifier;

public final class RenderPipeline {
    private final Identifier location;
    private final List<ColorTargetState> colorTargetStates;

    private RenderPipeline(Identifier location, List<ColorTargetState> colorTargetStates) {
        this.location = location;
        this.colorTargetStates = Collections.unmodifiableList(new ArrayList<>(colorTargetStates));
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<ColorTargetState> getColorTargetStates() {
        return colorTargetStates;
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.location = location;
        builder.colorTargetStates.addAll(colorTargetStates);
        return builder;
    }

    public static final class Builder {
        private Identifier location;
        private final List<ColorTargetState> colorTargetStates = new ArrayList<>();

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withColorTargetState(int index, ColorTargetState state) {
            while (colorTargetStates.size() <= index) {
                colorTargetStates.add(null);
            }
            colorTargetStates.set(index, state);
            return this;
        }

        public RenderPipeline build() {
            return new RenderPipeline(location, colorTargetStates);
        }
    }
}
