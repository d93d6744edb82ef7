/*
 * Holds one resource identifier in a final public field, set once by the constructor.
 */
package dev.musicplayer.compat;

import net.minecraft.resources.Identifier;

public final class Tex {

    public final Identifier id;

    public Tex(Identifier id) {
        this.id = id;
    }
}
