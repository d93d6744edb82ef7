/*
 * Builds and draws the music player window in three modes: platform picker, login forms and the
 * main player. init sizes a scaled panel, picks the mode from the shared controller's state, and
 * fills a list of theme-drawn Btn records. Each Btn is paired with an invisible vanilla Button
 * that receives its clicks. Every tick compares the mode, the account state, any pending Yandex
 * code and a view signature against what was last built, and calls rebuildWidgets when any of them
 * differs. Every frame draws the header, the mode content, then the buttons and widgets, easing
 * hover, scroll and entrance effects by the frame's dt.
 */
package dev.musicplayer.ui;

import dev.musicplayer.compat.Canvas;
import dev.musicplayer.compat.Game;
import dev.musicplayer.compat.KeyInput;
import dev.musicplayer.compat.Keys;
import dev.musicplayer.compat.ModScreen;
import dev.musicplayer.compat.Tex;
import dev.musicplayer.config.PlayerConfig;
import dev.musicplayer.config.SessionState;
import dev.musicplayer.config.TokenStore;
import dev.musicplayer.controller.PlayerController;
import dev.musicplayer.hud.CoverArt;
import dev.musicplayer.input.Hotkeys;
import dev.musicplayer.lunify.RadioClient;
import dev.musicplayer.lyrics.LrcParser;
import dev.musicplayer.lyrics.TrackLyrics;
import dev.musicplayer.model.LyricLine;
import dev.musicplayer.model.MusicEntity;
import dev.musicplayer.model.Page;
import dev.musicplayer.model.Platform;
import dev.musicplayer.model.Track;
import dev.musicplayer.provider.MusicProvider;
import dev.musicplayer.util.Browser;
import dev.musicplayer.util.T;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleConsumer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Главный экран плеера. Рисуется темой ({@link PlayerTheme}); базовые размеры
 * {@link #BASE_W}×{@link #BASE_H} масштабируются настройкой окна.
 */
public class PlayerScreen extends ModScreen {

    // ===== базовые размеры (масштабируются) =====
    private static final int BASE_W = 560, BASE_H = 330;
    /**
     * ROW_H is the list row pitch: rows are drawn ROW_H-2 tall and hit 22 tall, which leaves a 2px
     * gap. VOL_BAR_W is the divisor in setVolumeFromMouse. VOL_GROUP_W is the speaker, bar and
     * percent area that mouseScrolled tests for volume changes.
     */
    private static final int ROW_H = 24, VOL_BAR_W = 64, VOL_GROUP_W = 120;

    /**
     * Selects the branch in drawBtn. BAR is never painted and only catches clicks; WAVE, CARD and
     * CHIP have their own painters; the rest share the generic switch.
     */
    private enum Kind { PRIMARY, GHOST, CIRCLE, CIRCLE_BIG, BAR, WAVE, CARD, CHIP }

    /**
     * Picks the glyph for CIRCLE buttons. On GHOST buttons, SHUFFLE, REPEAT and QUEUE also swap
     * the label for live text each frame, and HEART, LEFT and RIGHT change the layout.
     */
    private enum Icon { NONE, PLAY, PREV, NEXT, VOL, HEART, LEFT, RIGHT, LIKE, SHUFFLE, REPEAT, QUEUE, WAVE, DISLIKE }

    /** Кнопка, рисуемая темой; клики ловит невидимый {@link Button} поверх. */
    private static final class Btn {
        /**
         * Kind and bounds are fixed at construction, and the hit Button gets the same bounds, so
         * moving a button means rebuilding the widgets.
         */
        final Kind kind;
        final int x, y, w, h;
        /**
         * Label text is drawn by PRIMARY, GHOST and CHIP; circle and BAR buttons ignore it.
         */
        String label = "";
        Icon icon = Icon.NONE;
        /**
         * plat is used only by CARD and CHIP, for the platform icon and title.
         */
        Platform plat;
        /**
         * glow is an eased 0..1 hover amount kept across frames by smooth().
         */
        float glow;
        /**
         * order staggers the entrance of picker cards in cardEnter, at 60ms per step.
         */
        int order;
        /**
         * click gets the mouse X so bar buttons can map the click position to a fraction. The
         * three suppliers are polled on every frame and every click, so they can follow live
         * controller state.
         */
        DoubleConsumer click = mx -> {};
        BooleanSupplier enabled = () -> true, visible = () -> true, on = () -> false;

        Btn(Kind kind, int x, int y, int w, int h) {
            this.kind = kind;
            this.x = x; this.y = y; this.w = w; this.h = h;
        }

        boolean contains(double mx, double my) {
            // Half-open bounds: the right and bottom edges are excluded, so buttons that touch
            // never both claim one pixel.
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    // ============================================================
    private final PlayerController ctl = PlayerController.I;
    /**
     * Theme buttons of the current mode, in creation order; drawn in this order and cleared at the
     * start of every init.
     */
    private final List<Btn> btns = new ArrayList<>();
    /**
     * Re-read in every init, so settings changes take effect on the next rebuild.
     */
    private PlayerConfig pc;
    /**
     * Refreshed at the start of each draw from PlayerTheme.current(), so helper painters see the
     * live theme.
     */
    private PlayerTheme th;

    /**
     * searchBox exists only in MAIN and tokenBox only in token forms. Both are nulled in init, and
     * onKey and removed() null-check them.
     */
    private EditBox searchBox;
    /**
     * Receives the token, link or client id in the login forms; buildLogin may prefill it after
     * buildTokenForm returns.
     */
    private EditBox tokenBox;
    /** Последнее созданное поле ввода — его фон рисуем в drawField. */
    private EditBox field;
    /**
     * Bounds of the most recent styledField; drawField paints one background here, so each layout
     * can have only one styled field.
     */
    private int fx, fy, fw, fh;

    /**
     * Panel rectangle in screen pixels, centred; set in init from the scaled base size.
     */
    private int px, py, pw, ph;
    /**
     * Left column width, and the X and width of the right column, which holds the cover, lyrics
     * and controls.
     */
    private int lw, rx, rw;          // левая колонка, X и ширина правой
    /**
     * List origin X, first row Y and visible row count; page * rows + row gives an item index.
     */
    private int lx, listTop, rows;   // список
    /**
     * by is the seek bar centre line and cy the transport row centre; the draw code and scroll hit
     * tests depend on both.
     */
    private int by, cy;              // полоса перемотки и ряд кнопок
    /**
     * Cover size (0 when hidden) and the vertical band left for lyrics between the cover and the
     * seek bar.
     */
    private int coverPx, lyTop, lyBottom; // обложка и зона текста справа
    private int volGroupX, volBarX;  // позиции громкости

    /**
     * Zero-based page into items(). It is reset to 0 on every user action that changes the list,
     * and clamped in drawList when the list shrinks.
     */
    private int page = 0;
    /**
     * Switches items() to the queue and the row actions to move-up and remove.
     */
    private boolean queueMode;
    private enum Mode { PICKER, LOGIN, MAIN }
    /**
     * Mode used for the last build; tick rebuilds when modeNow() disagrees with it.
     */
    private Mode built = Mode.PICKER;
    /**
     * Set by the platform chip; modeNow() then returns PICKER even though a platform is selected.
     */
    private boolean pickerOpen;      // с MAIN вернуться к выбору площадки
    private boolean linkOpen;        // подключение аккаунта поверх (SoundCloud)
    /**
     * Compared with accountState() in tick, so linking or unlinking SoundCloud rebuilds the header
     * and account buttons.
     */
    private int accountBuilt;        // снимок состояния логина на момент постройки
    /**
     * Drag flags are set by the BAR click handlers and cleared in onRelease. addAccountMode shows
     * the Yandex token form instead of the saved list. codeBuilt records whether the login layout
     * was built while a Yandex code was pending.
     */
    private boolean draggingVolume, draggingSeek, addAccountMode, codeBuilt;
    /**
     * X just after the title, or after the platform chip when one is shown; the account name
     * starts here.
     */
    private int chipEnd;
    /**
     * Copy of the saved Yandex accounts, kept so renderLogin can count those beyond
     * MAX_ACCOUNT_ROWS.
     */
    private List<TokenStore.Account> savedAccounts = List.of();
    /**
     * The id and start time of the last track change; renderMain replays the slide-in when the id
     * differs.
     */
    private String animTrackId;
    private long animStart;
    /**
     * Seek target as a 0..1 fraction during a drag. It is shown on the bar and sent to the
     * controller only on release.
     */
    private double seekFrac;
    /**
     * Last pointer position as ints, updated in draw, onClick and onDrag. The vanilla Button
     * callbacks get no coordinates, so btn() reads the position from here.
     */
    private int mouseX, mouseY;

    /** Сигнатура того, что показано — перестраиваем виджеты при её смене. */
    private int builtSig;
    /** Y заголовка страницы. */
    private int pageHeaderY;
    /**
     * Rectangle as x, y, w, h, rewritten by renderMain each frame. A zero width makes hit() fail,
     * which turns the link off.
     */
    private final int[] artistRect = new int[4];
    private final int[] albumRect = new int[4];
    /** Кликабельные ссылки под тайтлом. */
    private Button artistHit, albumHit;

    /** Лирика: обёрнутые строки на текущей ширине (кеш до смены текста или ширины). */
    private List<LyricLine> wrappedFor;
    /**
     * One list of wrapped visual lines per lyric line, filled by ensureWrapped.
     */
    private List<List<FormattedCharSequence>> wrapped = List.of();
    /**
     * Y offset of each lyric line from the first one, in pixels, before scrolling.
     */
    private int[] tops = new int[0];
    /**
     * totalH is the full wrapped height; wrapW starts at -1 so the first ensureWrapped always
     * wraps.
     */
    private int totalH, wrapW = -1;
    /**
     * scrollPx is the eased scroll offset actually drawn. manualPx is the wheel-driven target used
     * when lyrics have no timings.
     */
    private double scrollPx = 0, manualPx = 0;
    /** Время открытия — анимация появления. */
    private final long openStart = System.nanoTime();
    /**
     * Reset in each init; it drives the fade veil in draw and the card entrance in cardEnter.
     */
    private long builtAt = openStart;
    /** dt для frame-rate-independent анимаций. */
    private long lastFrameNs; private float dt = 0.016f;
    /** Плавность hover-подсветки строк списка. */
    private final float[] rowGlow = new float[64];
    /**
     * Eased hover amount of the seek bar, making it 0..2px thicker and the knob larger.
     */
    private float seekGlow;

    /**
     * The screen reopened by onClose.
     */
    private final Screen parent;
    /**
     * Makes the first-run help check happen once per instance, on the first tick.
     */
    private boolean helpChecked;

    // ===== макет =====
    private static final int MAX_ACCOUNT_ROWS = 4; // сколько аккаунтов показать в меню входа
    /**
     * CARD_H caps the picker card height; CARD_GAP is declared here.
     */
    private static final int CARD_H = 52, CARD_GAP = 10;
    private int headerButtonsW; // ширина кнопок справа в шапке (настройки, справка, выход), чтобы статус не наезжал
    private static final int ACT_W = 16; // ширина кнопок действий в строке списка
    /**
     * Only stores the parent; all layout waits for init, when width and height are known.
     */
    public PlayerScreen(Screen parent) {
        super(Component.translatable("screen.musicplayer.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Settings are re-read here, so a change to scale or to the cover and lyrics toggles takes
        // effect on the next rebuild.
        pc = PlayerConfig.get();
        // масштаб окна из настроек; всё ниже считается от него.
        float k = pc.windowScale / 100f;
        // Asks GuiFit for a GUI size that fits the scaled panel plus a 16px margin; the same 16 is
        // subtracted from width and height below.
        GuiFit.fit(this, Math.round(BASE_W * k) + 16, Math.round(BASE_H * k) + 16);
        // Clamped to the screen. At scale 100 the panel is 560 wide unless the scaled screen is
        // narrower than 576.
        pw = Math.min(width - 16, Math.round(BASE_W * k));
        ph = Math.min(height - 16, Math.round(BASE_H * k));
        px = (width - pw) / 2;
        py = (height - ph) / 2;

        // Left column is 29% of the panel but never more than a third. At pw 560 that is min(162,
        // 186) = 162, so rx = px + 194 and rw = 560 - 162 - 46 = 352.
        lw = Math.min(Math.round(pw * 0.29f), pw / 3);
        rx = px + lw + 32;
        rw = pw - lw - 32 - 14;

        // The mode and these snapshots are taken before building, and tick compares against
        // exactly these values.
        built = modeNow();
        codeBuilt = built == Mode.LOGIN && ctl.yandexCode != null;
        builtAt = System.nanoTime();
        accountBuilt = accountState();
        // запрос поиска переживает перестройку виджетов.
        String oldQuery = searchBox != null ? searchBox.getValue() : SessionState.get().query;
        // Cleared before building so that a mode without these fields leaves them null for onKey,
        // drawField and removed.
        searchBox = null; tokenBox = null; field = null;
        btns.clear();

        // невидимые кнопки-ссылки на автора/альбом под названием трека.
        artistHit = Hit.make(() -> {
            if (ctl.current == null) return;
            // Opening the artist resets paging and leaves queue view so the new page starts at its
            // first row.
            page = 0; queueMode = false;
            ctl.openArtistOf(ctl.current);
        });
        albumHit = Hit.make(() -> {
            if (ctl.current == null) return;
            page = 0; queueMode = false;
            ctl.openAlbumOf(ctl.current);
        });
        addWidget(artistHit);
        addWidget(albumHit);

        // Each builder adds its own Btns and widgets; the header buttons come from
        // addSettingsButton, which each builder calls.
        switch (built) {
            case PICKER -> buildPicker();
            case LOGIN -> buildLogin();
            case MAIN -> buildMain(oldQuery);
        }
    }

    /** Снимок состояния аккаунта SoundCloud: 0 — нет, 1 — вход, 2 — вход + лайки. */
    private int accountState() {
        // canLike is checked first, so an account that can like reports 2 even though it is also
        // linked.
        return ctl.soundcloud.canLike() ? 2 : ctl.soundcloud.isLinked() ? 1 : 0;
    }

    /**
     * Checks in priority order: no platform or an open picker, then the link overlay, then
     * controller readiness.
     */
    private Mode modeNow() {
        if (ctl.platform == null || pickerOpen) return Mode.PICKER;
        if (linkOpen) return Mode.LOGIN; // подключение аккаунта поверх MAIN
        return ctl.ready() ? Mode.MAIN : Mode.LOGIN;
    }

    // ===== фабрика кнопок / полей =========================

    private Btn btn(Kind kind, int x, int y, int w, int h, String label, Icon icon,
                    DoubleConsumer click) {
        // The Btn is registered before its hit Button so the forwarding lambda below can search
        // btns, including this one.
        Btn b = new Btn(kind, x, y, w, h);
        b.label = label;
        b.icon = icon;
        b.click = click;
        btns.add(b);
        // The hidden Button carries no text; its bounds match the Btn, and it resolves the target
        // at click time.
        Button hit = Button.builder(Component.empty(), p -> {
            // a hidden button passes the click to the visible one sharing its spot
            Btn t = b.visible.getAsBoolean() ? b : btns.stream().filter(o -> o.visible.getAsBoolean() && o.contains(mouseX, mouseY)).findFirst().orElse(b);
            // Runs only if the target is visible and enabled at click time, and passes the stored
            // mouse X, which the BAR handlers turn into a fraction.
            if (t.visible.getAsBoolean() && t.enabled.getAsBoolean()) t.click.accept(mouseX);
        }).bounds(x, y, w, h).build();
        // Registered without rendering, so only the theme painter in drawBtn shows the button.
        addWidget(hit);
        return b;
    }

    /** Поле ввода с собственным фоном (рамка и фон рисуются в {@link #drawField}). */
    private EditBox styledField(int x, int y, int w, int h, String hint) {
        // Records the bounds for drawField; a later styledField call overwrites them.
        fx = x; fy = y; fw = w; fh = h;
        // The text is inset 6px and centred for a 9px glyph height; for h 22 it starts at y + 6.
        // The box draws no border of its own.
        EditBox box = new EditBox(font, x + 6, y + (h - 9) / 2, w - 12, 10, Component.empty());
        box.setBordered(false);
        box.setHint(Component.literal(hint));
        return box;
    }

    // ===== UI: вход и выбор площадки ======================

    private void buildLogin() {
        // Yandex has three layouts: waiting for a device code, the add-account form, and the
        // saved-account list.
        if (ctl.platform == Platform.YANDEX) {
            List<TokenStore.Account> saved = ctl.yandex.savedAccounts();
            savedAccounts = saved;
            // With no saved accounts the list would be empty, so the add form is forced on.
            if (saved.isEmpty()) addAccountMode = true;
            // codeBuilt was computed in init from a pending code, and the wait layout then
            // replaces both other forms.
            if (codeBuilt) buildCodeWait();
            else if (addAccountMode) {
                // The code-login button sits above the token form, which starts at py+112 and is
                // therefore compact.
                int cx = px + pw / 2, w = 280;
                btn(Kind.PRIMARY, cx - w / 2, py + 62, w, 24, T.get("login.code_button"), Icon.NONE,
                        p -> ctl.loginYandexByCode());
                // A null back label makes buildTokenForm skip the back button; that happens only
                // when there are no saved accounts to return to.
                buildTokenForm(T.get("login.open_yandex"),
                        "https://oauth.yandex.ru/authorize?response_type=token"
                                + "&client_id=YOUR_CLIENT_ID",
                        T.get("login.paste_hint"), ctl::submitToken,
                        saved.isEmpty() ? null : "\u2039 " + T.get("login.back_saved"),
                        () -> { addAccountMode = false; rebuildWidgets(); }, py + 112);
            } else buildAccountList(saved);
        } else if (ctl.platform == Platform.SOUNDCLOUD) {
            // Back only closes the link overlay, which returns modeNow() to MAIN.
            buildTokenForm(T.get("login.open_soundcloud"), "https://soundcloud.com/",
                    T.get("login.sc_hint"), ctl::linkSoundCloud,
                    "\u2039 " + T.get("btn.back"), () -> { linkOpen = false; rebuildWidgets(); });
        } else if (ctl.platform == Platform.SPOTIFY) {
            // Back opens the picker, because without a Spotify login there is no MAIN to return
            // to.
            buildTokenForm(T.get("login.open_spotify"), "https://developer.spotify.com/dashboard",
                    T.get("login.sp_hint"), ctl::loginSpotify,
                    "\u2039 " + T.get("btn.back"), () -> { pickerOpen = true; rebuildWidgets(); });
            // tokenBox was just set by buildTokenForm, so this prefill must come after that call.
            tokenBox.setValue(ctl.spotify.savedClientId());
        }
        // Header buttons are added last in the login layouts, so they sit after the form in btns.
        addSettingsButton();
    }

    private void buildPicker() {
        // шапка: настройки и справка
        addSettingsButton();

        // вертикальный список карточек — растягивается на ph.
        Platform[] all = Platform.values();
        // Cards span the panel with a 14px margin on each side.
        int cardW = pw - 28;
        int x0 = px + 14, y0 = py + 66;
        // The free height below the header and above the footer is split per platform and kept
        // within 40..62. With ph 330 and, say, four platforms: 230/4 = 57, so the cards are
        // min(52, 51) = 51 tall.
        int step = Math.max(40, Math.min(62, (ph - 66 - 34) / all.length));
        int cardH = Math.min(CARD_H, step - 6);
        for (int i = 0; i < all.length; i++) {
            Platform pl = all[i];
            int y = y0 + i * step;
            Btn card = btn(Kind.CARD, x0, y, cardW, cardH, "", Icon.NONE, p -> choose(pl));
            card.plat = pl;
            card.order = i;
            // Unavailable platforms still get a card; drawCard does not check enabled, but clicks
            // on it are ignored.
            card.enabled = () -> ctl.has(pl);
        }

        // назад — если площадка уже выбрана
        if (ctl.platform != null) {
            btn(Kind.GHOST, px + 14, py + ph - 28, 70, 16,
                    "\u2039 " + T.get("btn.back"), Icon.NONE,
                    p -> { pickerOpen = false; rebuildWidgets(); });
        }
    }

    private void buildSoundCloudAccountButtons(int lx, int lw) {
        // Picks one of three rows: a login button when unlinked, a logout button when likes work,
        // and otherwise logout plus a button that reopens the link screen to enable likes.
        boolean linked = ctl.soundcloud.isLinked(), canLike = ctl.soundcloud.canLike();
        if (!linked) {
            btn(Kind.GHOST, lx, py + 78, lw, 22, T.get("player.sc_login"), Icon.NONE, p -> { linkOpen = true; rebuildWidgets(); });
        } else if (canLike) {
            btn(Kind.GHOST, lx, py + 78, lw, 22, T.get("player.sc_logout"), Icon.NONE, p -> { ctl.soundcloud.logout(); rebuildWidgets(); });
        } else {
            // Splits the row with a 4px gap; the right button takes the remainder, so odd widths
            // still fill lw.
            int half = (lw - 4) / 2;
            btn(Kind.GHOST, lx, py + 78, half, 22, T.get("player.logout"), Icon.NONE, p -> { ctl.soundcloud.logout(); rebuildWidgets(); });
            btn(Kind.GHOST, lx + half + 4, py + 78, lw - half - 4, 22, T.get("player.likes"), Icon.NONE, p -> { linkOpen = true; rebuildWidgets(); });
        }
    }

    private void choose(Platform pl) {
        // This platform opens its own screen and does not change the selected platform or view
        // flags.
        if (pl == Platform.LUNIFY) { Game.open(new RadioScreen(this)); return; }
        // Clears every overlay and view flag so the new platform starts on its main or login view
        // at page 0.
        pickerOpen = false; linkOpen = false; page = 0; queueMode = false; addAccountMode = false;
        ctl.selectPlatform(pl);
        rebuildWidgets();
    }

    /** Список сохранённых аккаунтов Яндекса. */
    private void buildAccountList(List<TokenStore.Account> saved) {
        // The row is 280 wide: the main button plus a 4px gap and a forget button ACT_W + 8 wide.
        int cx = px + pw / 2, w = 280, xBtn = ACT_W + 8, gap = 4, mainW = w - xBtn - gap;
        int left = cx - w / 2;
        int y = py + 56;
        // At most MAX_ACCOUNT_ROWS rows; renderLogin shows how many more are hidden.
        int n = Math.min(MAX_ACCOUNT_ROWS, saved.size());
        for (int i = 0; i < n; i++) {
            var a = saved.get(i);
            // Trimmed 16px short of the button so the name does not touch the edge.
            String label = font.plainSubstrByWidth(a.displayName(), mainW - 16);
            btn(Kind.PRIMARY, left, y, mainW, 20, label, Icon.NONE, p -> ctl.loginSaved(a));
            // Forgetting rebuilds at once so the list and the "more" count reflect the removal.
            btn(Kind.GHOST, left + mainW + gap, y, xBtn, 20, "x", Icon.NONE, p -> { ctl.yandex.forgetAccount(a); rebuildWidgets(); });
            y += 26;
        }

        // Placed 6px under the last row, so its Y depends on how many rows were shown.
        btn(Kind.GHOST, left, y + 6, w, 20, "+ " + T.get("login.add_account"), Icon.NONE,
                p -> { addAccountMode = true; rebuildWidgets(); });
    }

    /** Кнопка-ссылка + поле токена + подтверждение + (опц.) назад. */
    private void buildTokenForm(String openLabel, String openUrl, String hint,
                                java.util.function.Consumer<String> submit,
                                String backLabel, Runnable back) {
        // The default top, py+92, yields the non-compact PRIMARY layout.
        buildTokenForm(openLabel, openUrl, hint, submit, backLabel, back, py + 92);
    }

    private void buildTokenForm(String openLabel, String openUrl, String hint,
                                java.util.function.Consumer<String> submit,
                                String backLabel, Runnable back, int top) {
        int cx = px + pw / 2, w = 280;
        // Any top lower than the default switches to GHOST styling and tighter steps of 26, 54 and
        // 82 instead of 46, 76 and 122.
        boolean compact = top > py + 92;
        Kind kind = compact ? Kind.GHOST : Kind.PRIMARY;
        btn(kind, cx - w / 2, top, w, 20,
                "1. " + openLabel, Icon.NONE, p -> Browser.open(openUrl));

        tokenBox = styledField(cx - w / 2, top + (compact ? 26 : 46), w, 22, hint);
        // A large limit, since pasted tokens and links can be long.
        tokenBox.setMaxLength(4096);
        // Marks this box as the one drawField paints behind.
        field = tokenBox;
        addRenderableWidget(tokenBox);

        btn(kind, cx - w / 2, top + (compact ? 54 : 76), w, 20,
                "2. " + T.get("login.confirm"), Icon.NONE, p -> submit.accept(tokenBox.getValue()));
        if (back != null)
            btn(Kind.GHOST, cx - w / 2, top + (compact ? 82 : 122), w, 18,
                    backLabel, Icon.NONE, p -> back.run());
    }

    /** Ожидание входа по коду Яндекса: открыть ссылку, скопировать код, отмена. */
    private void buildCodeWait() {
        // The buttons read ctl.yandexCode at click time and do nothing if the code was cleared in
        // the meantime.
        int cx = px + pw / 2, w = 280;
        btn(Kind.PRIMARY, cx - w / 2, py + 144, w, 20,
                T.get("login.code_reopen"), Icon.NONE, p -> {
                    var c = ctl.yandexCode;
                    if (c != null) Browser.open(c.url());
                });
        btn(Kind.GHOST, cx - w / 2, py + 168, w, 18,
                T.get("login.code_copy"), Icon.NONE, p -> {
                    var c = ctl.yandexCode;
                    if (c != null) PlayerController.copyToClipboard(c.userCode());
                });
        btn(Kind.GHOST, cx - w / 2, py + 190, w, 18,
                "\u2039 " + T.get("login.code_cancel"), Icon.NONE, p -> ctl.cancelYandexCode());
    }

    // ===== UI: главный плеер ==============================

    private void addSettingsButton() {
        String l = T.get("settings");
        // Buttons are laid out right to left from the panel edge, and headerButtonsW accumulates
        // their widths so the status and account text stop before them.
        int w = font.width(l) + 16;
        btn(Kind.GHOST, px + pw - 12 - w, py + 5, w, 16, l, Icon.NONE, p -> Game.open(HudConfigScreen.playerTab(this)));
        headerButtonsW = w;
        // «?» — справка
        int hw = 16;
        // Help sits 4px left of Settings; headerButtonsW is updated after it.
        btn(Kind.GHOST, px + pw - 12 - w - 4 - hw, py + 5, hw, 16, "?", Icon.NONE, p -> Game.open(new HelpScreen(this)));
        headerButtonsW = w + 4 + hw;
        // name bar: «Lunify Music  ·  <account>» + chip площадки
        int titleEnd = px + 14 + font.width("☾ Lunify Music");
        chipEnd = titleEnd;
        // The chip is left out in the picker, where the cards already show every platform.
        if (built != Mode.PICKER && ctl.platform != null) {
            Platform pl = ctl.platform;
            int cw = font.width(pl.title()) + 28;
            int cx = titleEnd + 8;
            Btn chip = btn(Kind.CHIP, cx, py + 5, cw, 16, pl.title(), Icon.NONE, p -> {
                pickerOpen = true; rebuildWidgets();
            });
            chip.plat = pl;
            chipEnd = cx + cw;
        }
        // выйти
        var ap = ctl.active();
        // Logout appears only in MAIN, for platforms that need a login, or for SoundCloud once an
        // account is linked.
        boolean scLinked = ap == ctl.soundcloud && ctl.soundcloud.isLinked();
        if (built == Mode.MAIN && ap != null && (ap.platform().needsLogin || scLinked)) {
            String out = T.get("player.logout");
            int ow = font.width(out) + 16;
            btn(Kind.GHOST, px + pw - 12 - headerButtonsW - 4 - ow, py + 5, ow, 16, out, Icon.NONE, p -> {
                // Logout does not rebuild here; the mode or account change is caught by tick on
                // its next check.
                page = 0; queueMode = false; addAccountMode = false; ctl.logout();
            });
            headerButtonsW += 4 + ow;
        }
    }

    /** Основной макет: слева поиск и список, справа обложка, лирика и управление. */
    private void buildMain(String oldQuery) {
        // Header first, so headerButtonsW is known when the status is drawn.
        addSettingsButton();

        lx = px + 12;

        // поиск: поле и кнопка «Найти» справа
        int sbW = 50;
        var ap = ctl.active();
        // Decides whether the liked button gets a heart icon.
        boolean likes = ap.supportsLikes();
        // The field leaves room for the Find button plus a 4px gap; its hint depends on the
        // platform.
        searchBox = styledField(lx, py + 34, lw - sbW - 4, 18, T.get(ctl.platform == Platform.LOCAL ? "player.search_local" : "player.search"));
        searchBox.setMaxLength(100);
        // A null stored query becomes empty.
        searchBox.setValue(oldQuery == null ? "" : oldQuery);
        field = searchBox;
        addRenderableWidget(searchBox);
        btn(Kind.PRIMARY, lx + lw - sbW, py + 34, sbW, 18, T.get("player.find"), Icon.NONE,
                p -> doSearch());

        int qW = 66;
        // Liked loads into the normal list, so queue mode is left and paging resets.
        btn(Kind.GHOST, lx, py + 56, lw - qW - 4, 18, ap.likedLabel(),
                likes ? Icon.HEART : Icon.NONE,
                p -> { page = 0; queueMode = false; ctl.loadLiked(); });
        // Toggles queue view without rebuilding directly; tick notices the viewSig change.
        btn(Kind.GHOST, lx + lw - qW, py + 56, qW, 18,
                T.get("player.queue"), Icon.QUEUE,
                p -> { page = 0; queueMode = !queueMode; });

        // строка под поиском — своя у каждой площадки
        if (ctl.platform == Platform.YANDEX) {
            btn(Kind.WAVE, lx, py + 78, lw, 22, "", Icon.WAVE, p -> {
                page = 0; queueMode = false; ctl.toggleWave(); });
        } else if (ctl.platform == Platform.SOUNDCLOUD) {
            buildSoundCloudAccountButtons(lx, lw);
        } else if (ctl.platform == Platform.LOCAL) {
            int half = (lw - 4) / 2;
            btn(Kind.GHOST, lx, py + 78, half, 22, T.get("player.folder"), Icon.NONE,
                    p -> ctl.openLocalFolder());
            btn(Kind.GHOST, lx + half + 4, py + 78, lw - half - 4, 22, T.get("player.refresh"), Icon.NONE,
                    p -> ctl.local.refresh());
        }

        // заголовок страницы и вкладки
        builtSig = viewSig();
        int top = py + 106;
        var pg = ctl.page();
        pageHeaderY = top;
        // When browsing a page there is a back button and, if it has tracks, a play-all button;
        // the tabs move down 22px.
        if (pg != null) {
            btn(Kind.GHOST, lx, top, 54, 18, "\u2039 " + T.get("btn.back"), Icon.NONE, p -> ctl.back());
            if (!pg.tracks().isEmpty()) btn(Kind.PRIMARY, lx + lw - 74, top, 74, 18,
                    "\u25B6 " + T.get("browse.play_all"), Icon.NONE, p -> ctl.playAll(ctl.page()));
            top += 22;
        }
        var tabs = visibleTabs();
        if (!tabs.isEmpty()) {
            // Tabs go in two columns of 18px rows; top advances by ceil(n/2) rows plus 2. Five
            // tabs take 3 rows, so the list starts 56px lower.
            int cols = 2, tw = (lw - 2) / cols;
            for (int i = 0; i < tabs.size(); i++) {
                var tb = tabs.get(i);
                Btn b = btn(Kind.GHOST, lx + (i % cols) * (tw + 2), top + (i / cols) * 18, tw, 16,
                        tabLabel(tb), Icon.NONE, p -> {
                            ctl.tab = tb; page = 0;
                            if (tb == PlayerController.Tab.STATIONS) ctl.loadStations();
                        });
                b.on = () -> ctl.tab == tb;
            }
            top += ((tabs.size() + cols - 1) / cols) * 18 + 2;
        }

        // строки списка
        listTop = top;
        int listBottom = py + ph - 34;
        // At least one row. With no page header or tabs, listTop is py+106 and listBottom py+296
        // at ph 330, so 190/24 gives 7 rows.
        rows = Math.max(1, (listBottom - listTop) / ROW_H);
        for (int i = 0; i < rows; i++) {
            final int row = i;
            int ry = listTop + i * ROW_H;

            // тело строки — играть
            rowButton(lx, ry, lw - 32 - 4, () -> {
                // The index is computed at click time from the current page, so the same hidden
                // button serves a different item on each page.
                int idx = page * rows + row;
                if (queueMode) { ctl.playQueued(idx);
                } else if (waveShown()) { ctl.playWaveIndex(idx);
                } else {
                    // The list is fetched at click time; clicks past its end do nothing.
                    List<?> list = items();
                    if (idx >= list.size()) return;
                    Object item = list.get(idx);
                    if (item instanceof MusicEntity en) {
                        // Stations start playback directly; other entities open as a page.
                        if (en.kind() == MusicEntity.Kind.STATION) ctl.startStation(en);
                        else ctl.open(en);
                    } else {
                        var pageNow = ctl.page();
                        // Identity check: if the shown list is the page's own track list, play
                        // from it; otherwise play from the search results.
                        List<Track> source = pageNow != null && pageNow.tracks() == list
                                ? pageNow.tracks() : ctl.results;
                        ctl.playFrom(source, idx);
                    }
                }
            });
            // «+» — в очередь, в очереди «^» — выше
            rowButton(lx + lw - 32 - 2, ry, 16, () -> {
                int idx = page * rows + row;
                if (queueMode) ctl.queueMoveUp(idx);
                else if (trackAt(idx) != null) ctl.addToQueue(trackAt(idx));
            });
            // «>» — играть следующим, в очереди «x» — убрать
            rowButton(lx + lw - 16, ry, 16, () -> {
                int idx = page * rows + row;
                if (queueMode) ctl.queueRemove(idx);
                else if (trackAt(idx) != null) ctl.playNext(trackAt(idx));
            });
        }

        // ┌ пагинация ---------------------------------------
        Btn prevPage = btn(Kind.GHOST, lx, py + ph - 28, 34, 18, "", Icon.LEFT,
                p -> page = Math.max(0, page - 1));
        // The suppliers are polled each frame, so the arrows dim as the list or the page changes.
        prevPage.enabled = () -> page > 0;
        Btn nextPage = btn(Kind.GHOST, lx + lw - 34, py + ph - 28, 34, 18, "", Icon.RIGHT,
                p -> page = Math.min(maxPage(), page + 1));
        nextPage.enabled = () -> page < maxPage();

        // ┌ правая колонка ---------------------------------
        coverPx = pc.showCover ? Math.min(pc.coverPx, Math.max(40, ph - 190)) : 0;
        by = py + ph - 62;
        cy = py + ph - 24;
        // Lyrics start under the cover, or under a 44px text block when the cover is small or off.
        lyTop = py + 30 + Math.max(coverPx, 44) + 10;
        lyBottom = by - 12;
        if (pc.showLyrics) {
            // The shift row takes 26px above the seek bar, so the lyrics band ends 32px above it
            // instead of 12.
            lyBottom = by - 32;           // под сдвиг появляется полоса с +/-
            buildLyricsRow(by - 26);
        }

        // полоса перемотки — невидимая кнопка: клик начинает перемотку, drag двигает ползунок
        Btn seek = btn(Kind.BAR, rx, by - 6, rw, 14, "", Icon.NONE, p -> {
            Track t = ctl.current;
            if (t != null) { draggingSeek = true; seekFrac = clamp01((p - rx) / (double) rw); }
        });
        // Disabled with no track or while idle, so no drag starts without a position to seek.
        seek.enabled = () -> ctl.current != null && !ctl.idle;

        // ┌ ряд кнопок под полосой --------------------------
        int mw1 = 64, mw2 = 84, mgap = 6;
        // Centres the shuffle and repeat pair, 64 + 6 + 84 px wide, under the bar.
        int mx0 = rx + (rw - mw1 - mw2 - mgap) / 2;
        btn(Kind.GHOST, mx0, by + 8, mw1, 12, "", Icon.SHUFFLE, p -> ctl.toggleShuffle());
        btn(Kind.GHOST, mx0 + mw1 + mgap, by + 8, mw2, 12, "", Icon.REPEAT, p -> ctl.cycleRepeat());

        // Hidden and disabled for tracks the controller cannot like; the hidden Button still
        // exists and forwards clicks as described in btn.
        Btn like = btn(Kind.CIRCLE, rx + rw - 18, py + 32, 18, 18, "", Icon.LIKE,
                p -> ctl.toggleLike());
        like.enabled = () -> ctl.canLike(ctl.current);
        like.visible = () -> ctl.canLike(ctl.current);
        // dislike левее лайка — только в радио-режиме
        Btn dis = btn(Kind.CIRCLE, rx + rw - 40, py + 32, 18, 18, "", Icon.DISLIKE,
                p -> ctl.waveDislike());
        dis.enabled = () -> ctl.current != null && ctl.waveActive;
        dis.visible = () -> ctl.waveActive;

        // транспорт
        int groupCx = rx + (rw - 120) / 2;
        int x = groupCx - 82;
        // Prev, play and next need only a track; the seek-by buttons also need playback not to be
        // idle.
        BooleanSupplier hasTrack = () -> ctl.current != null;
        BooleanSupplier playing = () -> ctl.current != null && !ctl.idle;
        // btn returns the Btn, so enabled is attached inline.
        btn(Kind.GHOST, x, cy - 9, 30, 18, "-10", Icon.NONE, p -> ctl.seekBy(-10_000L)).enabled = playing;
        x += 38;
        btn(Kind.CIRCLE, x, cy - 11, 22, 22, "", Icon.PREV, p -> ctl.prev()).enabled = hasTrack;
        x += 30;
        btn(Kind.CIRCLE_BIG, x, cy - 14, 28, 28, "", Icon.PLAY, p -> ctl.togglePause()).enabled = hasTrack;
        x += 36;
        btn(Kind.CIRCLE, x, cy - 11, 22, 22, "", Icon.NEXT, p -> ctl.next()).enabled = hasTrack;
        x += 30;
        btn(Kind.GHOST, x, cy - 9, 30, 18, "+10", Icon.NONE, p -> ctl.seekBy(10_000L)).enabled = playing;

        // ┌ громкость — самая правая: кнопка-динамик + полоса + %
        volGroupX = rx + rw - VOL_GROUP_W;
        btn(Kind.CIRCLE, volGroupX, cy - 9, 18, 18, "", Icon.VOL, p -> ctl.toggleMute());
        volBarX = volGroupX + 24;
        // Clicking sets the volume at once and starts a drag that onDrag continues.
        btn(Kind.BAR, volBarX, cy - 7, VOL_BAR_W, 14, "", Icon.NONE,
                p -> { draggingVolume = true; setVolumeFromMouse(p); });
    }

    /** Невидимая кнопка строки. */
    private void rowButton(int x, int y, int w, Runnable action) {
        // Rows are hit 22 tall, matching the drawn ROW_H-2, and are never rendered.
        Button b = Button.builder(Component.empty(), p -> action.run()).bounds(x, y, w, 22).build();
        addWidget(b);
    }

    /**
     * Source priority: queue, then wave, then an open page, then the platform's tab lists, and
     * search results last.
     */
    private List<?> items() {
        if (queueMode) return ctl.queueSnapshot();
        if (waveShown()) return ctl.waveSnapshot();
        var pg = ctl.page();
        if (pg != null) {
            // A page with only one kind of content returns that kind; with both, the ALBUMS tab
            // shows entities and any other tab shows tracks.
            if (pg.tracks().isEmpty()) return pg.entities();
            if (pg.entities().isEmpty()) return pg.tracks();
            return ctl.tab == PlayerController.Tab.ALBUMS ? pg.entities() : pg.tracks();
        }
        if (ctl.platform == Platform.YANDEX) return switch (ctl.tab) {
            case ARTISTS -> ctl.artists;
            case ALBUMS -> ctl.albums;
            case PLAYLISTS -> ctl.playlists;
            case STATIONS -> ctl.stations;
            default -> ctl.results;
        };
        if (ctl.platform == Platform.SPOTIFY) return switch (ctl.tab) {
            case PLAYLISTS -> ctl.playlists;
            default -> ctl.results;
        };
        return ctl.results;
    }

    /** Трек под курсором */
    private Track hoveredTrack() {
        // Null outside the list area; otherwise maps the pointer row to an index on the current
        // page.
        if (mouseX < lx || mouseX >= lx + lw || mouseY < listTop || mouseY >= listTop + rows * ROW_H) return null;
        return trackAt(page * rows + (mouseY - listTop) / ROW_H);
    }

    private Track trackAt(int idx) {
        List<?> list = items();
        // Null for out-of-range indexes and for rows that hold entities.
        return idx >= 0 && idx < list.size() && list.get(idx) instanceof Track t ? t : null;
    }

    private List<PlayerController.Tab> visibleTabs() {
        // Tabs exist only for Yandex and Spotify, and never in queue or wave view.
        if (queueMode || waveShown()
                || (ctl.platform != Platform.YANDEX && ctl.platform != Platform.SPOTIFY)) return List.of();
        var pg = ctl.page();
        // Inside a page, tabs appear only when it has both tracks and entities to switch between.
        if (pg != null) return !pg.tracks().isEmpty() && !pg.entities().isEmpty()
                ? List.of(PlayerController.Tab.TRACKS, PlayerController.Tab.ALBUMS) : List.of();
        if (ctl.platform == Platform.SPOTIFY)
            return List.of(PlayerController.Tab.TRACKS, PlayerController.Tab.PLAYLISTS);
        return List.of(PlayerController.Tab.TRACKS, PlayerController.Tab.ARTISTS,
                PlayerController.Tab.ALBUMS, PlayerController.Tab.PLAYLISTS,
                PlayerController.Tab.STATIONS);
    }

    private String tabLabel(PlayerController.Tab tb) {
        // Inside an artist or album page the track tab reads as popular tracks rather than tracks.
        boolean inPage = ctl.page() != null;
        return switch (tb) {
            case TRACKS -> T.get(inPage ? "browse.popular" : "browse.tracks");
            case ARTISTS -> T.get("browse.artists");
            case ALBUMS -> T.get("browse.albums");
            case PLAYLISTS -> T.get("browse.playlists");
            case STATIONS -> T.get("browse.stations");
        };
    }

    /** Сигнатура вида: при её смене виджеты перестраиваются. */
    private int viewSig() {
        // The open page's identity, the tab count and the queue and wave flags are folded into one
        // int; toggling the queue adds 1 and the wave view adds 2. Any difference makes tick
        // rebuild.
        return System.identityHashCode(ctl.page()) * 31 + visibleTabs().size() * 7
                + (queueMode ? 1 : 0) + (waveShown() ? 2 : 0);
    }

    private boolean waveShown() {
        // The wave list is shown only while the wave runs and its view is selected.
        return ctl.waveActive && ctl.waveView;
    }

    /**
     * Persists the query to the session and marks it dirty before searching, so it survives
     * reopening.
     */
    private void doSearch() {
        if (searchBox == null) return;
        page = 0;
        SessionState.get().query = searchBox.getValue();
        SessionState.markDirty();
        ctl.search(searchBox.getValue());
    }

    private int maxPage() {
        // Index of the last page. With 15 items and 7 rows, 14/7 = 2, so pages run 0..2; an empty
        // list gives 0.
        return Math.max(0, (items().size() - 1) / Math.max(1, rows));
    }

    private void setVolumeFromMouse(double mx) {
        // Maps the pointer X along the bar to 0..1: 32px into the 64px bar sets 0.5, and positions
        // outside are clamped.
        ctl.setVolume((float) clamp01((mx - volBarX) / (double) VOL_BAR_W));
    }

    private static boolean hit(int mx, int my, int x, int y, int w, int h) {
        // The w > 0 check makes a zero-width rectangle never match; renderMain relies on it to
        // turn links off.
        return w > 0 && mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static void setRect(int[] r, int x, int y, int w, int h) {
        r[0] = x; r[1] = y; r[2] = w; r[3] = h;
    }

    @Override
    protected boolean onClick(double ex, double ey, int button, boolean doubleClick) {
        // Coordinates are stored first because the hidden Buttons that super dispatches to read
        // them.
        mouseX = (int) ex; mouseY = (int) ey;
        if (built == Mode.MAIN && ctl.current != null) {
            // The link rectangles are checked before the widgets so the text links win over
            // buttons under them.
            if (hit(mouseX, mouseY, artistRect[0], artistRect[1], artistRect[2], artistRect[3])) {
                page = 0; queueMode = false; ctl.openArtistOf(ctl.current); return true;
            }
            if (hit(mouseX, mouseY, albumRect[0], albumRect[1], albumRect[2], albumRect[3])) {
                page = 0; queueMode = false; ctl.openAlbumOf(ctl.current); return true;
            }
        }
        return super.onClick(ex, ey, button, doubleClick);
    }

    private static double clamp01(double v) { return Math.max(0, Math.min(1, v)); }

    @Override
    public void removed() {
        // Saves the search text even when closed without searching, then undoes the GUI sizing
        // from init.
        if (searchBox != null) { SessionState.get().query = searchBox.getValue(); SessionState.markDirty(); }
        GuiFit.restore();
        super.removed();
    }

    @Override
    public void tick() {
        // The help screen is shown once ever, tracked by a session flag; return skips the rebuild
        // checks on that tick.
        if (!helpChecked) { helpChecked = true; var st = SessionState.get();
            if (!st.helpSeen) { st.helpSeen = true; SessionState.markDirty(); Game.open(new HelpScreen(this)); return; } }
        int account = accountState();
        // The link overlay closes by itself once the SoundCloud account state changes, such as
        // after a successful link.
        if (linkOpen && account != accountBuilt) linkOpen = false; // подключился аккаунт — вернуть основной MAIN
        // A pending code counts only in LOGIN, matching how codeBuilt is computed in init.
        boolean codeNow = ctl.yandexCode != null && built == Mode.LOGIN;
        // Rebuilds on a mode, account or code change, or in MAIN when the view signature moved.
        if (modeNow() != built || account != accountBuilt || codeNow != codeBuilt
                || (built == Mode.MAIN && viewSig() != builtSig)) rebuildWidgets();
    }

    @Override
    protected boolean onDrag(double ex, double ey, int button, double dragX, double dragY) {
        mouseX = (int) ex; mouseY = (int) ey;
        // A volume drag updates the controller on every move; a seek drag only moves the preview
        // fraction.
        if (draggingVolume) { setVolumeFromMouse(mouseX); return true; }
        if (draggingSeek) { seekFrac = clamp01((mouseX - rx) / (double) rw); return true; }
        return super.onDrag(ex, ey, button, dragX, dragY);
    }

    @Override
    protected boolean onRelease(double ex, double ey, int button) {
        // The volume drag ends on any release; the seek drag commits here. A fraction of 0.25 on a
        // 200000ms track seeks to 50000ms.
        draggingVolume = false;
        if (draggingSeek) {
            draggingSeek = false;
            Track t = ctl.current;
            if (t != null) ctl.seekTo((long) (seekFrac * t.durationMs()));
            return true;
        }
        return super.onRelease(ex, ey, button);
    }

    @Override
    public boolean mouseScrolled(double mx0, double my0, double sx, double sy) {
        // Uses the last stored pointer position rather than the event coordinates.
        double mx = mouseX, my = mouseY;
        if (built == Mode.MAIN) {
            // Within 12px of the transport row over the volume group, each notch changes volume by
            // 5%, up for positive sy.
            if (mx >= volGroupX && mx < volGroupX + VOL_GROUP_W && my >= cy - 12 && my < cy + 12) {
                ctl.changeVolume(sy > 0 ? 0.05f : -0.05f); return true;
            }
            // Anywhere left of the right column, the wheel pages the list: scrolling down goes to
            // the next page.
            if (mx < rx - 8) {
                if (sy < 0) page = Math.min(maxPage(), page + 1);
                else if (sy > 0) page = Math.max(0, page - 1);
                return true;
            }
        }
        int viewH = lyBottom - lyTop;
        // Otherwise the wheel moves the manual lyrics offset by 30px per notch, kept between 0 and
        // the overflow height.
        manualPx = Math.max(0, Math.min(Math.max(0, totalH - viewH), manualPx - sy * 30));
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    protected boolean onKey(KeyInput event) {
        int key = event.key();
        boolean searching = searchBox != null && searchBox.isFocused();
        // While a field has focus, keys go to it, so hotkeys and Delete cannot fire during typing.
        boolean typing = searching || (tokenBox != null && tokenBox.isFocused());
        if (typing) {    //enter в поиск - ищем
            // Enter is handled only in the search box; the token forms use their confirm button.
            if (searching && (key == Keys.ENTER || key == Keys.KP_ENTER)) { doSearch(); return true; }
            return super.onKey(event);
        }
        // Delete над локальным треком — убрать его из списка
        if (key == Keys.DELETE && ctl.platform == Platform.LOCAL && !queueMode) {
            Track hovered = hoveredTrack();
            if (hovered != null) { ctl.removeLocal(hovered); return true; }
        }
        // хоткеи мода; транспортные — только в основном режиме
        var a = Hotkeys.actionFor(event);
        // The open-player hotkey toggles: pressed here it closes the screen.
        if (a == Hotkeys.Action.OPEN_PLAYER) { onClose(); return true; }
        // Transport hotkeys work only in MAIN; the others work in any mode.
        if (a != null && (built == Mode.MAIN || !a.isTransport())) {
            Hotkeys.perform(a, this);
            return true;
        }
        return super.onKey(event);
    }

    // ===== рисовка ========================================

    @Override
    protected void draw(Canvas g, int mx, int my, float delta) {
        mouseX = mx;
        mouseY = my;
        // dt для frame-rate-independent аним
        long frameNs = System.nanoTime();
        // dt is capped at 0.1s so a stall does not jump the eased values; the first frame uses
        // 16ms.
        dt = lastFrameNs == 0 ? 0.016f : Math.min(0.1f, (frameNs - lastFrameNs) / 1_000_000_000f);
        lastFrameNs = frameNs;
        th = PlayerTheme.current();
        int r = th.radius;

        th.window(g, px, py, pw, ph);
        // A thin translucent divider under the header row.
        g.fill(px + 10, py + 24, px + pw - 10, py + 25, PlayerTheme.argb(0xFFFFFF, 16));
        String title = "☾ Lunify Music";
        g.text(font, title, px + 14, py + 9, th.accent);
        int leftEnd = chipEnd;
        var ap = ctl.active();
        String acc = ap != null && built != Mode.PICKER ? ap.accountName() : "";
        if (!acc.isEmpty()) {
            // The account name gets the space between the chip and the header buttons, at least
            // 30px, and is cut with an ellipsis.
            int accRoom = Math.max(30, px + pw - 12 - headerButtonsW - 8 - (chipEnd + 6) - 10);
            String shownAcc = ellipsize("\u00b7 " + acc, accRoom);
            g.text(font, shownAcc, chipEnd + 6, py + 9, 0xFF6E6E7C);
            leftEnd = chipEnd + 6 + font.width(shownAcc);
        }
        // drawShortStatus returns false when the text did not fit; the long box is then drawn last
        // so it sits above everything.
        boolean longStatus = !drawShortStatus(g, leftEnd);

        switch (built) {
            case PICKER -> renderPicker(g);
            case LOGIN -> renderLogin(g);
            case MAIN -> renderMain(g);
        }

        // ссылки автора/альбома — только в основном режиме и если трек есть
        boolean mainNow = built == Mode.MAIN && ctl.current != null;
        // Positions or hides the link widgets using the rectangles renderMain just wrote.
        Hit.place(artistHit, artistRect, mainNow);
        Hit.place(albumHit, albumRect, mainNow);

        // поверх фона — поля, кнопки и виджеты
        drawField(g);
        for (Btn b : btns) drawBtn(g, b);
        if (!transitioning()) drawWidgets(g, mx, my, delta);
        if (longStatus) drawLongStatus(g);

        // после перестройки — затухающая вуаль над содержимым
        float shown = Math.min(1f, (System.nanoTime() - builtAt) / 180_000_000f);
        if (!transitioning() && shown < 1f && built != Mode.PICKER) {
            PlayerTheme.rrect(g, px, py + 26, pw, ph - 26, r,
                    PlayerTheme.argb(th.panelTop, Math.round(200 * (1f - shown) * (1f - shown))));
        }
    }

    /** Плавно приближает значение к 1 (on) или 0 с учётом dt, без рывков. */
    private float smooth(float current, boolean on) {
        // Exponential approach with factor 1 - exp(-16*dt); at dt 0.016 each frame closes about
        // 23% of the gap, whatever the frame rate.
        return current + ((on ? 1f : 0f) - current) * (1f - (float) Math.exp(-dt * 16f));
    }

    /** Смешивает два цвета, результат непрозрачный. */
    private static int blend(int from, int to, float t) {
        // The alpha is forced opaque whatever the inputs carried.
        return 0xFF000000 | PlayerTheme.mix(from, to, t);
    }

    /** Умножает alpha ARGB на k (0..1). */
    private static int fade(int argb, float k) {
        // Scales only the alpha byte, with k clamped: alpha 0x80 at k 0.5 becomes 64.
        return (Math.round((argb >>> 24) * Math.max(0f, Math.min(1f, k))) << 24) | (argb & 0xFFFFFF);
    }

    private void drawField(Canvas g) {
        if (field == null) return;
        // A 1px border, accent-coloured while the field has focus.
        int br = Math.min(th.radius, 4);
        PlayerTheme.rrect(g, fx - 1, fy - 1, fw + 2, fh + 2, br + 1,
                field.isFocused() ? th.accent : th.trackBg);
        PlayerTheme.rrect(g, fx, fy, fw, fh, br, th.fieldBg);
    }

    /** Режет строку по пикселям, ставит «…» */
    private String ellipsize(String text, int maxW) {
        // Text that fits returns unchanged; otherwise it is cut to leave room for the ellipsis,
        // with trailing spaces stripped.
        if (font.width(text) <= maxW) return text;
        String dots = "…";
        return font.plainSubstrByWidth(text, Math.max(0, maxW - font.width(dots))).stripTrailing() + dots;
    }

    /** Текст статуса; при загрузке трека — с процентом. */
    private String statusText() {
        String st = ctl.status;
        if (st.isEmpty()) return st;
        int pct = ctl.loadingPercent();
        // The percent is appended only when the status is exactly the track-loading message and
        // the controller reports a percent of 0 or more.
        if (pct >= 0 && st.equals(T.get("status.loading_track"))) st += " " + pct + "%";
        return st;
    }

    private boolean drawShortStatus(Canvas g, int leftEnd) {
        String st = statusText();
        // An empty status counts as drawn, so no long box appears.
        if (st.isEmpty()) return true;
        int rightEdge = px + pw - 12 - headerButtonsW - 8;
        // The status is right-aligned before the header buttons; room is at least 40px even when
        // the account text is long.
        int room = Math.max(40, rightEdge - leftEnd - 10);
        if (font.width(st) > room) return false; // не влезает — покажем длинным блоком
        g.text(font, st, rightEdge - font.width(st), py + 9, 0xFFE0AF68);
        return true;
    }

    private void drawLongStatus(Canvas g) {
        String st = statusText();
        if (st.isEmpty()) return;
        // The long form wraps to pw - 40 and shows at most 3 lines in a box above the panel, never
        // above y = 2.
        List<FormattedCharSequence> lines = font.split(Component.literal(st), pw - 40);
        int shown = Math.min(3, lines.size());
        int boxH = shown * (font.lineHeight + 1) + 6;
        int boxY = Math.max(2, py - boxH - 4);
        PlayerTheme.rrect(g, px + 14, boxY, pw - 28, boxH, 4, PlayerTheme.argb(0x000000, 200));
        for (int i = 0; i < shown; i++)
            g.text(font, lines.get(i), px + 20, boxY + 4 + i * (font.lineHeight + 1), 0xFFE0AF68);
    }

    // ===== экраны ==========================================

    private void renderPicker(Canvas g) {
        // Static text only; the picker's cards and buttons are drawn by drawBtn.
        int cx = px + pw / 2;
        center(g, T.get("picker.title"), cx, py + 34, 0xFFFFFFFF);
        center(g, T.get("picker.sub"), cx, py + 46, 0xFF6E6E7C);
        center(g, T.get("picker.privacy"), cx, py + ph - 20, 0xFF6E6E7C);
    }

    /**
     * Mirrors buildLogin: the text Y values are placed between the button rows that builder
     * created.
     */
    private void renderLogin(Canvas g) {
        int cx = px + pw / 2;
        if (ctl.platform == Platform.SOUNDCLOUD) {
            center(g, T.get("login.sc_title"), cx, py + 34, 0xFFFFFFFF);
            center(g, T.get("login.sc_1"), cx, py + 50, 0xFFB4B4C0);
            center(g, T.get("login.sc_2"), cx, py + 62, 0xFFB4B4C0);
            center(g, T.get("login.sc_privacy"), cx, py + 198, 0xFF6E6E7C);
            return;
        }
        if (ctl.platform == Platform.SPOTIFY) {
            center(g, T.get("login.sp_title"), cx, py + 30, 0xFFFFFFFF);
            center(g, T.get("login.sp_1"), cx, py + 44, 0xFFB4B4C0);
            center(g, "Redirect URI: http://127.0.0.1:43821/callback", cx, py + 56, 0xFFFFFFFF);
            center(g, T.get("login.sp_2"), cx, py + 68, 0xFFB4B4C0);
            center(g, T.get("login.sp_3"), cx, py + 80, 0xFFB4B4C0);
            center(g, T.get("login.sp_privacy"), cx, py + 198, 0xFF6E6E7C);
            return;
        }
        if (ctl.platform != Platform.YANDEX) return;
        // The code view is chosen when a code is pending even if init built another layout; tick
        // rebuilds on the next check.
        if (addAccountMode || ctl.yandexCode != null) {
            // экран входа: код Яндекса / ввод токена
            center(g, T.get("login.ya_title"), cx, py + 34, 0xFFFFFFFF);
            var code = ctl.yandexCode;
            if (code != null) {
            center(g, T.get("login.code_1"), cx, py + 50, 0xFFB4B4C0);
            center(g, T.get("login.code_2"), cx, py + 62, 0xFFB4B4C0);
                // The code is drawn 2.5x larger, so its position is divided by k inside the scaled
                // pose: for cx 300 and a 40px wide code, x = (300 - 50)/2.5 = 100.
                String shown = code.userCode().toUpperCase(Locale.ROOT);
                float k = 2.5f;
                g.push(k);
                g.text(font, shown, Math.round((cx - font.width(shown) * k / 2f) / k),
                        Math.round((py + 78) / k), th.accent);
                g.pop();
                // Seconds left, never negative, shown as m:ss; 125 reads 2:05.
                long left = Math.max(0, (code.expiresAt() - System.currentTimeMillis()) / 1000);
            center(g, T.get("login.code_3"), cx, py + 108, 0xFFB4B4C0);
            center(g, T.get("login.code_4", left / 60 + ":" + String.format("%02d", left % 60)), cx, py + 122, 0xFF6E6E7C);
                return;
            }
            center(g, T.get("login.code_hint"), cx, py + 50, 0xFFB4B4C0);
            center(g, T.get("login.or_link"), cx, py + 98, 0xFF6E6E7C);
            center(g, T.get("login.ya_privacy"), cx, py + ph - 16, 0xFF6E6E7C);
            return;
        }

        // список аккаунтов
        center(g, T.get("login.choose"), cx, py + 36, 0xFFFFFFFF);
        center(g, T.get("login.saved_sub"), cx, py + 46, 0xFF6E6E7C);
        // The hint goes below the last shown row and the add button; it lists the hidden count and
        // the shown count.
        int n = Math.min(MAX_ACCOUNT_ROWS, savedAccounts.size());
        int more = savedAccounts.size() - n;
        if (more > 0)
            center(g, T.get("login.more", more, n), cx, py + 56 + n * 26 + 34, 0xFF6E6E7C);
        center(g, T.get("login.forget"), cx, py + ph - 20, 0xFF6E6E7C);
    }

    private void renderMain(Canvas g) {
        PlayerTheme.rrect(g, px + 8, py + 26, lw + 8, ph - 34, Math.max(0, th.radius - 2), th.panel2);
        drawList(g);
        // The page indicator is 1-based, such as "1 / 3".
        center(g, (page + 1) + " / " + (maxPage() + 1), lx + lw / 2, py + ph - 24, 0xFF6E6E7C);
        drawVolume(g);

        Track t = ctl.current;
        // With no track the link rectangles are cleared, so clicks cannot hit stale text
        // positions.
        if (t == null) {
            setRect(artistRect, 0, 0, 0, 0);
            setRect(albumRect, 0, 0, 0, 0);
            int midY = py + 40 + (by - py - 40) / 2 - 8;
            if (ctl.platform == Platform.LOCAL) {
            center(g, T.get("player.drop"), rx + rw / 2, midY, 0xFFB4B4C0);
            center(g, T.get("player.drop2"), rx + rw / 2, midY + 12, 0xFF6E6E7C);
            } else center(g, T.get("player.empty"), rx + rw / 2, midY, 0xFFB4B4C0);
            drawProgress(g, null);
            return;
        }

        // === Now Playing ====================================
        long nowNs = System.nanoTime();
        // The slide-in restarts only when the track id changes; a null id keeps the previous
        // animation.
        if (t.id() != null && !t.id().equals(animTrackId)) { animTrackId = t.id(); animStart = nowNs; }
        float ap = Math.min(1f, (nowNs - animStart) / 450_000_000f); // 0..1 за 0.45c
        float ae = 1f - (1f - ap) * (1f - ap) * (1f - ap);           // easeOutCubic
        int slide = Math.round((1f - ae) * 14);                      // сдвиг вправо до 14px
        int aa = Math.max(5, Math.round(255 * ae));                  // общая прозрачность текста

        double secs = nowNs / 1_000_000_000.0;
        boolean wave = ctl.waveActive;

        int textX = rx;
        if (coverPx > 0) {
            // The cover is requested every frame; until it loads getBig yields null and a note
            // placeholder is drawn.
            CoverArt.offerBig(t.id(), t.coverUrl());
            Tex art = CoverArt.getBig(t.id());
            // The cover grows from 90% to full size with the easing and stays centred in its
            // square.
            int cs = Math.round(coverPx * (0.9f + 0.1f * ae)); // вдвигаясь вырастает с 0.9
            int cx0 = rx + (coverPx - cs) / 2, cy0 = py + 32 + (coverPx - cs) / 2;
            // волна играет — пульсирующие кольца вокруг обложки
            if (wave && ctl.engine().isPlaying()) drawWaveGlow(g, rx, py + 32, coverPx, secs);
            // мягкая тень
            PlayerTheme.rrect(g, cx0 + 2, cy0 + 4, cs, cs, 8, PlayerTheme.argb(0x000000, Math.round(85 * ae)));
            if (art != null) g.texture(art, cx0, cy0, cs, cs, 256, ae);
            else {
                PlayerTheme.rrect(g, cx0, cy0, cs, cs, 8, th.trackBg);
                center(g, "\u266A", cx0 + cs / 2, cy0 + (cs - font.lineHeight) / 2 + 1, 0xFF6E6E7C);
            }
            textX = rx + coverPx + 14;
        }
        // ширина под текст; справа место под лайк/дизлайк
        int availW = rx + rw - textX - (wave ? 46 : 24);

        float ts = coverPx >= 60 ? 1.5f : 1f;           // тайтл — crisp scale, а не size 2
        int titleColor = PlayerTheme.argb(pc.accentText ? th.accent : 0xFFFFFFFF, aa);
        int midColor = PlayerTheme.argb(0xFFB4B4C0, aa), dimColor = PlayerTheme.argb(0xFF6E6E7C, aa);

        boolean showBadge = wave && coverPx >= 60;
        // Block height for vertical centring: with a 9px font at scale 1.5, the title is 14, plus
        // 4 and 9 for the artist, 11 for the album, and 16 for the badge.
        int blockH = Math.round(font.lineHeight * ts) + 4 + font.lineHeight
                + (coverPx >= 60 ? 2 + font.lineHeight : 0) + (showBadge ? 16 : 0);
        int ty = py + 32 + Math.max(0, (Math.max(coverPx, 44) - blockH) / 2); // блок — по центру обложки

        // заголовок тайтла
        g.push(ts);
        // Coordinates are divided by ts because the pose was scaled by ts; the width limit is
        // scaled the same way.
        g.text(g.trim(nz(t.title()), Math.round(availW / ts)), Math.round((textX + slide) / ts), Math.round(ty / ts), titleColor, true);
        g.pop();
        int ay = ty + Math.round(font.lineHeight * ts) + 4;

        // артист — переход по ссылке только для Яндекса.
        String artistText = font.plainSubstrByWidth(nz(t.artist()), availW);
        // Tracks with no provider are treated as Yandex, as are those marked yandex; only those
        // get clickable links.
        boolean yandexTrack = t.provider() == null || "yandex".equals(t.provider());
        // The artist text is highlighted on hover only when it is a link.
        boolean overArtist = yandexTrack && hit(mouseX, mouseY, textX, ay, font.width(artistText), font.lineHeight);
        g.text(font, artistText, textX + slide, ay, overArtist ? th.accent : midColor);
        // The rectangle is recorded every frame for onClick and Hit.place.
        setRect(artistRect, yandexTrack && !artistText.isEmpty() ? textX : 0, ay,
                font.width(artistText), font.lineHeight);
        int nextY = ay + font.lineHeight + 2;

        // Cleared first, so a track without an album, a small cover or a non-Yandex track leaves
        // no album link.
        setRect(albumRect, 0, 0, 0, 0);
        if (coverPx >= 60 && t.album() != null && !t.album().isBlank()) {
            String albumText = font.plainSubstrByWidth(t.album(), availW);
            boolean overAlbum = yandexTrack
                    && hit(mouseX, mouseY, textX, nextY, font.width(albumText), font.lineHeight);
            g.text(font, albumText, textX + slide, nextY, overAlbum ? th.accent : dimColor);
            if (yandexTrack) {
                setRect(albumRect, textX, nextY, font.width(albumText), font.lineHeight);
            }
            nextY += font.lineHeight + 2;
        }
        if (showBadge) {
            String bl = T.get("player.wave");
            int bw = font.width(bl) + 14;
            // The badge colour drifts through the wave palette over time.
            Shapes.fill(g, textX + slide, nextY + 3, bw, 11, 3, PlayerTheme.argb(wavePaletteAt(secs * 0.35 * WAVE_PALETTE.length), aa));
            g.text(font, bl, textX + slide + 7, nextY + 5, PlayerTheme.argb(0xFFFFFF, aa));
        }

        // лирика — в зоне под обложкой, если есть место
        if (pc.showLyrics && lyBottom - lyTop > 24) renderLyrics(g);

        // The shift label is drawn even when the lyrics band is too small, since its buttons
        // always exist when lyrics are on.
        if (pc.showLyrics) drawShiftLabel(g); // подпись сдвига лирики
        drawProgress(g, t);
    }

    private void renderLyrics(Canvas g) {
        PlayerTheme.rrect(g, rx - 4, lyTop - 4, rw + 8, lyBottom - lyTop + 8, 4,
                PlayerTheme.argb(th.panel2, 150));
        int midX = rx + rw / 2;

        // While idle, a play prompt replaces the lyrics.
        if (ctl.idle) { center(g, T.get("player.press_play"), midX, (lyTop + lyBottom) / 2 - 4, 0xFF6E6E7C); return; }
        List<LyricLine> src = ctl.lyrics;
        if (src.isEmpty()) {
            center(g, T.get(ctl.lyricsLoading ? "player.lyrics_loading" : "player.lyrics_none"),
                    midX, (lyTop + lyBottom) / 2 - 4, 0xFF6E6E7C);
            return;
        }

        ensureWrapped(src);
        long pos = ctl.engine().positionMs();
        // A first line timed Long.MAX_VALUE marks unsynced lyrics, which scroll by wheel instead
        // of following playback.
        boolean synced = src.get(0).timeMs() != Long.MAX_VALUE;
        int cur = synced ? LrcParser.currentIndex(src, pos) : -1;
        int lh = font.lineHeight + 2;
        int viewH = lyBottom - lyTop;

        // Synced lyrics aim to centre the current line; before the first timed line the target is
        // 0. Unsynced lyrics use the wheel offset.
        double target = synced
                ? (cur >= 0 ? tops[cur] + wrapped.get(cur).size() * lh / 2.0 : 0)
                : manualPx;
        // плавно подъезжаем к цели — строки скользят, а не прыгают
        scrollPx += (target - scrollPx) * (1.0 - Math.exp(-dt * 10.0));
        // Synced lyrics measure from the band's middle, so the current line sits centred; unsynced
        // ones start 4px below the top.
        int origin = synced ? lyTop + viewH / 2 : lyTop + 4;

        for (int i = 0; i < wrapped.size(); i++) {
            int y = origin + tops[i] - (int) scrollPx, h = wrapped.get(i).size() * lh;
            // Lines that would cross the band edge are skipped entirely rather than clipped.
            if (y < lyTop || y + h > lyBottom) continue;
            // цвет — по близости к текущей строке; без синхронизации — один цвет
            int color = !synced ? 0xFFB4B4C0
                    : (i == cur) ? th.accent
                    : blend(0xFF6E6E7C, 0xFFB4B4C0, Math.max(0f, 1f - Math.abs(i - cur) / 4f));
            for (int k = 0; k < wrapped.get(i).size(); k++)
                g.text(font, wrapped.get(i).get(k), rx + 4, y + k * lh, color);
        }
    }

    private void drawProgress(Canvas g, Track t) {
        // Duration is at least 1 to keep the division safe; with no track both values are 0 and
        // the bar is empty.
        long dur = t == null ? 0 : Math.max(1, t.durationMs());
        long pos = (t == null || ctl.idle) ? 0 : ctl.engine().positionMs();
        // While dragging, the bar and time show the drag target, not playback.
        if (draggingSeek) pos = (long) (seekFrac * dur);

        // полоса утолщается при наведении
        boolean hover = t != null && !ctl.idle
                && (draggingSeek || (mouseX >= rx && mouseX < rx + rw && mouseY >= by - 6 && mouseY < by + 10));
        seekGlow = smooth(seekGlow, hover);
        // The bar grows from 4 to 6px as seekGlow rises and stays centred on by + 2.
        int bh = 4 + Math.round(seekGlow * 2f);
        int barY = by + 2 - bh / 2;

        PlayerTheme.rrect(g, rx, barY, rw, bh, bh / 2, th.trackBg);
        int fill = dur == 0 ? 0 : (int) (rw * Math.min(1.0, pos / (double) dur));
        // The filled part is at least bh wide so its rounded ends stay round.
        if (fill > 0) PlayerTheme.rrect(g, rx, barY, Math.max(bh, fill), bh, bh / 2, th.accent);

        if (t != null) {
            // The knob is kept 4px inside the ends.
            int kx = Math.max(rx + 4, Math.min(rx + rw - 4, rx + fill));
            PlayerTheme.circle(g, kx, by + 2, 5 + Math.round(seekGlow), th.accent);
            PlayerTheme.circle(g, kx, by + 2, 2 + Math.round(seekGlow), 0xFFFFFFFF);
        }
        g.text(font, fmt(pos), rx, by + 10, 0xFFB4B4C0);
        String d = fmt(dur);
        g.text(font, d, rx + rw - font.width(d), by + 10, 0xFF6E6E7C);

        // подсказка времени под курсором
        if (hover) {
            // Time under the pointer, for the tooltip above the bar.
            long hoverMs = (long) (clamp01((double) (mouseX - rx) / rw) * dur);
            String s = fmt(hoverMs);
            // The tooltip follows the pointer but is clamped inside the bar's width.
            int sx = Math.max(rx, Math.min(rx + rw - font.width(s) - 8, mouseX - font.width(s) / 2 - 4));
            PlayerTheme.rrect(g, sx, by - 20, font.width(s) + 8, 12, 3, th.fieldBg);
            g.text(font, s, sx + 4, by - 18, 0xFFFFFFFF);
        }
    }

    private void drawVolume(Canvas g) {
        int bh = 4, barY = cy - bh / 2;
        PlayerTheme.rrect(g, volBarX, barY, VOL_BAR_W, bh, 2, th.trackBg);
        // The fill is rounded from the 0..1 volume; the knob is clamped 3px inside the ends.
        int fill = Math.round(VOL_BAR_W * ctl.volume);
        if (fill > 0) PlayerTheme.rrect(g, volBarX, barY, Math.max(bh, fill), bh, 2, th.accent);
        PlayerTheme.circle(g, Math.max(volBarX + 3, Math.min(volBarX + VOL_BAR_W - 3, volBarX + fill)), cy, 4, 0xFFFFFFFF);
        g.text(font, Math.round(ctl.volume * 100) + "%", volBarX + VOL_BAR_W + 6, cy - font.lineHeight / 2 + 1, 0xFF6E6E7C);
    }

    private void drawList(Canvas g) {
        List<?> res = items();
        var pg = ctl.page();
        if (pg != null) {
            // The page title leaves room for the back button and, when there are tracks, the
            // play-all button.
            String title = font.plainSubstrByWidth(pg.source().isMine()
                    ? T.get("entity.mine") : pg.source().title(),
                    lw - 54 - (pg.tracks().isEmpty() ? 0 : 74) - 12);
            g.text(font, title, lx + 60, pageHeaderY + 5, 0xFFFFFFFF);
        }
        if (res.isEmpty()) {
            boolean local = ctl.platform == Platform.LOCAL;
            // The empty message is chosen from queue view, then the wave or stations loading, then
            // local files, then the generic hint.
            center(g, T.get(queueMode ? "player.queue_empty"
                    : (ctl.waveLoading || ctl.stationsLoading) ? "player.wave_loading"
                    : local ? "player.no_files" : "player.tracks_here"), lx + lw / 2, listTop + 14, 0xFF6E6E7C);
            if (queueMode) {
                center(g, T.get("player.queue_hint"), lx + lw / 2, listTop + 28, 0xFF6E6E7C);
            } else if (local) center(g, T.get("player.drop_short"), lx + lw / 2, listTop + 28, 0xFF6E6E7C);
            return;
        }
        // Clamped each frame because the list can shrink between frames, such as after removing
        // from the queue.
        page = Math.max(0, Math.min(page, maxPage()));
        Track cur = ctl.current;
        String curId = cur == null ? null : cur.id();
        // Text width leaves 18px of padding and 32px for the action buttons.
        int textW = lw - 18 - 32; // до кнопок «+» и «>»
        for (int i = 0; i < rows; i++) {
            int idx = page * rows + i;
            if (idx >= res.size()) break;
            Object item = res.get(idx);
            Track t = item instanceof Track tr ? tr : null;
            int y = listTop + i * ROW_H;
            boolean isCur = t != null && t.id() != null && t.id().equals(curId);
            boolean hov = mouseX >= lx && mouseX < lx + lw && mouseY >= y && mouseY < y + ROW_H - 2;
            // No glow on the current row, which has its own background.
            rowGlow[i] = smooth(rowGlow[i], hov && !isCur);

            if (isCur) {
                PlayerTheme.rrect(g, lx, y, lw, ROW_H - 2, 4, th.rowCurrent);
                // мини-эквалайзер у текущего трека
                drawEqualizer(g, lx + 5, y + 4, 14, ctl.engine().isPlaying());
            } else if (rowGlow[i] > 0.02f) PlayerTheme.rrect(g, lx, y, lw, ROW_H - 2, 4,
                    blend(th.panel2, th.hover, rowGlow[i]));

            // Rows that are not tracks are drawn as entities.
            if (t == null) drawEntityRow(g, (MusicEntity) item, y, hov);
            else {
                // у текущего трека текст сдвинут под эквалайзер
                int tx = isCur ? lx + 16 : lx + 8;
                int tw = isCur ? textW - 8 : textW;
                g.text(font, font.plainSubstrByWidth(nz(t.title()), tw), tx, y + 3,
                        isCur ? th.accent : 0xFFFFFFFF);
                g.text(font, font.plainSubstrByWidth(nz(t.artist()), tw), tx, y + 3 + font.lineHeight, 0xFF6E6E7C);
                // маркер оффлайн-кеша трека (точка акцентного цвета)
                if (!hov && !isCur && ctl.provider(t).isCached(t.id())) {
                    PlayerTheme.circle(g, lx + lw - 16 - 4, y + 11, 2,
                            PlayerTheme.argb(th.accentRgb, 150));
                }
                // кнопки действий только на hover/current
                if (hov || isCur) {
                    // The labels follow the meaning of the hidden row buttons: move up and remove
                    // in the queue, add and play next elsewhere.
                    String a1 = queueMode ? "^" : "+";
                    String a2 = queueMode ? "x" : ">";
                    int ax1 = lx + lw - 32 - 2, ax2 = lx + lw - 16;
                    // Each action button is highlighted on its own hover, using the same 16px
                    // slots the row buttons were built at.
                    boolean h1 = mouseX >= ax1 && mouseX < ax1 + 16 && mouseY >= y && mouseY < y + ROW_H - 2;
                    boolean h2 = mouseX >= ax2 && mouseX < ax2 + 16 && mouseY >= y && mouseY < y + ROW_H - 2;
                    PlayerTheme.rrect(g, ax1 + 1, y + 3, 14, 16, 3, h1 ? th.accent : th.trackBg);
                    PlayerTheme.rrect(g, ax2 + 1, y + 3, 14, 16, 3, h2 ? th.accent : th.trackBg);
                    center(g, a1, ax1 + 8, y + (ROW_H - 2 - font.lineHeight) / 2 + 1, 0xFFFFFFFF);
                    center(g, a2, ax2 + 8, y + (ROW_H - 2 - font.lineHeight) / 2 + 1, 0xFFFFFFFF);
                }
            }
        }
    }

    private void drawEntityRow(Canvas g, MusicEntity e, int y, boolean hov) {
        int size = 18;
        boolean artist = e.kind() == MusicEntity.Kind.ARTIST;
        // A station row counts as playing when the wave runs with this station's id as its seed.
        boolean playing = e.kind() == MusicEntity.Kind.STATION && ctl.waveActive
                && e.id().equals(ctl.waveSeed);
        // The owner's own entity and the playing station get the full accent; others get a
        // translucent accent, stronger on hover.
        int box = e.isMine() || playing ? th.accent
                : PlayerTheme.argb(th.accentRgb, hov ? 160 : 110);
        if (artist) PlayerTheme.circle(g, lx + 4 + size / 2, y + 2 + size / 2, size / 2, box);
        else PlayerTheme.rrect(g, lx + 4, y + 2, size, size, 4, box);
        // The badge letter is a star for the owner's own entry, otherwise the title's first
        // letter, or "?" for an empty title.
        String letter = e.isMine() ? "\u2605" : e.title().isEmpty() ? "?" : e.title().substring(0, 1).toUpperCase();
        g.text(font, letter, lx + 4 + (size - font.width(letter)) / 2,
                y + 2 + (size - font.lineHeight) / 2 + 1, 0xFFFFFFFF);
        int tx = lx + size + 10, tw = lw - size - 16;
        String title = e.isMine() ? T.get("entity.mine") : e.title();
        String sub = e.isMine() ? T.get("entity.mine_sub") : e.subtitle();
        g.text(font, font.plainSubstrByWidth(title, tw), tx, y + 3, hov ? th.accent : 0xFFFFFFFF);
        g.text(font, font.plainSubstrByWidth(sub, tw), tx, y + 3 + font.lineHeight, 0xFF6E6E7C);
    }

    /** Рисует кнопку по её виду; BAR невидим. */
    private void drawBtn(Canvas g, Btn b) {
        // BAR buttons only catch clicks, and hidden ones are skipped before their glow updates.
        if (b.kind == Kind.BAR) return; // невидимый слой захвата клика
        if (!b.visible.getAsBoolean()) return;
        if (b.kind == Kind.WAVE) { drawWaveButton(g, b); return; }
        if (b.kind == Kind.CARD) { drawCard(g, b); return; }
        if (b.kind == Kind.CHIP) { drawChip(g, b); return; }

        boolean enabled = b.enabled.getAsBoolean();
        // Hover counts only on enabled buttons, so disabled ones never glow.
        boolean hov = enabled && b.contains(mouseX, mouseY);
        b.glow = smooth(b.glow, hov); // плавный ramp hover
        // The radius is capped at half the height, so short buttons become pills.
        int br = Math.min(th.radius + 1, b.h / 2);
        int cxB = b.x + b.w / 2, cyB = b.y + b.h / 2;
        switch (b.kind) {
            case PRIMARY -> {
                // primary: акцентный фон + мягкая тень
                int bg = !enabled ? th.trackBg : blend(th.accent, th.accentHover, b.glow);
                Shapes.shadow(g, b.x, b.y, b.w, b.h, br, 1,
                        0xFF000000 | PlayerTheme.mix(enabled ? th.accentRgb : 0x24242A, 0x000000, 0.45f));
                PlayerTheme.rrect(g, b.x, b.y, b.w, b.h, br, bg);
                center(g, b.label, cxB, b.y + (b.h - font.lineHeight) / 2 + 1, 0xFFFFFFFF);
            }
            case GHOST -> {
                // ghost: фон светлеет при наведении
                PlayerTheme.rrect(g, b.x, b.y, b.w, b.h, br, blend(th.trackBg, th.hover, b.glow));
                int fg = !enabled ? 0xFF6E6E7C : blend(0xFFB4B4C0, 0xFFFFFFFF, b.glow);
                // An active tab or toggle takes the accent over the hover colour.
                if (b.on.getAsBoolean()) fg = th.accent;
                String label = b.label;
                switch (b.icon) {
                    // These labels are live: the controller's shuffle, repeat and queue state are
                    // read every frame.
                    case SHUFFLE -> { label = T.get("player.shuffle"); if (ctl.shuffle) fg = th.accent; }
                    case REPEAT -> {
                        label = T.get("player.repeat",
                                T.get("repeat." + ctl.repeat.name().toLowerCase()));
                        if (ctl.repeat != PlayerController.Repeat.OFF) fg = th.accent;
                    }
                    case QUEUE -> { label = T.get("player.queue") + " " + ctl.queueSnapshot().size();
                        if (queueMode) fg = th.accent; }
                    default -> {}
                }
                if (b.icon == Icon.HEART) {  // сердце перед подписью
                    int tw = font.width(b.label);
                    // The heart is 7px plus a 6px gap; heart and label are centred together as one
                    // 13 + label-width block.
                    int gx = cxB - (13 + tw) / 2;
                    PlayerTheme.iconHeart(g, gx, cyB - 3, th.accent);
                    g.text(font, b.label, gx + 7 + 6, b.y + (b.h - font.lineHeight) / 2 + 1, fg);
                } else if (b.icon == Icon.LEFT || b.icon == Icon.RIGHT) {
                    // ◀ ▶ пагинации
                    PlayerTheme.tri(g, cxB - 2, cyB, 5, 9, b.icon == Icon.RIGHT, fg);
                } else {
                    center(g, label, cxB, b.y + (b.h - font.lineHeight) / 2 + 1, fg);
                }
            }
            case CIRCLE, CIRCLE_BIG -> {
                boolean big = b.kind == Kind.CIRCLE_BIG;
                // Circle buttons are square, so half the width is the radius.
                int r = b.w / 2;
                int bg = big ? (!enabled ? th.trackBg : blend(th.accent, th.accentHover, b.glow))
                        : blend(th.trackBg, th.hover, b.glow);
                if (big) Shapes.shadow(g, cxB - r, cyB - r, r * 2, r * 2, 3, 2,
                        0xFF000000 | PlayerTheme.mix(th.accentRgb, 0x000000, 0.45f));
                PlayerTheme.circle(g, cxB, cyB, r, bg);
                // иконка белая на большой кнопке и при наведении
                int fg = big || hov ? 0xFFFFFFFF : (enabled ? 0xFFB4B4C0 : 0xFF6E6E7C);
                drawIcon(g, b.icon, cxB, cyB, fg);
            }
            default -> {}
        }
    }

    /** Pill-чип площадки в шапке: иконка + подпись, ховер лифтит. */
    private void drawChip(Canvas g, Btn b) {
        // Chips are always interactive, so the hover check ignores enabled.
        b.glow = smooth(b.glow, b.contains(mouseX, mouseY));
        PlayerTheme.rrect(g, b.x, b.y, b.w, b.h, Math.min(th.radius + 1, b.h / 2),
                blend(th.trackBg, th.hover, b.glow));
        PlatformIcons.draw(g, b.plat, b.x + 3, b.y + 2, 12);
        g.text(font, b.label, b.x + 19, b.y + (b.h - font.lineHeight) / 2 + 1, blend(0xFFB4B4C0, 0xFFFFFFFF, b.glow));
    }

    /** 0..1 с easeOutCubic и задержкой по порядку карточки. */
    private float cardEnter(int order) {
        // Cards start 60ms apart and take 240ms each. At 240ms card 0 is done, and card 1 has e =
        // 0.75, eased to 1 - 0.25^3 = 0.984.
        float ms = (System.nanoTime() - builtAt) / 1_000_000f - order * 60f;
        float e = Math.max(0f, Math.min(1f, ms / 240f));
        return 1f - (1f - e) * (1f - e) * (1f - e);
    }

    /** Карточка: фейд-ин, подъём на ховере, обводка у активной. */
    private void drawCard(Canvas g, Btn b) {
        Platform pl = b.plat;
        b.glow = smooth(b.glow, b.contains(mouseX, mouseY));
        float enter = cardEnter(b.order);
        // Nearly invisible cards are not drawn at all; this return happens before the matrix push,
        // so nothing is left pushed.
        if (enter < 0.06f) return;
        boolean sliding = enter < 1f;
        // Cards rise 10px while entering; the pose is pushed only while sliding and popped at the
        // end.
        if (sliding) { g.pushMatrix(); g.translate(0f, (1f - enter) * 10f); } // всплыть на место
        int y = b.y - Math.round(b.glow * 2f); // чуть всплывают на ховере
        int br = Math.min(th.radius + 3, 10);
        // The selected platform gets a full accent outline; others show a hover outline that grows
        // with glow.
        if (pl == ctl.platform) {
            PlayerTheme.rrect(g, b.x - 1, y - 1, b.w + 2, b.h + 2, br + 1, fade(th.accent, enter)); // обводка
        } else if (b.glow > 0.03f) {
            PlayerTheme.rrect(g, b.x - 1, y - 1, b.w + 2, b.h + 2, br + 1, PlayerTheme.argb(th.accentRgb, Math.round(120 * b.glow)));
        }
        PlayerTheme.rrect(g, b.x, y, b.w, b.h, br, fade(blend(th.trackBg, th.hover, b.glow), enter));

        int size = 30, ix = b.x + 11;
        PlatformIcons.draw(g, pl, ix, y + (b.h - size) / 2, size);
        int tx = ix + size + 11, tw = b.w - (tx - b.x) - 20;
        int ty = y + (b.h - font.lineHeight * 2 - 3) / 2;
        g.text(font, font.plainSubstrByWidth(pl.title(), tw), tx, ty, fade(0xFFFFFFFF, enter));
        g.text(font, ellipsize(cardSubtitle(pl), tw), tx, ty + font.lineHeight + 3, fade(0xFF6E6E7C, enter));

        // готовая площадка — зелёный индикатор, пульсирует во время игры
        if (cardReady(pl)) {
            // The dot pulses between alpha 85 and 255 while this platform's provider is playing
            // the current track.
            boolean live = ctl.current != null && ctl.provider(ctl.current) == ctl.provider(pl)
                    && ctl.engine().isPlaying();
            int alpha = live ? 170 + (int) (85 * Math.sin(System.nanoTime() / 1e9 * 4.0)) : 255;
            PlayerTheme.circle(g, b.x + b.w - 12, y + b.h / 2, 3, PlayerTheme.argb(0x4ADE80, alpha));
        }
        if (sliding) g.popMatrix();
    }

    private boolean cardReady(Platform pl) {
        // A null provider counts as not ready.
        MusicProvider pr = ctl.provider(pl);
        return pr != null && pr.isLoggedIn();
    }

    /** Подпись карточки по состоянию: вошёл → имя аккаунта, иначе «Нужен вход». */
    private String cardSubtitle(Platform pl) {
        MusicProvider pr = ctl.provider(pl);
        if (pr == null) return "";
        // Platforms that need no login show the account name, or a no-account hint when it is
        // blank.
        if (!pl.needsLogin) return pr.accountName().isBlank() ? T.get("card.no_account") : pr.accountName();
        // An unlogged Yandex card gets a radio-specific hint while the radio client is connected.
        if (!pr.isLoggedIn() && pl == Platform.YANDEX && RadioClient.I.connected)
            return T.get("radio.card_hint", T.get("card.need_login"));
        if (!pr.isLoggedIn()) return T.get("card.need_login");
        return pr.accountName().isBlank() ? T.get("card.logged_in") : pr.accountName();
    }

    /** Иконка круглой кнопки по центру. */
    private void drawIcon(Canvas g, Icon icon, int cx, int cy, int color) {
        switch (icon) {
            case PLAY -> {
                // The play button shows pause while the engine plays.
                if (ctl.engine().isPlaying()) PlayerTheme.iconPause(g, cx, cy, 11, color);
                else PlayerTheme.iconPlay(g, cx, cy, 12, color);
            }
            case PREV -> PlayerTheme.iconSkip(g, cx, cy, 8, color, false);
            case NEXT -> PlayerTheme.iconSkip(g, cx, cy, 8, color, true);
            case VOL -> {
                float v = ctl.volume;
                // Volume maps to three icon levels: 0, below half, and half or more.
                PlayerTheme.iconVolume(g, cx - 1, cy, v <= 0 ? 0 : v < 0.5f ? 1 : 2, color);
            }
            // The heart turns accent when the current track is liked.
            case LIKE -> PlayerTheme.iconHeart(g, cx - 3, cy - 3, ctl.isLiked(ctl.current) ? th.accent : color);
            case DISLIKE -> { // диагональный крест
                // Draws two 6px diagonals of single-pixel squares, forming an X.
                for (int i = 0; i < 6; i++) {
                    g.fill(cx - 3 + i, cy - 3 + i, cx - 2 + i, cy - 2 + i, color);
                    g.fill(cx - 3 + i, cy + 2 - i, cx - 2 + i, cy + 3 - i, color);
                }
            }
            default -> {}
        }
    }

    /** Палитра «Волны». */
    private static final int[] WAVE_PALETTE = {
        0xFF8A3D, 0xFF4D8D, 0xA05CFF, 0x3D8BFF, 0x2FD6C3 };

    /** Плавно смешивает соседние цвета циклической палитры: любое t ложится в цикл. */
    private static int wavePaletteAt(double t) {
        int n = WAVE_PALETTE.length;
        // Wraps any t into [0, n): t = -1.25 with n = 5 becomes 3.75, mixing entries 3 and 4 at
        // 0.75.
        t -= Math.floor(t / n) * n;
        int i = (int) t;
        return PlayerTheme.mix(WAVE_PALETTE[i], WAVE_PALETTE[(i + 1) % n], (float) (t - i));
    }

    /** Кнопка «Волна»: фон переливается по палитре, слева — анимированные полоски. */
    private void drawWaveButton(Canvas g, Btn b) {
        boolean hov = b.contains(mouseX, mouseY);
        boolean on = ctl.waveActive;
        double secs = System.nanoTime() / 1_000_000_000.0;
        int r = Math.min(th.radius + 3, b.h / 2);
        // The palette position advances 0.18 * n per second, so a full cycle takes about 5.6s.
        int waveRgb = wavePaletteAt(secs * 0.18 * WAVE_PALETTE.length);
        // The wave colour is darkened 38%, or 25% on hover, so hovering brightens it.
        int fillRgb = PlayerTheme.mix(waveRgb, 0x111115, hov ? 0.25f : 0.38f);
        Shapes.shadow(g, b.x, b.y, b.w, b.h, r, 1,
                0xFF000000 | PlayerTheme.mix(fillRgb, 0x000000, 0.45f));
        Shapes.fill(g, b.x, b.y, b.w, b.h, r, 0xFF000000 | fillRgb);
        if (on) Shapes.ring(g, b.x, b.y, b.w, b.h, r, PlayerTheme.argb(0xFFFFFF, 60));

        // 4 вэйв-бара слева
        boolean playing = on && ctl.engine().isPlaying();
        int bx = b.x + 9, base = b.y + b.h - 6;
        for (int i = 0; i < 4; i++) {
            // While playing, each bar swings on its own sine; otherwise all rest at a quarter
            // height.
            double k = playing ? (0.5 + 0.5 * Math.sin(secs * (5 + i * 1.7) + i * 1.3)) : 0.25;
            int bh = 3 + (int) Math.round(k * (b.h - 12));
            g.fill(bx + i * 3, base - bh, bx + i * 3 + 2, base, 0xFFFFFFFF);
        }
        String label;
        if (ctl.waveLoading) {
            // Cycles 0 to 3 dots, three steps per second.
            int dots = (int) (secs * 3) % 4;
            label = T.get("player.wave_starting") + ".".repeat(dots);
        } else label = T.get(on && ctl.waveView ? "player.wave_stop" : "player.wave");
        // The label is centred 6px right of the button centre to clear the bars; a dark copy 1px
        // offset acts as a shadow.
        int tx = b.x + b.w / 2 + 6, ty2 = b.y + (b.h - font.lineHeight) / 2 + 1; // текст смещён вправо от полосок
        g.text(font, label, tx - font.width(label) / 2 + 1, ty2 + 1, 0x66000000); // тень
        g.text(font, label, tx - font.width(label) / 2, ty2, 0xFFFFFFFF);
    }

    /** Два пульсирующих кольца вокруг обложки цветом палитры волны. */
    private void drawWaveGlow(Canvas g, int x, int y, int size, double secs) {
        // Pulse goes 0..1 on a slow sine; the inner ring swings in alpha 90..180 and the outer one
        // 30..70.
        float pulse = (float) (0.5 + 0.5 * Math.sin(secs * 2.0));
        int rgb = wavePaletteAt(secs * 0.5);
        Shapes.ring(g, x - 2, y - 2, size + 4, size + 4, 3,
                PlayerTheme.argb(rgb, Math.round(90 + 90 * pulse)));
        Shapes.ring(g, x - 3, y - 3, size + 6, size + 6, 3,
                PlayerTheme.argb(rgb, Math.round(30 + 40 * pulse)));
    }

    /** Три анимированных полоски, пока играет. */
    private void drawEqualizer(Canvas g, int x, int y, int h, boolean playing) {
        double secs = System.nanoTime() / 1_000_000_000.0;
        for (int i = 0; i < 3; i++) {
            // Three bars with different rates; when paused they sit at 20% height.
            double k = playing ? 0.5 + 0.5 * Math.sin(secs * (6 + i * 2.1) + i * 1.9) : 0.2;
            int bh = 2 + (int) Math.round(k * (h - 2));
            g.fill(x + i * 3, y + h - bh, x + i * 3 + 2, y + h, th.accent);
        }
    }

    /** Переносит строки лирики по ширине; пересчёт только при смене текста или ширины. */
    private void ensureWrapped(List<LyricLine> src) {
        // Wraps to rw - 8, since renderLyrics draws at rx + 4 inside a box 4px wider on each side.
        int w = rw - 8;
        // The cache key is the list's identity plus the width, so a new lyrics list or a resize
        // rewraps.
        if (src == wrappedFor && w == wrapW) return;
        wrapped = new ArrayList<>();
        tops = new int[src.size()];
        int y = 0, lh = font.lineHeight + 2;
        for (int i = 0; i < src.size(); i++) {
            var l = new ArrayList<>(font.split(Component.literal(src.get(i).text()), w));
            // Empty lines keep one blank visual row so they still take space.
            if (l.isEmpty()) l.add(FormattedCharSequence.EMPTY);
            wrapped.add(l);
            tops[i] = y;
            // Lyric entries are spaced by their wrapped height plus an 8px gap.
            y += l.size() * lh + 8;
        }
        totalH = y;
        wrappedFor = src;
        wrapW = w;
        // New lyrics start from the top, both for the eased and the manual scroll.
        manualPx = 0;
        scrollPx = 0; // сброс прокрутки
    }

    // ===== мелочи =========================================

    private void center(Canvas g, String s, int cx, int y, int color) {
        // Centred text is cut to the panel width minus 24 instead of overflowing.
        String fit = font.width(s) > pw - 24 ? font.plainSubstrByWidth(s, pw - 24) : s;
        g.text(font, fit, cx - font.width(fit) / 2, y, color);
    }

    private static String nz(String s) {
        // Lets titles and artists that are null be measured and drawn as empty.
        return s == null ? "" : s;
    }

    // ===== лирика =========================================

    /** Ряд сдвига лирики: «−», подпись, «+», сброс «×»; справа — своя лирика. */
    private int shiftLabelX, shiftLabelW, shiftRowY;

    /**
     * The row holds minus and plus buttons that shift the current track's lyrics by 100ms, a
     * reset, and one own-lyrics button at the right.
     */
    private void buildLyricsRow(int y) {
        var hasTrack = (BooleanSupplier) () -> ctl.current != null;
        shiftRowY = y;
        // The label width comes from a sample value and is at least 70px, so the buttons do not
        // move as the value changes.
        shiftLabelW = Math.max(font.width(T.get("player.shift", "+0.0")) + 8, 70);
        btn(Kind.GHOST, rx, y, 18, 12, "−", Icon.NONE,
                p -> TrackLyrics.addShift(ctl.current, -100)).enabled = hasTrack;
        shiftLabelX = rx + 20;
        btn(Kind.GHOST, shiftLabelX + shiftLabelW + 2, y, 18, 12, "+", Icon.NONE,
                p -> TrackLyrics.addShift(ctl.current, 100)).enabled = hasTrack;
        // Reset sits just after the plus button and shows only while a shift is set.
        Btn reset = btn(Kind.GHOST, shiftLabelX + shiftLabelW + 22, y, 14, 12, "×", Icon.NONE,
                p -> TrackLyrics.resetShift(ctl.current));
        reset.visible = () -> TrackLyrics.shiftMs(ctl.current) != 0;
        String add = T.get("player.lyrics_own"), remove = T.get("player.lyrics_own_remove");
        int w = Math.max(font.width(add), font.width(remove)) + 14;
        // Own and remove share one spot; their visibility is exclusive when a track is current,
        // and btn's forwarding sends clicks to whichever is shown.
        Btn own = btn(Kind.GHOST, rx + rw - w, y, w, 12, add, Icon.NONE,
                p -> ctl.status = T.get("status.lyrics_drop_hint"));
        own.visible = () -> ctl.current != null && !TrackLyrics.hasCustom(ctl.current);
        Btn drop = btn(Kind.GHOST, rx + rw - w, y, w, 12, remove, Icon.NONE,
                p -> ctl.removeCustomLyrics());
        drop.visible = () -> TrackLyrics.hasCustom(ctl.current);
    }

    private void drawShiftLabel(Canvas g) {
        int ms = TrackLyrics.shiftMs(ctl.current);
        // Formats the shift in seconds with a sign for positive values: 200 becomes "+0.2", -1500
        // becomes "-1.5" and 0 becomes "0.0".
        String v = (ms > 0 ? "+" : "") + String.format(Locale.ROOT, "%.1f", ms / 1000f);
        String s = T.get("player.shift", v);
        g.text(font, s, shiftLabelX + (shiftLabelW - font.width(s)) / 2, shiftRowY + 2,
                ms == 0 ? 0xFF6E6E7C : th.accent);
    }

    private static String fmt(long ms) {
        // Negative times clamp to 0; 125000ms becomes 2:05.
        long s = Math.max(0, ms) / 1000;
        return (s / 60) + ":" + String.format("%02d", s % 60);
    }

    // ===== файлы: только лирика → к текущему треку, прочее → в локальный список ======
    @Override
    public void onFilesDrop(List<Path> files) {
        // Files go to the current track as lyrics only when every one is a lyrics file, and then
        // only the first is imported.
        if (!files.isEmpty() && ctl.current != null && files.stream().allMatch(TrackLyrics::isLyricsFile)) {
            ctl.importLyrics(files.get(0)); return;
        }
        // Everything else is offered to the local library; view state resets only if the
        // controller accepted the paths.
        if (!ctl.addLocalPaths(files)) return;
        pickerOpen = false; addAccountMode = false; queueMode = false; page = 0;
    }

    @Override
    public void onClose() {
        // Plays the close animation first and then returns to the parent screen.
        closeAnimated(() -> Game.open(parent));
    }

    /** Открытие и закрытие экрана анимируются. */
    @Override
    protected boolean animated() { return true; }

    /** Затемнение фона проявляется вместе с окном. */
    @Override
    protected void backdrop(Canvas g, float visible) {
        // The theme's dim colour alpha is scaled by visibility, so the backdrop fades with the
        // window.
        int dim = PlayerTheme.current().dim;
        g.fill(0, 0, width, height,
                (Math.round((dim >>> 24) * visible) << 24) | (dim & 0xFFFFFF));
    }

    @Override
    public boolean isPauseScreen() {
        // Returns false so opening the player does not pause the game.
        return false;
    }

}
