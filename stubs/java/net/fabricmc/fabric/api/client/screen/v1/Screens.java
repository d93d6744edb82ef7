package net.fabricmc.fabric.api.client.screen.v1;

// Stand-in for Fabric API Screens (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import java.util.AbstractList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

public final class Screens {
    private Screens() {}

    /** The screen's widgets; adding one makes it drawn and clickable. */
    public static List<AbstractWidget> getButtons(Screen screen) {
        // Unlike Fabric's list, remove and set throw here.
        return new AbstractList<>() {
            @Override public AbstractWidget get(int i) { return screen.children().get(i); }
            @Override public int size() { return screen.children().size(); }
            @Override public boolean add(AbstractWidget w) { screen.addRenderableWidget(w); return true; }
        };
    }
}
