// Stand-in for Embers Text API's effect parameter definition: the canonical name and its aliases.
package net.pellatec.emberstextapi.immersivemessages.effects;

import java.util.List;

public record ParamDef(String canonical, List<String> aliases) {
}
