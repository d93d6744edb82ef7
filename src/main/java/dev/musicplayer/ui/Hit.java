package dev.musicplayer.ui;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Invisible button widgets for screens that draw their own surfaces.
 * Each frame the screen places them over what it drew, so clicks go
 * through regular widgets while the pixels stay hand-drawn.
 */
final class Hit {

	private Hit() {}

	/** A zero-size, inactive widget that runs the action when pressed. */
	static Button make(Runnable action) {
		Button b = Button.builder(Component.empty(),
				x -> action.run()).bounds(0, 0, 0, 0).build();
		b.active = false; // stays off until place() turns it on
		return b;
	}

	/** Move the widget where this frame drew its button; off when it isn't drawn. */
	static void place(Button b, int[] r, boolean on) {
		place(b, r[0], r[1], r[2], r[3], on);
	}

	static void place(Button b, int x, int y, int w, int h, boolean on) {
		if (b == null) return;
		b.setX(x);
		b.setY(y);
		b.setWidth(Math.max(0, w));
		b.setHeight(Math.max(0, h));
		// No width/height means there is nothing to point at, so the
		// widget stays inactive.
		b.active = on && w > 0 && h > 0;
	}
}
