package dev.musicplayer.ui;

import dev.musicplayer.compat.Canvas;
import dev.musicplayer.compat.Game;
import dev.musicplayer.compat.KeyInput;
import dev.musicplayer.compat.Keys;
import dev.musicplayer.compat.ModScreen;
import dev.musicplayer.input.Hotkeys;
import dev.musicplayer.util.T;

import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Paged help screen. Each step has a title, a short wrapped text and,
 * on wide enough windows, a small illustration drawn from primitives -
 * no textures needed, and the lines come from {@link T} so they translate
 * with the mod.
 */
public class HelpScreen extends ModScreen {

	/** What each step shows on its right. */
	private enum Illustration { NONE, KEY_M, CARDS, SEARCH, KEYS, LOGIN_BTN, ADDRESS, PASTE, DROP }
	/**
	 * id is the prefix of the translation keys help.<id>.t (heading) and help.<id>.d (body).
	 */
	private record Step(String id, Illustration illustration) {}

	/**
	 * Indexed in step with PAGES, so both arrays must keep the same length and order. dotHits is
	 * sized from PAGES too.
	 */
	private static final String[] PAGE_IDS = {"quick", "yandex", "other", "keys", "faq"};
	/**
	 * A null entry marks a page drawn by drawKeys instead of step cards.
	 */
	private static final Step[][] PAGES = {
			{ new Step("quick.1", Illustration.KEY_M), new Step("quick.2", Illustration.CARDS),
					new Step("quick.3", Illustration.SEARCH), new Step("quick.4", Illustration.KEYS) },
			{ new Step("yandex.1", Illustration.LOGIN_BTN), new Step("yandex.2", Illustration.NONE),
					new Step("yandex.3", Illustration.ADDRESS), new Step("yandex.4", Illustration.PASTE) },
			{ new Step("other.1", Illustration.NONE), new Step("other.2", Illustration.NONE),
					new Step("other.3", Illustration.DROP), new Step("other.4", Illustration.NONE) },
			// Hotkeys: key list, not step cards
			null,
			// FAQ: short answers
			{ new Step("faq.1", Illustration.NONE), new Step("faq.2", Illustration.NONE),
					new Step("faq.3", Illustration.NONE), new Step("faq.4", Illustration.NONE) },
	};

	/** Width reserved for an illustration when the window is wide enough. */
	private static final int ILLUSTRATION_W = 118;

	private final Screen parent;
	private int page;

	private PlayerTheme th;
	private int px, py, pw, ph;
	private int mouseX, mouseY;
	private final int[] backBtn = new int[4];
	private final int[] nextBtn = new int[4];

	// Invisible widgets over the footer buttons and page dots; each frame
	// syncHits() moves them to where the footer drew its buttons.
	private Button nextHit, backHit;
	private final Button[] dotHits = new Button[PAGES.length];

