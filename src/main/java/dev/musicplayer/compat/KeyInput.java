package dev.musicplayer.compat;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.input.KeyEvent;

/** A keyboard event (key code + modifiers) wrapping the real {@link KeyEvent}. */
public final class KeyInput {
    private final KeyEvent event;
    public KeyInput(KeyEvent event) { this.event = event; }
    public KeyEvent raw() { return event; }
    /** The GLFW key code. */
    public int key() { return event.key(); }
    /** True when {@code km} is bound to this keystroke. */
    public boolean matches(KeyMapping km) { return km.matches(event); }
}
