// Stand-in for Embers Text API's effect schema: the parameters an effect tag takes.
package net.pellatec.emberstextapi.immersivemessages.effects;

import java.util.List;

public record EffectSchema(List<ParamDef> defs) {
}
