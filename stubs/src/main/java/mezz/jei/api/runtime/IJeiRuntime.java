// Stand-in for JEI's runtime: its screen helper.
package mezz.jei.api.runtime;

public interface IJeiRuntime {
    IScreenHelper getScreenHelper();
}
