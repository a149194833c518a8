/*
 * Runs the one-click apply: it takes a single workspace preview and, on an error, shows a styled
 * notification and stops. Otherwise it applies at once, or, when review is enabled, first builds
 * before/after text for each generated file and applies only from the diff dialog's confirm
 * callback. afterApply runs just after each apply call.
 */
package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;

import dev.pellatec.kubejsstudio.client.Settings;
import dev.pellatec.kubejsstudio.client.Workspace;
import dev.pellatec.kubejsstudio.core.apply.ApplyPipeline;
import dev.pellatec.kubejsstudio.core.serializer.GeneratedFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

/**
 * Shared one-click apply handler. Previews →
 * error if any → optional diff review → apply.
 */
public final class ApplyFlow {

    /**
     * @param host        any element for dialog positioning
     * @param afterApply  run once the workspace has applied (e.g. show success text)
     */
    public static void applyClicked(UIElement host, Runnable afterApply) {
        Workspace.Preview p = Workspace.INSTANCE.preview();

        if (p.error() != null) {
            Dialog d = Dialog.showNotification("Apply", p.error(), null);
            StudioDialogs.style(d);
            d.show(host);
            return;
        }

        if (!Settings.reviewBeforeApply) {
            Workspace.INSTANCE.apply();
            afterApply.run();
            return;
        }

        ArrayList<DiffDialog.FileDiff> diffs = new ArrayList<>();
        for (GeneratedFile f : p.files()) {
            // A missing or unreadable target leaves the old text empty, so that file's diff is
            // compared against empty text and the read error does not stop the review.
            String old = "";
            try {
                Path target = ApplyPipeline.resolveTarget(f);
                if (Files.exists(target)) {
                    old = Files.readString(target);
                }
            } catch (IOException ignored) {
            }
            diffs.add(new DiffDialog.FileDiff(f.path(), old, f.content()));
        }

        // Applying is deferred here; it happens only if the dialog invokes this callback.
        DiffDialog.show(host, p.resets(), diffs, () -> {
            Workspace.INSTANCE.apply();
            afterApply.run();
        });
    }

    private ApplyFlow() {
    }
}
