package dev.pellatec.embersquesting.quest.content;

import dev.pellatec.embersquesting.quest.ClickAction;

import java.util.List;

/** Content with click actions of its own, which the server looks up when one is clicked. */
public interface HasActions {
    List<ClickAction> actions();
}