	public HelpScreen(Screen parent) {
		super(Component.literal("Lunify Music"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		// The panel is at most 460 x 320, with at least 8 px of margin, and is centred in the
		// window.
		pw = Math.min(width - 16, 460);
		ph = Math.min(height - 16, 320);
		px = (width - pw) / 2;
		py = (height - ph) / 2;

		nextHit = Hit.make(() -> go(1));
		backHit = Hit.make(() -> go(-1));
		addWidget(nextHit);
		addWidget(backHit);
		for (int i = 0; i < dotHits.length; i++) {
			final int n = i;
			// A dot sets the page directly, so unlike go(1) it never closes the screen.
			dotHits[i] = Hit.make(() -> page = n);
			addWidget(dotHits[i]);
		}
	}

	/** Move the footer widgets onto this frame's drawn spots; active only when live. */
	private void syncHits() {
		Hit.place(nextHit, nextBtn, true);
		Hit.place(backHit, backBtn, page > 0);
		int y = py + ph - 22 - 4;
		int x0 = px + (pw - PAGES.length * 14) / 2;
		for (int i = 0; i < dotHits.length; i++) {
			Hit.place(dotHits[i], x0 + i * 14, y, 14, 14, true);
		}
	}

	private boolean in(int[] r) {
		return mouseX >= r[0] && mouseX < r[0] + r[2] && mouseY >= r[1] && mouseY < r[1] + r[3];
	}

	/** Step the page; running past the last page closes the screen. */
	private void go(int delta) {
		int n = page + delta;
		if (n < 0) return;
		// Running past the end closes the screen rather than wrapping. This is how Done, Enter and
		// scrolling on the last page leave.
		if (n >= PAGES.length) { onClose(); return; }
		page = n;
	}

	@Override
	protected boolean onClick(double ex, double ey, int button, boolean doubleClick) {
		// in() reads these fields, so the click position must be stored before testing.
		mouseX = (int) ex;
		mouseY = (int) ey;
		// Both rectangles are all zero until the first drawFooter, and backBtn has zero width on
		// the first page, so in() is false for them then.
		if (in(nextBtn)) { go(1); return true; }
		if (in(backBtn)) { go(-1); return true; }
		// Clicking a dot jumps straight to that page.
		int dotsY = py + ph - 22;
		int x0 = px + (pw - PAGES.length * 14) / 2;
		// Integer division truncates toward zero, so a pointer up to 13 px left of x0 still gives
		// i = 0. The mouseX >= x0 test below rejects it.
		int i = (mouseX - x0) / 14;
		// The band runs from py + ph - 26 to py + ph - 12, the same rows that syncHits gives the
		// dot widgets.
		if (mouseY >= dotsY - 4 && mouseY < dotsY + 10 && mouseX >= x0 && i < PAGES.length) {
			page = i;
			return true;
		}
		return super.onClick(ex, ey, button, doubleClick);
	}

	@Override
	protected boolean onKey(KeyInput event) {
		int k = event.key();
		if (k == Keys.RIGHT || k == Keys.ENTER) { go(1); return true; }
		if (k == Keys.LEFT) { go(-1); return true; }
		// Space and numpad Enter are neither handled nor passed on.
		if (k == Keys.SPACE || k == Keys.KP_ENTER) return false;
		return super.onKey(event);
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double sx, double sy) {
		// Scrolling down (negative sy) moves forward. The event is always consumed, even with no
		// vertical movement.
		if (sy != 0) go(sy < 0 ? 1 : -1);
		return true;
	}

	@Override
	protected void draw(Canvas g, int mx, int my, float delta) {
		mouseX = mx; mouseY = my;
		th = PlayerTheme.current();

		drawWidgets(g, mx, my, delta);

		th.window(g, px, py, pw, ph);

		// Title on the left, page name on the right, truncated to the
		// room the title leaves.
		g.text(font, "☾ Lunify Music", px + 14, py + 10, th.accent);
		// The page name gets the room left beside the title after the two 14 px side margins and a
		// 12 px gap.
		String title = font.plainSubstrByWidth(T.get("help.page." + PAGE_IDS[page]),
				pw - 40 - font.width("☾ Lunify Music"));
		g.text(font, title, px + pw - 14 - font.width(title), py + 10, -1);
		g.fill(px + 10, py + 26, px + pw - 10, py + 27, PlayerTheme.argb(0xFFFFFF, 16));

		int top = py + 34;
		int bottom = py + ph - 36;
		if (PAGES[page] == null) {
			drawKeys(g, top, bottom);
		} else {
			drawSteps(g, PAGES[page], top, bottom);
		}

		drawFooter(g);
		// Runs after drawFooter because it reads the backBtn and nextBtn rectangles that
		// drawFooter fills in this frame. Run earlier, the widgets would sit where last frame's
		// buttons were.
		syncHits();
	}

	/** Numbered steps with an illustration column on the right. */
	private void drawSteps(Canvas g, Step[] steps, int top, int bottom) {
		// FAQ rows are questions, not ordered steps - "?" not a number.
		boolean faq = PAGE_IDS[page].equals("faq");
		// pw is capped at 460 and kept 16 px inside the window, so illustrations need a window at
		// least 416 px wide.
		boolean illustrated = pw >= 400;
		// Rows share the space between top and bottom, at most 66 px each. With ph = 320, bottom -
		// top = 250, so four steps get 62 px each.
		int rowH = Math.min(66, (bottom - top) / steps.length);
		int textX = px + 46;
		// With pw = 460 and the illustration shown, 460 - 46 - 16 - 126 = 272 px for text.
		int textW = pw - 46 - 16 - (illustrated ? ILLUSTRATION_W + 8 : 0);

		// The number of body lines that fit under the heading, never fewer than one. With a 9 px
		// line height and a 62 px row, (62 - 15) / 10 = 4 lines.
		int maxLines = Math.max(1, (rowH - font.lineHeight - 6) / (font.lineHeight + 1));
		for (int i = 0; i < steps.length; i++) {
			Step s = steps[i];
			int y = top + i * rowH;

			// Badge
			PlayerTheme.circle(g, px + 27, y + 11, 10, th.accent);
			String num = faq ? "?" : String.valueOf(i + 1);
			g.text(font, num, px + 27 - font.width(num) / 2, y + 7, -1);

			// Heading, truncated to the text column
			g.text(font, font.plainSubstrByWidth(T.get("help." + s.id + ".t"), textW),
					textX, y + 3, -1);
			// Body (wrapped, clipped to its row)
			List<FormattedCharSequence> lines =
					font.split(Component.literal(T.get("help." + s.id + ".d")), textW);
			for (int k = 0; k < Math.min(maxLines, lines.size()); k++) {
				g.text(font, lines.get(k), textX,
						y + 3 + font.lineHeight + 3 + k * (font.lineHeight + 1), 0xFFB4B4C0);
			}

			if (illustrated && s.illustration != Illustration.NONE) {
				// Six px shorter than the row, so it stays clear of the separator line.
				drawIllustration(g, s.illustration, px + pw - 16 - ILLUSTRATION_W, y, ILLUSTRATION_W, rowH - 6);
			}

			if (i < steps.length - 1) {
				g.fill(textX, y + rowH - 3, px + pw - 16, y + rowH - 2,
						PlayerTheme.argb(0xFFFFFF, 10));
			}
		}
	}

	/** Hotkeys tab: a keycap list, not the numbered-step cards. */
	private void drawKeys(Canvas g, int top, int bottom) {
		Hotkeys.Action[] all = Hotkeys.Action.values();
		// Holds back 30 px for the note below the key rows.
		int rowH = Math.min(22, (bottom - top - 30) / all.length);
		int colW = pw - 56;

		for (int i = 0; i < all.length; i++) {
			int y = top + i * rowH;
			String name = Hotkeys.keyName(all[i]);
			int capW = Math.max(22, font.width(name) + 12);
			// Truncate the action name so it never runs into the keycap.
			g.text(font, font.plainSubstrByWidth(all[i].label(), colW - capW - 16),
					px + 28, y + 6, 0xFFB4B4C0);
			// The cap's right edge stays at px + pw - 28 whatever its width, so the caps line up.
			keycap(g, px + 28 + colW - capW, y + 1, capW, 18, name);
		}

		// At most two lines of the note, placed below the key rows.
		List<FormattedCharSequence> lines =
				font.split(Component.literal(T.get("help.keys.note")), pw - 56);
		int ny = top + all.length * rowH + 6;
		for (int k = 0; k < Math.min(2, lines.size()); k++) {
			g.text(font, lines.get(k), px + 28, ny + k * (font.lineHeight + 1), 0xFF6E6E7C);
		}
	}

	/** A keycap with a shadow beneath it. */
	private void keycap(Canvas g, int x, int y, int w, int h, String text) {
		PlayerTheme.rrect(g, x, y + 2, w, h, 4, PlayerTheme.argb(0x000000, 120));
		PlayerTheme.rrect(g, x, y, w, h, 4, th.border);
		PlayerTheme.rrect(g, x + 1, y + 1, w - 2, h - 2, 3, th.trackBg);
		// A long key name would bleed out of the cap - truncate to what
		// the cap can hold.
		String t = font.plainSubstrByWidth(text, w - 4);
		g.text(font, t, x + (w - font.width(t)) / 2, y + (h - font.lineHeight) / 2 + 1, -1);
	}

	/** A small scene drawn from rectangles - one per {@link Illustration}. */
	private void drawIllustration(Canvas g, Illustration illustration, int x, int y, int w, int h) {
		PlayerTheme.rrect(g, x, y, w, h, 5, th.panel2);
		int cy = y + h / 2;

		switch (illustration) {
			case KEY_M -> {
				// Open-player keycap next to the button it stands for
				keycap(g, x + 10, cy - 9, 24, 18, Hotkeys.keyName(Hotkeys.Action.OPEN_PLAYER));
				g.text(font, T.get("help.or"), x + 40, cy - 4, 0xFF6E6E7C);
				String b = "☾ Lunify Music";
				// Keeps the button's right edge at least 10 px inside the illustration.
				int bw = Math.min(w - 66, font.width(b) + 10);
				PlayerTheme.rrect(g, x + 56, cy - 8, bw, 16, 3, th.trackBg);
				g.text(font, font.plainSubstrByWidth(b, bw - 6), x + 59, cy - 4, 0xFFB4B4C0);
			}
			case CARDS -> {
				int[] colors = { 0xFFCC00, 0xFF5500, 0x34D399 };
				// Three cards with 2 px gaps. With w = 118, cw = 34 and the cards span x + 6 to x
				// + 112.
				int cw = (w - 16) / 3;
				for (int i = 0; i < 3; i++) {
					int cx = x + 6 + i * (cw + 2);
					PlayerTheme.rrect(g, cx, cy - 14, cw, 28, 3, th.trackBg);
					// The colours are RGB only, and OR-ing in 0xFF000000 makes them opaque.
					PlayerTheme.circle(g, cx + cw / 2, cy - 4, 5, 0xFF000000 | colors[i]);
					g.fill(cx + 5, cy + 6, cx + cw - 5, cy + 8, 0xFF6E6E7C);
				}
			}
			case SEARCH -> {
				PlayerTheme.rrect(g, x + 8, cy - 18, w - 16, 14, 3, th.fieldBg);
				g.text(font, font.plainSubstrByWidth("Daft Punk", w - 26), x + 12, cy - 15, 0xFFB4B4C0);
				// A playing row
				PlayerTheme.rrect(g, x + 8, cy, w - 16, 12, 3, th.rowCurrent);
				PlayerTheme.circle(g, x + w - 18, cy + 6, 5, th.accent);
				PlayerTheme.iconPlay(g, x + w - 18, cy + 6, 6, -1);
				g.fill(x + 12, cy + 5, x + w - 38, cy + 7, th.accent);
			}
			case KEYS -> {
				Hotkeys.Action[] row = { Hotkeys.Action.PREV, Hotkeys.Action.NEXT, Hotkeys.Action.PAUSE,
						Hotkeys.Action.VOL_DOWN, Hotkeys.Action.VOL_UP };
				int cx = x + 8;
				for (Hotkeys.Action a : row) {
					String n = Hotkeys.keyName(a);
					int cw = Math.max(16, font.width(n) + 8);
					keycap(g, cx, cy - 9, cw, 18, n);
					cx += cw + 3;
				}
			}
			case LOGIN_BTN -> {
				// The Log-in button itself
				PlayerTheme.rrect(g, x + 8, cy - 10, w - 16, 20, 4, th.accent);
				String b = "1. " + T.get("help.btn.login");
				g.text(font, font.plainSubstrByWidth(b, w - 24), x + 14, cy - 4, -1);
			}
			case ADDRESS -> {
				// The address bar carrying access_token
				PlayerTheme.rrect(g, x + 6, cy - 9, w - 12, 18, 9, th.fieldBg);
				PlayerTheme.rrect(g, x + 9, cy - 6, w - 18, 12, 6, PlayerTheme.argb(th.accentRgb, 90));
				g.text(font, font.plainSubstrByWidth("…#access_token=y0_AgA…", w - 28), x + 14, cy - 4, -1);
				keycap(g, x + 10, cy + 12, 28, 14, "Ctrl");
				keycap(g, x + 42, cy + 12, 14, 14, "C");
			}
			case PASTE -> {
				keycap(g, x + 8, cy - 22, 28, 14, "Ctrl");
				keycap(g, x + 40, cy - 22, 14, 14, "V");
				PlayerTheme.rrect(g, x + 8, cy - 4, w - 16, 12, 3, th.fieldBg);
				g.text(font, "…access_token=…", x + 12, cy - 2, 0xFF6E6E7C);
				PlayerTheme.rrect(g, x + 8, cy + 11, w - 16, 12, 3, th.accent);
				String b = "2. " + T.get("help.btn.confirm");
				g.text(font, font.plainSubstrByWidth(b, w - 24), x + 12, cy + 13, -1);
			}
			case DROP -> {
				// A folder, an arrow, and a drop area with a note
				PlayerTheme.rrect(g, x + 14, cy - 14, 30, 24, 3, PlayerTheme.argb(0x34D399, 200));
				PlayerTheme.rrect(g, x + 14, cy - 17, 14, 5, 2, PlayerTheme.argb(0x34D399, 200));
				for (int i = 0; i < 5; i++) {
					g.fill(x + 58 + i, cy - 6 + i, x + 59 + i, cy - 5 + i + 1, 0xFFB4B4C0);
				}
				g.fill(x + 58, cy - 6, x + 59, cy + 6, 0xFFB4B4C0);
				PlayerTheme.rrect(g, x + 70, cy - 12, w - 80, 22, 3, th.trackBg);
				g.text(font, "♪", x + 70 + (w - 80 - font.width("♪")) / 2, cy - 4, th.accent);
			}
		}
	}

	private void drawFooter(Canvas g) {
		int y = py + ph - 28;
		boolean last = page == PAGES.length - 1;

		// Translated labels; each button is as wide as its label needs.
		String back = "‹ " + T.get("btn.back");
		String next = last ? T.get("btn.done") : T.get("btn.next") + " ›";
		int bw = font.width(back) + 20;
		int nw = font.width(next) + 20;

		backBtn[0] = px + 12; backBtn[1] = y; backBtn[2] = bw; backBtn[3] = 20;
		// Layout is x, y, width, height, as read by in() and Hit.place.
		nextBtn[0] = px + pw - 12 - nw; nextBtn[1] = y; nextBtn[2] = nw; nextBtn[3] = 20;

		if (page > 0) {
			PlayerTheme.rrect(g, backBtn[0], y, bw, 20, 5, in(backBtn) ? th.hover : th.trackBg);
			g.text(font, back, backBtn[0] + 10, y + 6, 0xFFB4B4C0);
		} else {
			// No visible button on the first page, so no clickable area.
			backBtn[2] = 0;
		}

		PlayerTheme.rrect(g, nextBtn[0], y, nw, 20, 5, in(nextBtn) ? th.accentHover : th.accent);
		g.text(font, next, nextBtn[0] + 10, y + 6, -1);

		// Page dots
		int x0 = px + (pw - PAGES.length * 14) / 2;
		for (int i = 0; i < PAGES.length; i++) {
			PlayerTheme.circle(g, x0 + i * 14 + 5, y + 10, i == page ? 4 : 3,
					i == page ? th.accent : 0xFF6E6E7C);
		}
	}

	@Override
	public void onClose() {
		closeAnimated(() -> Game.open(parent));
	}

	@Override
	protected boolean animated() {
		return true;
	}

	@Override
	protected void backdrop(Canvas g, float visible) {
		// Scale the dim's alpha by how far the screen has faded in.
		int dim = PlayerTheme.current().dim;
		// The >>> shift keeps the alpha in 0..255 without sign extension. A dim alpha of 192 at
		// visible = 0.5 becomes 96, and the RGB part is kept.
		g.fill(0, 0, width, height, (Math.round((dim >>> 24) * visible) << 24) | (dim & 0xFFFFFF));
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
