// Stand-in for the Curios API's curio inventory of an entity.
package top.theillusivec4.curios.api.type.capability;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotResult;

public class ICuriosItemHandler {
    private final List<SlotResult> slots = new ArrayList<>();

    /**
     * Nothing ever adds to slots, so every search here returns an empty list.
     */
    public List<SlotResult> findCurios(Predicate<ItemStack> filter) {
        return slots.stream().filter(slot -> filter.test(slot.stack())).toList();
    }
}
