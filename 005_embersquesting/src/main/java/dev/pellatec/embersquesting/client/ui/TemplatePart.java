package dev.pellatec.embersquesting.client.ui;

/**
 * The repeated pieces of the quest screen that a screen style may give its own element tree:
 * each is built once per row or node from the style's template (see {@link ScreenParts}).
 */
public enum TemplatePart {
    /** A chapter row of the sidebar. */
    CHAPTER("chapter", "eq_chapter_icon", "eq_chapter_title"),
    /** A row of the compact quest list. */
    LIST_ROW("list_row", "eq_list_icon", "eq_list_title"),
    /** A task row of the quest panel. */
    TASK("task", "eq_task_icon", "eq_task_text"),
    /** A reward row of the quest panel. */
    REWARD("reward", "eq_reward_icon", "eq_reward_text"),
    /** A quest node of the map. */
    NODE("node", "eq_node_icon");

    private final String key;
    private final String[] hooks;

    TemplatePart(String key, String... hooks) {
        this.key = key;
        this.hooks = hooks;
    }

    /** The part's name in a screen style file. */
    public String key() {
        return key;
    }

    /** The classes of the elements the screen fills in; a template without one gets a plain one. */
    public String[] hooks() {
        return hooks.clone();
    }
}
