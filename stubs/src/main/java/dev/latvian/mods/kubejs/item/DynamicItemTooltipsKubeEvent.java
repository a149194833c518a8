// Stand-in for KubeJS's dynamic tooltip event: the tooltip lines of the stack shown, which a client script edits.
package dev.latvian.mods.kubejs.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class DynamicItemTooltipsKubeEvent {
    public final List<Component> lines = new ArrayList<>();
}
