package dev.musicplayer.controller;

import dev.musicplayer.MusicPlayerMod;
import dev.musicplayer.config.PlayerConfig;
import dev.musicplayer.config.SessionState;
import dev.musicplayer.config.TokenStore;
import dev.musicplayer.model.LyricLine;
import dev.musicplayer.model.MusicEntity;
import dev.musicplayer.model.Page;
import dev.musicplayer.model.Platform;
import dev.musicplayer.model.Track;
import dev.musicplayer.provider.LocalMusicProvider;
import dev.musicplayer.provider.MusicProvider;
import dev.musicplayer.provider.SoundCloudProvider;
import dev.musicplayer.provider.SpotifyProvider;
import dev.musicplayer.provider.YandexMusicProvider;
import dev.musicplayer.util.T;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Центральный фасад логики плеера: площадки, очередь, волна, тексты, громкость.
 * Активна одна площадка — {@link #active()}, её выбирает пользователь на экране выбора платформы.
 */
public final class PlayerController {

	/**
	 * Single instance created when the class loads. Its constructor restores the saved session and
	 * registers the shutdown hook, so that happens exactly once.
	 */
	public static final PlayerController I = new PlayerController();

	public enum Repeat {OFF, ALL, ONE}

	public final YandexMusicProvider yandex = new YandexMusicProvider();
	public final LocalMusicProvider local = new LocalMusicProvider();
	public final SoundCloudProvider soundcloud = new SoundCloudProvider();
	public final SpotifyProvider spotify = new SpotifyProvider();
	public final dev.musicplayer.lunify.RadioProvider radio = new dev.musicplayer.lunify.RadioProvider();

	private final Map<Platform, MusicProvider> providers = new EnumMap<>(Platform.class);

	/** Выбранная пользователем площадка. null — показываем экран выбора. */
	public volatile Platform platform;

	/** На какой вкладке находится пользователь: треки, исполнители, альбомы, плейлисты, станции. */
	public enum Tab {TRACKS, ARTISTS, ALBUMS, PLAYLISTS, STATIONS}

	public volatile Tab tab = Tab.TRACKS;
	public volatile List<MusicEntity> artists = List.of();
	public volatile List<MusicEntity> albums = List.of();
	public volatile List<MusicEntity> playlists = List.of(MusicEntity.MINE);
	/**
	 * Стек открытий: на корне пусто, на каждый уровень вглубь — страница.
	 * Кнопка «назад» снимает верхушку.
	 */
	private final List<Page> trail = new java.util.concurrent.CopyOnWriteArrayList<>();

	/** Текущая страница вглубь — или null, если мы на корневых вкладках. */
	public Page page() {
		return trail.isEmpty() ? null : trail.get(trail.size() - 1);
	}

	/** Результаты последнего поиска или списка любимого. */
	public volatile List<Track> results = List.of();
	/**
	 * Счётчик версий {@link #results} — инкрементится при каждом реальном изменении списка
	 * (поиск, загрузка, смена площадки).
	 */
	public volatile int resultsVersion;
	/** Текстовое сообщение вида "Ошибка авторизации" для отображения на Screen'е. */
	public volatile String status = "";

	// --- Воспроизведение ---
	public volatile Track current;
	public volatile List<LyricLine> lyrics = List.of();
	/** Текст ещё грузится — надо ждать, а не писать, что текста нет. */
	public volatile boolean lyricsLoading;
	public volatile float volume = 0.8f;
	public volatile boolean idle = true;
	public volatile Repeat repeat = Repeat.OFF;
	public volatile boolean shuffle;

	/** Режим «Моей волны» — поток подбора от сервиса, а не фиксированный плейлист. */
	public volatile boolean waveActive;
	/** Идёт первый запрос к волне — пока нечего играть, показываем «подбираю…». */
	public volatile boolean waveLoading;
	/** Волна на экране: её очередь вместо общего списка (вернёшься на вкладку — там же). */
	public volatile boolean waveView;
	private volatile String waveSession;
	private volatile String waveBatch;
	private final List<Track> waveQueue = new java.util.concurrent.CopyOnWriteArrayList<>();
	/** Что уже прослушано в этой сессии волны — назад по нему. */
	private final ArrayDeque<Track> waveHistory = new ArrayDeque<>();
	/** Запрос следующей пачки уже в полёте — второй параллельный не шлём. */
	private volatile boolean waveFetching;
	/** Очередь опустела, пока шла подгрузка — как придёт ответ, сразу играем. */
	private volatile boolean waveStalled;
	/** Сид текущей сессии волны ("user:onyourwave" или станция) — туда же идёт fetchMore. */
	public volatile String waveSeed = "user:onyourwave";
	/** Станции — загружаются лениво, при первом открытии вкладки. */
	public volatile List<MusicEntity> stations = List.of();
	public volatile boolean stationsLoading;
	/** Кольцо прослушанного: волна не наливает в очередь то, что уже было. */
	private final ArrayDeque<String> waveSeen = new ArrayDeque<>();

	private static final int WAVE_SEEN_MAX = 80;

	private volatile List<Track> queue = List.of();
	private volatile int index = -1;

	/** «Следующим в очереди» — играем перед основным списком. */
	private final List<Track> userQueue = new java.util.concurrent.CopyOnWriteArrayList<>();
	private final ArrayDeque<Integer> history = new ArrayDeque<>();
	private final java.util.Random rnd = new java.util.Random();
	/**
	 * План перемешанного воспроизведения: вперёд раздаём из него, а не дёргаем случайность
	 * на каждом шаге — те самые треки, что уже долетели в префетч, играют следующими.
	 * Перезаполняется на 3 наперёд.
	 */
	private final ArrayDeque<Integer> shufflePlan = new ArrayDeque<>();
	/** Счётчик тиков до периодической пересборки префетча. */
	private int prefetchTick;
	/** На экране локальная библиотека — при смене её версии перезагружаем результаты. */
	private volatile boolean showingLibrary;
	private int libraryVersion = -1;

	/** Последняя громкость, применённая к провайдерам с учётом громкости игры — сеттеры
	 *  дёргаем только при изменении. */
	private float lastApplied = -1F;

	public volatile YandexMusicProvider.DeviceCode yandexCode;

	private PlayerController() {
		providers.put(Platform.YANDEX, yandex);
		providers.put(Platform.LOCAL, local);
		providers.put(Platform.SOUNDCLOUD, soundcloud);
		providers.put(Platform.SPOTIFY, spotify);
		providers.put(Platform.LUNIFY, radio);
		for (MusicProvider p : providers.values()) {
			// Each finish callback captures its own provider, so onTrackEnd can ignore engines
			// that are not being followed.
			p.onFinished(() -> onTrackEnd(p));
			p.onAudioError(m -> {
				status = T.get("status.audio_error", m);
				idle = true;
			});
		}
		// The session is restored before the volume is applied, so the saved volume reaches the
		// providers. lastApplied starts at -1 and force is true, so the setters always run here.
		restoreSession();
		applyVolume(true);
		// Writes the current state straight to disk on JVM exit, bypassing the dirty-flag flush of
		// tickPersist.
		Runtime.getRuntime().addShutdownHook(
				new Thread(() -> {syncSession(); SessionState.saveNow();}, "lunifymusic-save"));
	}

	/**
	 * Отсеиваем треки площадок, которых больше нет, и треки радио — их из сохранённой
	 * сессии не восстанавливаем.
	 */
	private static List<Track> known(List<Track> tracks) {
		return tracks.stream().filter(PlayerController::isKnown).toList();
	}

	private static boolean isKnown(Track t) {
		if (dev.musicplayer.lunify.RadioProvider.isRadio(t)) return false;
		return t.provider() == null || Platform.byIdOrNull(t.provider()) != null;
	}

	private void restoreSession() {
		var st = SessionState.get();
		volume = st.volume;
		shuffle = st.shuffle;
		// Сохранённой платформы может уже не быть — тогда показываем экран выбора.
		Platform lastPlatform = Platform.byIdOrNull(st.platform);
		// A saved platform that no longer maps to a registered provider yields null, which shows
		// the selection screen.
		this.platform = lastPlatform != null && providers.containsKey(lastPlatform) ? lastPlatform : null;
		try {
			// valueOf throws on a null or unknown name, and either case falls back to OFF.
			repeat = Repeat.valueOf(st.repeat);
		} catch (Exception e) {
			repeat = Repeat.OFF;
		}
		userQueue.addAll(known(st.queueTracks()));
		var saved = known(st.resultTracks());
		Track last = st.currentTrack();
		if (last != null && !isKnown(last)) last = null;
		results = saved;
		if (last != null) {
			// Если трек из последней выдачи — восстанавливаем её целиком как очередь.
			current = last;
			idle = true; // ждёт на паузе, первое воспроизведение заведёт
			// Ids are matched, not instances, because the restored current track and the restored
			// results are separate objects.
			int i = indexOf(saved, last.id());
			if (i >= 0) {
				queue = saved;
				index = i;
			} else {
				queue = List.of(last);
				index = 0;
			}
		}
	}

	private static int indexOf(List<Track> list, String id) {
		// A null id never matches, even when the searched id is null too.
		for (int i = 0; i < list.size(); i++) if (list.get(i).id() != null && list.get(i).id().equals(id)) return i;
		return -1;
	}

	private void syncSession() {
		var st = SessionState.get();
		st.volume = volume;
		st.shuffle = shuffle;
		st.repeat = repeat.name();
		st.platform = platform == null ? null : platform.id;
		st.setTrack(current);
		st.setResults(results);
		st.setQueue(new ArrayList<>(userQueue));
	}

	/** Синхронизировать сессию и пометить её на запись. */
	private void persist() {
		syncSession();
		SessionState.markDirty();
	}

	/** Периодический тик: применяет громкость с учётом игры, перечитывает изменившуюся
	 *  локальную библиотеку, сбрасывает сессию на диск и пересобирает префетч. */
	public void tickPersist() {
		applyVolume(false);
		// Библиотека изменилась — перезагружаем показанный список.
		if (showingLibrary && platform == Platform.LOCAL && local.libraryVersion() != libraryVersion) {
			libraryVersion = local.libraryVersion();
			local.likedTracks().thenAccept(this::setResults);
		}
		SessionState.flushIfDirty(2000);
		// A full prefetch rebuild runs only once every 100 ticks, on top of the rebuilds triggered
		// by actions.
		if (++prefetchTick >= 100) {
			prefetchTick = 0;
			refreshPrefetch();
		}
	}

	public boolean has(Platform p) {
		return providers.containsKey(p);
	}

	public MusicProvider provider(Platform p) {
		return providers.get(p);
	}

	/** Текущий провайдер, у которого работают кнопки play/search. */
	public MusicProvider active() {
		return platform == null ? null : providers.get(platform);
	}

	/**
	 * Провайдер, которому принадлежит трек, — не обязательно тот, чья площадка сейчас открыта.
	 * Если площадка не найдена — Яндекс.
	 */
	public MusicProvider provider(Track t) {
		// A track whose provider has no registered engine is handed to yandex rather than
		// returning null.
		MusicProvider p = t == null ? null : providers.get(Platform.byId(t.provider()));
		return p != null ? p : yandex;
	}

	/**
	 * Движок, за которым следим прямо сейчас: то, что играет (оно может быть с чужой
	 * платформы), а в тишине — та, чей экран открыт.
	 */
	public MusicProvider engine() {
		Track t = current;
		MusicProvider p = t != null ? provider(t) : active();
		return p != null ? p : yandex;
	}

	public boolean ready() {
		MusicProvider p = active();
		return p != null && p.isLoggedIn();
	}

	public synchronized void selectPlatform(Platform p) {
		if (p == null || !providers.containsKey(p)) return;
		boolean changed = platform != p;
		platform = p;
		// Lists are cleared only on a real switch. Reselecting the same platform keeps its
		// results.
		if (changed) {
			// Данные чужой площадки на экране не оставляем
			waveView = false; // станции родные для Яндекса
			trail.clear();
			tab = Tab.TRACKS;
			results = List.of();
			resultsVersion++;
		}
		persist();
		if (p == Platform.LOCAL) {
			// Пересканировать папку и, если список пуст, загрузить библиотеку
			local.refresh();
			// After a switch the results were just emptied, so the library is loaded. Reselecting
			// LOCAL with results on screen only rescans.
			if (results.isEmpty()) loadLiked();
		}
	}

	/** Выйти из текущей платформы на экран выбора. Токен не трогаем. */
	public void leavePlatform() {
		platform = null;
		persist();
	}

	// ─── Локальная площадка ──────────────────────────────────────────────

	/**
	 * Добавить пути из файлового диалога и сразу показать локальную библиотеку.
	 *
	 * @return попали ли в список хоть какие-то аудиофайлы — чтобы не показывать успех на пустом выборе
	 */
	public boolean addLocalPaths(List<java.nio.file.Path> paths) {
		// Zero audio files leaves the platform and results untouched and reports it instead.
		if (local.addPaths(paths) == 0) {
			status = T.get("status.no_audio_files");
			return false;
		}
		selectPlatform(Platform.LOCAL);
		loadLiked();
		return true;
	}

	// ─── Авторизация ─────────────────────────────────────────────────────

	public void submitToken(String text) {
		status = T.get("status.checking_token");
		yandex.submitToken(text)
				.whenComplete((v, e) -> status = e == null ? "" : T.get("status.login_failed", msg(e)));
	}

	public void loginYandexByCode() {
		status = T.get("status.code_getting");
		yandex.loginWithCode(code -> {
					yandexCode = code;
					status = "";
					copyToClipboard(code.userCode());
					dev.musicplayer.util.Browser.open(code.url());
				})
				.whenComplete((v, e) -> {
					yandexCode = null;
					// A cancelled code login, whether thrown directly or as the cause, is not
					// reported as a failure.
					if (e == null) status = "";
					else if (!(e instanceof java.util.concurrent.CancellationException)
							&& !(e.getCause() instanceof java.util.concurrent.CancellationException))
						status = T.get("status.login_failed", msg(e));
				});
	}

	public void cancelYandexCode() {
		yandex.cancelCodeLogin();
		yandexCode = null;
		status = "";
	}

	/** Положить текст в буфер обмена из любого потока — сама запись идёт в клиентском потоке. */
	public static void copyToClipboard(String text) {
		var mc = net.minecraft.client.Minecraft.getInstance();
		mc.execute(() -> mc.keyboardHandler.setClipboard(text));
	}

	public void linkSoundCloud(String text) {
		status = T.get("status.checking_token");
		soundcloud.link(text)
				.whenComplete((v, e) -> status = e == null ? "" : T.get("status.login_failed", msg(e)));
	}

	/** Вход в Спотифай по Client ID через браузер. */
	public void loginSpotify(String clientId) {
		status = T.get("status.sp_browser");
		spotify.login(clientId)
				.whenComplete((v, e) -> status = e == null ? "" : T.get("status.login_failed", msg(e)));
	}

	/** Открыть папку с музыкой в проводнике. Если ОС отказала — показать путь,
	 *  чтобы открыть руками. */
	public void openLocalFolder() {
		if (!local.openFolder())
			status = T.get("status.folder_failed", dev.musicplayer.local.LocalLibrary.defaultFolder().toAbsolutePath().normalize());
	}

	public void loginSaved(TokenStore.Account a) {
		if (a == null) return;
		status = T.get("status.logging_in", a.displayName());
		yandex.submitToken(a.token())
				.whenComplete((v, e) -> status = e == null ? "" : T.get("status.login_failed", msg(e)));
	}

	public synchronized void logout() {
		MusicProvider p = active();
		// У SoundCloud выход не трогает списки и очередь.
		if (p == soundcloud) {
			soundcloud.logout();
			status = "";
			persist();
			return;
		}
		// Platforms that need no login have nothing to log out of.
		if (p == null || !p.platform().needsLogin) return;
		// Выход с площадки останавливает и то, что на ней играет.
		boolean playingHere = current != null && provider(current) == p;
		p.logout();
		trail.clear();
		results = List.of();
		resultsVersion++;
		// Queued tracks of the logged-out provider go too, so advance cannot reach them later.
		userQueue.removeIf(t -> provider(t) == p);
		if (playingHere) {
			current = null;
			lyrics = List.of();
			lyricsLoading = false;
			queue = List.of();
			index = -1;
			history.clear();
			idle = true;
		}
		if (p == yandex) stopWave();
		status = "";
		persist();
	}

	// ─── Навигация / поиск по активной платформе ─────────────────────────

	public void search(String q) {
		if (q == null || q.isBlank()) return;
		waveView = false;
		MusicProvider p = active();
		if (p == null) return;
		showingLibrary = false;
		status = T.get("status.searching");
		trail.clear();
		// Яндекс показывает и исполнителей/альбомы/плейлисты, не только треки.
		if (p == yandex) {
			yandex.searchAll(q.trim()).whenComplete((all, e) -> {
				if (e != null) {
					status = T.get("status.search_error", msg(e));
					return;
				}
				artists = all.artists();
				albums = all.albums();
				playlists = all.playlists();
				setResults(all.tracks());
				// Priority is tracks, then artists, then albums. Playlists alone never pick their
				// tab, and they are also ignored for the "nothing found" status.
				tab = !all.tracks().isEmpty() ? Tab.TRACKS : !all.artists().isEmpty() ? Tab.ARTISTS : !all.albums().isEmpty() ? Tab.ALBUMS : Tab.TRACKS;
				status = all.tracks().isEmpty() && all.artists().isEmpty() && all.albums().isEmpty() ? T.get("status.nothing_found") : "";
			});
			return;
		}
		// Спотифай отдаёт треки и плейлисты в одном ответе.
		if (p == spotify) {
			spotify.searchAll(q.trim()).whenComplete((all, e) -> {
				if (e != null) {
					status = T.get("status.search_error", msg(e));
					return;
				}
				artists = List.of();
				albums = List.of();
				// Первым — свой плейлист.
				List<MusicEntity> pls = new ArrayList<>();
				pls.add(MusicEntity.MINE);
				pls.addAll(all.playlists());
				playlists = pls;
				setResults(all.tracks());
				tab = all.tracks().isEmpty() && !all.playlists().isEmpty() ? Tab.PLAYLISTS : Tab.TRACKS;
				status = all.tracks().isEmpty() && all.playlists().isEmpty() ? T.get("status.nothing_found") : "";
			});
			return;
		}
		p.search(q.trim()).whenComplete((r, e) -> {
			if (e != null) {
				status = T.get("status.search_error", msg(e));
				return;
			}
			setResults(r);
			status = r.isEmpty() ? T.get("status.nothing_found") : "";
		});
	}

	public void loadLiked() {
		waveView = false;
		trail.clear();
		tab = Tab.TRACKS;
		MusicProvider p = active();
		if (p == null) return;
		showingLibrary = p == local;
		// Recorded even for other platforms, so tickPersist does not reload right after switching
		// to LOCAL.
		libraryVersion = local.libraryVersion();
		status = T.get("status.loading");
		p.likedTracks().whenComplete((r, e) -> {
			if (e != null) {
				status = T.get("status.error", msg(e));
				return;
			}
			setResults(r);
			status = r.isEmpty() ? T.get("status.empty_list", p.likedLabel()) : "";
		});
	}

	public void open(MusicEntity e) {
		if (e == null) return;
		status = T.get("status.opening");
		// На площадке Спотифая открывает Спотифай, иначе — Яндекс
		((platform == Platform.SPOTIFY ? spotify.open(e) : yandex.open(e)))
				.whenComplete((pg, ex) -> {
					if (ex != null) {
						status = T.get("status.error", msg(ex));
						return;
					}
					waveView = false;
					trail.add(pg);
					tab = Tab.TRACKS;
					status = pg.tracks().isEmpty() && pg.entities().isEmpty() ? T.get("status.nothing_found") : "";
				});
	}

	public void back() {
		if (!trail.isEmpty()) trail.remove(trail.size() - 1);
		tab = Tab.TRACKS;
	}

	/** Кнопка «▶ всё» — играть страницу целиком с первого трека. */
	public void playAll(Page pg) {
		if (pg == null || pg.tracks().isEmpty()) return;
		playFrom(pg.tracks(), 0);
	}

	/* ─── артист и альбом трека ── */

	/**
	 * Открыть исполнителя трека: ищем по первому имени, берём точное совпадение,
	 * иначе первого найденного.
	 */
	public void openArtistOf(Track t) {
		if (t == null || t.artist() == null || t.artist().isBlank() || !isYandex(t)) return;
		// Only the first credited name is searched: "A, B" becomes "A".
		String name = t.artist().split(",")[0].trim();
		status = T.get("status.opening");
		yandex.searchAll(name).whenComplete((all, ex) -> {
			if (ex != null) {
				status = T.get("status.error", msg(ex));
				return;
			}
			var best = all.artists().stream()
					.filter(a -> a.title().equalsIgnoreCase(name)).findFirst()
					.orElse(all.artists().isEmpty() ? null : all.artists().get(0));
			if (best == null) {
				status = T.get("status.nothing_found");
				return;
			}
			open(best);
		});
	}

	public void openAlbumOf(Track t) {
		if (t == null || t.album() == null || t.album().isBlank() || !isYandex(t)) return;
		String album = t.album();
		status = T.get("status.opening");
		// «артист + альбом» уверенно ловит именно этот диск, а не просто однофамильца
		yandex.searchAll((t.artist() == null ? "" : t.artist().split(",")[0].trim() + " ") + album).whenComplete((all, ex) -> {
			if (ex != null) {
				status = T.get("status.error", msg(ex));
				return;
			}
			var best = all.albums().stream()
					.filter(a -> a.title().equalsIgnoreCase(album)).findFirst()
					.orElse(all.albums().isEmpty() ? null : all.albums().get(0));
			if (best == null) {
				status = T.get("status.nothing_found");
				return;
			}
			open(best);
		});
	}

	private static boolean isYandex(Track t) {
		// Трек без провайдера считаем яндексовым
		return t.provider() == null || "yandex".equals(t.provider());
	}

	private void setResults(List<Track> r) {
		results = r;
		resultsVersion++;
		persist();
	}

	public synchronized void playFrom(List<Track> list, int i) {
		// An out-of-range index does nothing. It does not stop the wave or replace the queue.
		if (i < 0 || i >= list.size()) return;
		// The wave is stopped before the queue is replaced, otherwise advance would keep handing
		// out wave tracks.
		stopWave(); // явное воспроизведение важнее фоновой ленты — волна замолкает
		queue = list;
		index = i;
		history.clear();
		shufflePlan.clear();
		playTrack(list.get(i));
	}

	private void playTrack(Track t) {
		// Трек радио играет провайдер радио.
		if (dev.musicplayer.lunify.RadioProvider.isRadio(t)) {
			radio.play(t);
			return;
		}
		// Сообщаем радио-клиенту, что играем своё.
		dev.musicplayer.lunify.RadioClient.I.onOwnPlayback();
		current = t;
		idle = false;
		persist();
		lyrics = List.of();
		lyricsLoading = true;
		status = T.get("status.loading_track");
		MusicProvider p = provider(t);
		// Останавливаем движки остальных площадок.
		for (MusicProvider other : providers.values()) if (other != p) other.stop();
		p.play(t).whenComplete((v, e) -> {
			// Трек уже переключили — результат старой загрузки не нужен
			if (current != t) return;
			if (e != null) status = T.get("status.play_failed", msg(e));
			else status = SoundCloudProvider.isPreviewOnly(t.id()) && p == soundcloud
					? T.get("status.sc_preview") : "";
		});
		refreshPrefetch();
		fetchLyrics(t, p, 0);
	}

	/** Свой файл текста от игрока — перекрывает автоматику. */
	public void importLyrics(java.nio.file.Path file) {
		Track t = current;
		if (t == null) {
			status = T.get("status.lyrics_need_track");
			return;
		}
		try {
			lyrics = dev.musicplayer.lyrics.TrackLyrics.importFile(t, file);
			lyricsLoading = false;
			status = T.get("status.lyrics_saved");
		} catch (java.io.IOException e) {
			status = T.get("status.lyrics_bad_file", msg(e));
		}
	}

	/** Стираем свой текст — и заново подбираем автоматический. */
	public void removeCustomLyrics() {
		Track t = current;
		if (t == null) return;
		dev.musicplayer.lyrics.TrackLyrics.removeCustom(t);
		lyrics = List.of();
		lyricsLoading = true;
		status = T.get("status.lyrics_removed");
		fetchLyrics(t, provider(t), 0);
	}

	// Текст находится не всегда с первого запроса — повторяем с растущими паузами.
	private static final long[] LYRICS_RETRY_MS = {6000L, 20000L, 60000L};
	private static final java.util.concurrent.ScheduledExecutorService LYRICS_RETRY =
			java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
				Thread th = new Thread(r, "lunifymusic-lyrics-retry");
				th.setDaemon(true);
				return th;
			});

	private void fetchLyrics(Track t, MusicProvider p, int attempt) {
		dev.musicplayer.lyrics.LyricsService.fetch(t, p).whenComplete((l, e) -> {
			// Compared by identity. Switching away and back to the same Track object lets an old
			// answer through.
			if (current != t) return; // успели переключить — этот ответ уже никому не нужен
			List<LyricLine> got = e == null && l != null ? l : List.of();
			if (!got.isEmpty()) {
				lyrics = got;
				lyricsLoading = false;
				return;
			}
			// Retries are attempts 1 to 3, after 6, 20 and 60 seconds. That is at most four
			// fetches over about 86 seconds before lyricsLoading drops.
			if (attempt >= LYRICS_RETRY_MS.length) {
				lyricsLoading = false; // честно сдались — UI перестаёт писать «подбираю»
				return;
			}
			LYRICS_RETRY.schedule(() -> {
				// Checked again when the timer fires, because the track may have changed during
				// the wait.
				if (current == t) fetchLyrics(t, p, attempt + 1);
			}, LYRICS_RETRY_MS[attempt], java.util.concurrent.TimeUnit.MILLISECONDS);
		});
	}

	/**
	 * Конец трека. Реагируем только на движок, за которым следим сейчас.
	 */
	private void onTrackEnd(MusicProvider source) {
		// Finish events from engines that are not followed right now, such as a stopped one, are
		// ignored.
		if (source != engine()) return;
		Track t = current;
		if (repeat == Repeat.ONE && t != null) {
			playTrack(t);
			return;
		}
		advance(false);
	}

	public void next() {
		if (dev.musicplayer.lunify.RadioProvider.isRadio(current)) {
			radio.next();
			return;
		}
		advance(true);
	}

	/**
	 * Сделать трек радио текущим: остальные движки останавливаются. Без {@code exclusive}
	 * своё воспроизведение не перебиваем.
	 */
	public synchronized void followRadio(Track t, boolean exclusive) {
		Track cur = current;
		// Этот трек уже играет.
		if (cur != null && cur.id().equals(t.id()) && !idle) return;
		// Without exclusive, radio only takes over when idle, when nothing is current, or when the
		// current track is itself radio.
		if (!exclusive && cur != null && !idle && !dev.musicplayer.lunify.RadioProvider.isRadio(cur)) return;
		// Radio keeps sounding and every other engine stops.
		for (MusicProvider other : providers.values()) if (other != radio) other.stop();
		current = t;
		idle = false;
		lyrics = List.of();
		lyricsLoading = true;
		status = "";
		fetchLyrics(t, radio, 0);
	}

	/** Отпустить трек радио, если он текущий. */
	public synchronized void unfollowRadio() {
		if (!dev.musicplayer.lunify.RadioProvider.isRadio(current)) return;
		current = null;
		idle = true;
		lyrics = List.of();
		lyricsLoading = false;
	}

	private synchronized void advance(boolean manual) {
		// The manual queue always wins, even over the wave and repeat ONE skips through next().
		if (!userQueue.isEmpty()) {
			Track t = userQueue.remove(0);
			playTrack(t);
			return;
		}
		if (waveActive) {
			waveAdvance(manual);
			return;
		}
		List<Track> q = queue;
		int n = q.size();
		if (n == 0) return;
		int ni;
		if (shuffle && n > 1) {
			// The current index is pushed so prev can return to it. The history is capped at the
			// 50 most recent steps.
			history.push(index);
			while (history.size() > 50) history.removeLast();
			fillShufflePlan(n);
			// fillShufflePlan always leaves three entries, so pollFirst never returns null here.
			ni = shufflePlan.pollFirst();
		} else {
			ni = index + 1;
			if (ni >= n) {
				// Reaching the end by itself without ALL stops playback. A manual next wraps to
				// the first track.
				if (repeat != Repeat.ALL && !manual) {
					// Список кончился сам — просто тормозим, не перематываем в начало молча
					idle = true;
					status = "";
					return;
				}
				ni = 0;
			}
		}
		index = ni;
		playTrack(q.get(ni));
	}

	public synchronized void prev() {
		if (dev.musicplayer.lunify.RadioProvider.isRadio(current)) {
			radio.prev();
			return;
		}
		List<Track> q = queue;
		if (q.isEmpty() && !waveActive) return;
		// More than 3 seconds into a track, prev restarts it instead of stepping back.
		if (!idle && engine().positionMs() > 3000) {
			engine().seek(0);
			return;
		}
		if (waveActive) {
			wavePrev();
			return;
		}
		// Шаг назад сбрасывает план перемешивания.
		shufflePlan.clear();
		if (shuffle && !history.isEmpty()) index = history.pop();
		else index = (index - 1 + q.size()) % q.size();
		playTrack(q.get(index));
	}

	/**
	 * Переоткрыть аудио текущего трека: перемотка на текущую позицию.
	 */
	public void reopenAudio() {
		if (current == null || idle) return;
		MusicProvider p = engine();
		p.seek(p.positionMs());
	}

	public void togglePause() {
		if (current == null) return;
		if (idle) {
			playTrack(current);
			return;
		}
		MusicProvider p = engine();
		if (p.isPlaying()) p.pause();
		else p.resume();
	}

	public void seekBy(long deltaMs) {
		if (current == null || idle) return;
		seekTo(engine().positionMs() + deltaMs);
	}

	/**
	 * Абсолютная перемотка: не дальше, чем за полсекунды до конца трека.
	 */
	public void seekTo(long ms) {
		Track t = current;
		if (t == null || idle) return;
		long dur = t.durationMs() > 0 ? t.durationMs() : Long.MAX_VALUE;
		// Clamped to 0 and to half a second before the end. With a duration of 180000 and a target
		// of 200000 the seek goes to 179500. An unknown duration (0 or less) leaves only the lower
		// bound.
		engine().seek(Math.max(0, Math.min(dur - 500, ms)));
	}

	public synchronized void toggleShuffle() {
		shuffle = !shuffle;
		history.clear();
		shufflePlan.clear();
		persist();
		refreshPrefetch();
	}

	public void cycleRepeat() {
		// Cycles OFF, ALL, ONE, then back to OFF.
		repeat = Repeat.values()[(repeat.ordinal() + 1) % Repeat.values().length];
		persist();
		refreshPrefetch();
	}

	public List<Track> queueSnapshot() {
		return new ArrayList<>(userQueue);
	}

	public void addToQueue(Track t) {
		if (t == null) return;
		userQueue.add(t);
		persist();
		refreshPrefetch();
	}

	/** «Следующим в очереди» — ставим в голову userQueue. */
	public void playNext(Track t) {
		if (t == null) return;
		userQueue.add(0, t);
		persist();
		refreshPrefetch();
	}

	/** Убрать трек из очереди. */
	public void queueRemove(int i) {
		if (i < 0 || i >= userQueue.size()) return;
		userQueue.remove(i);
		persist();
		refreshPrefetch();
	}

	public synchronized void queueMoveUp(int i) {
		if (i <= 0 || i >= userQueue.size()) return;
		Track t = userQueue.remove(i);
		userQueue.add(i - 1, t);
		persist();
		refreshPrefetch();
	}

	public void playQueued(int i) {
		if (i < 0 || i >= userQueue.size()) return;
		// Не advance(): этот трек играет вне плана
		Track t = userQueue.remove(i);
		playTrack(t);
	}

	/** Убрать локальный трек из библиотеки. */
	public void removeLocal(Track t) {
		if (local.remove(t.id()))
			status = T.get("status.local_removed", t.title());
	}

	public void clearQueue() {
		userQueue.clear();
		persist();
		refreshPrefetch();
	}

	/* ─── Моя волна ── */

	/** Запустить личную волну пользователя. */
	public synchronized void startWave() {
		startWave("user:onyourwave");
	}

	/** Запустить станцию из каталога. */
	public synchronized void startStation(MusicEntity station) {
		// Clicking the station that is already playing or starting only shows it.
		if (station.id().equals(waveSeed) && (waveActive || waveLoading)) {
			waveView = true; // повторный клик по уже играющей станции — просто показать её
			return;
		}
		stopWave(); // переключение станции — чистый старт, а не дописывание в чужой поток
		startWave(station.id());
	}

	private synchronized void startWave(String seed) {
		waveView = true;
		// While a wave is running or starting, this only switches the view. The seed is not
		// replaced.
		if (waveActive || waveLoading) return;
		waveLoading = true;
		waveSeed = seed;
		status = T.get("status.wave_starting");
		yandex.waveStart(seed).whenComplete((b, e) -> {
			waveLoading = false;
			// пока волна стартовала, успели сменить станцию — этот batch уже не наш
			if (!seed.equals(waveSeed)) return;
			if (e != null) {
				status = T.get("status.wave_failed", msg(e));
				waveView = false;
				return;
			}
			if (b.tracks().isEmpty()) {
				status = T.get("status.wave_empty");
				waveView = false;
				return;
			}
			synchronized (this) {
				// Checked again under the lock, because stopWave can run between the first check
				// and here.
				if (!seed.equals(waveSeed)) return; // волну выключили, пока шёл ответ
				// Ручная очередь играла бы раньше волны — очищаем её.
				userQueue.clear();
				waveSession = b.sessionId();
				waveBatch = b.batchId();
				waveQueue.clear();
				waveHistory.clear();
				waveSeen.clear();
				waveQueue.addAll(b.tracks());
				waveActive = true;
				status = "";
				yandex.waveFeedback(waveSession, waveBatch, "radioStarted", null, 0);
				playWaveTrack(waveQueue.remove(0));
			}
		});
	}

	/** Волна выключена полностью: поток, сессия, очередь — одним кликом. */
	public synchronized void stopWave() {
		waveActive = false;
		waveLoading = false;
		waveView = false;
		waveSeed = null; // ответ на уже идущий старт больше не наш
		waveSession = null;
		waveBatch = null;
		waveQueue.clear();
		waveHistory.clear();
		waveSeen.clear();
	}

	/** Кнопка волны: если она играет и на экране — стоп, иначе запуск. */
	public void toggleWave() {
		if (waveActive && waveView) stopWave();
		else startWave();
	}

	/** Для UI — текущий трек + очередь волны; {@code waveQueue} не трогаем. */
	public List<Track> waveSnapshot() {
		List<Track> out = new ArrayList<>();
		Track c = current;
		if (c != null) out.add(c);
		out.addAll(waveQueue);
		return out;
	}

	/** Станции ленивы — на каталог не ходим, пока игрок не открыл вкладку волны. */
	public void loadStations() {
		// Loads only once. An empty catalogue leaves stations empty, so the next call asks again.
		if (stationsLoading || !stations.isEmpty()) return;
		stationsLoading = true;
		yandex.waveStations().whenComplete((list, e) -> {
			stationsLoading = false;
			if (e != null) {
				status = T.get("status.error", msg(e));
				return;
			}
			stations = list;
		});
	}

	/** Что в пачке ещё свежо: не видели и уже не стоит в очереди. Если свежего нет — отдаём пачку как есть. */
	private List<Track> fresh(List<Track> in) {
		List<Track> out = new ArrayList<>();
		for (Track t : in)
			if (t.id() != null && !waveSeen.contains(t.id())
					&& waveQueue.stream().noneMatch(q -> t.id().equals(q.id())))
				out.add(t);
		// When the whole batch is already seen or queued, it is returned unchanged so the wave
		// never runs dry.
		return out.isEmpty() ? in : out;
	}

	/**
	 * Id для запроса следующей пачки: последние 10 прослушанных и всё, что уже стоит в очереди.
	 */
	private List<String> waveHistoryIds() {
		List<String> ids = new ArrayList<>(waveSeen);
		// Keeps the last 10 seen ids: with 25 seen, positions 15 through 24.
		ids = ids.subList(Math.max(0, ids.size() - 10), ids.size());
		ids = new ArrayList<>(ids);
		for (Track t : waveQueue) if (t.id() != null && !ids.contains(t.id())) ids.add(t.id());
		return ids;
	}

	/** Одна общая точка запуска трека волны. */
	private void playWaveTrack(Track t) {
		if (t.id() != null) {
			// waveSeen holds at most WAVE_SEEN_MAX ids, and the oldest is dropped first.
			waveSeen.add(t.id());
			while (waveSeen.size() > WAVE_SEEN_MAX) waveSeen.removeFirst();
		}
		playTrack(t);
		yandex.waveFeedback(waveSession, waveBatch, "trackStarted", t.id(), 0);
		topUpWave(t);
	}

	/**
	 * Заранее подгружаем следующую пачку, пока в очереди меньше 4 треков.
	 * Если запрос уже идёт — второй не шлём.
	 */
	private void topUpWave(Track justStarted) {
		// Tops up only while fewer than 4 tracks are queued, and only one request is in flight at
		// a time.
		if (!waveActive || waveFetching || waveQueue.size() >= 4) return;
		waveFetching = true;
		// The session is captured now. If the answer arrives under another session it is
		// discarded.
		final String sid = waveSession; // ответ придёт, когда сессия уже могла смениться
		// The tail of the queue, or the track just started, is captured so the batch does not
		// repeat it right after.
		final Track last = waveQueue.isEmpty() ? justStarted : waveQueue.get(waveQueue.size() - 1);
		yandex.waveMore(sid, waveSeed, waveHistoryIds()).whenComplete((b, e) -> {
			waveFetching = false;
			if (e != null) {
				status = T.get("status.wave_no_answer", msg(e));
				// If advance was waiting on this request, nothing can play, so the player goes
				// idle.
				if (waveStalled) idle = true; // следующий ждал этот ответ — играть нечего
				waveStalled = false;
				return;
			}
			if (!waveActive || !sid.equals(waveSession)) return; // волна остановлена или сессия сменилась
			waveSession = b.sessionId();
			waveBatch = b.batchId();
			for (Track t : fresh(b.tracks()))
				if (t.id() != null && !t.id().equals(last.id())) waveQueue.add(t);
			refreshPrefetch(); // надо прогреть и новичков очереди
			// The stalled flag is set by waveAdvance when it found the queue empty during this
			// fetch.
			if (waveStalled && !waveQueue.isEmpty()) {
				// следующий ждал именно этот ответ
				waveStalled = false;
				synchronized (this) {
					status = "";
					playWaveTrack(waveQueue.remove(0));
				}
			}
		});
	}

	private synchronized void waveAdvance(boolean skipped) {
		Track prev = current;
		if (prev != null) {
			yandex.waveFeedback(waveSession, waveBatch,
					skipped ? "skip" : "trackFinished", prev.id(), yandex.positionMs() / 1000.0);
			waveHistory.push(prev);
			while (waveHistory.size() > 20) waveHistory.removeLast();
		}
		if (!waveQueue.isEmpty()) {
			playWaveTrack(waveQueue.remove(0));
			return;
		}
		// Очередь пуста, но подгрузка уже идёт — ждём её ответа, второй запрос не шлём.
		if (waveFetching) {
			waveStalled = true;
			status = T.get("status.wave_next");
			return;
		}
		waveFetching = true;
		waveLoading = true;
		final String sid = waveSession;
		yandex.waveMore(sid, waveSeed, waveHistoryIds()).whenComplete((b, e) -> {
			waveFetching = false;
			waveLoading = false;
			if (e != null) {
				status = T.get("status.wave_no_answer", msg(e));
				idle = true;
				return;
			}
			synchronized (this) {
				// An empty batch leaves the wave silent, but waveActive stays set.
				if (!waveActive || !sid.equals(waveSession) || b.tracks().isEmpty()) return;
				waveSession = b.sessionId();
				waveBatch = b.batchId();
				waveQueue.addAll(fresh(b.tracks()));
				status = "";
				playWaveTrack(waveQueue.remove(0));
			}
		});
	}

	/** Кнопка «назад» при волне: честный возврат по тому, что реально звучало. */
	private void wavePrev() {
		Track back = waveHistory.poll();
		if (back == null) {
			// With no history, back only restarts the current track.
			yandex.seek(0); // первый трек сессии — назад, считай, нельзя
			return;
		}
		Track cur = current;
		// The current track goes back to the head of the queue, so next plays it again.
		if (cur != null) waveQueue.add(0, cur); // текущий не теряем — встанет следующим
		playTrack(back);
	}

	/** Клик по плашке в очереди волны — перескочить на N-й вперёд. */
	public synchronized void playWaveIndex(int i) {
		// i counts from 1. i = 1 plays the head, and i = 3 drops two tracks, then plays the third.
		if (!waveActive || i <= 0 || i > waveQueue.size()) return;
		Track cur = current;
		if (cur != null)
			yandex.waveFeedback(waveSession, waveBatch, "skip", cur.id(), yandex.positionMs() / 1000.0);
		for (int k = 0; k < i - 1; k++) {
			waveQueue.remove(0);
		}
		playWaveTrack(waveQueue.remove(0));
	}

	/** Дизлайк текущего трека + мгновенный перескок. */
	public void waveDislike() {
		Track t = current;
		if (t == null || !waveActive) return;
		yandex.dislike(t).whenComplete((v, e) -> {
			if (e != null) status = T.get("status.dislike_failed", msg(e));
		});
		// next() leads to waveAdvance with skip feedback, so the dislike is followed by a skip.
		next();
	}

	private void fillShufflePlan(int n) {
		// The plan continues from its last planned index, or from the current one when empty.
		int last = shufflePlan.isEmpty() ? index : shufflePlan.peekLast();
		// Keeps three indices ahead. advance takes from the front, and refreshPrefetch warms the
		// same three.
		while (shufflePlan.size() < 3) {
			int c;
			// Не ставим один и тот же трек дважды подряд
			do {
				c = rnd.nextInt(n);
			} while (c == last && n > 1);
			shufflePlan.addLast(c);
			last = c;
		}
	}


	/* ─── кэш: заполнение и прогрев ── */

	/** Процент загрузки текущего трека; −1 — трека нет. */
	public int loadingPercent() {
		Track t = current;
		return t == null ? -1 : provider(t).loadPercent(t.id());
	}

	/**
	 * Пересобрать список треков для прогрева у провайдера текущего трека: сначала ручная
	 * очередь, затем волна или следующие треки основного списка.
	 */
	public synchronized void refreshPrefetch() {
		Track cur = current;
		// With nothing playing, every provider's prefetch list and keep set are cleared.
		if (cur == null || idle) {
			// Ничего не играет — прогрев не нужен.
			for (MusicProvider p : providers.values()) p.setPrefetch(null, List.of(), Set.of());
			return;
		}
		int count = PlayerConfig.get().prefetchCount;
		List<Track> ahead = new ArrayList<>();
		Set<String> keep = new HashSet<>();
		keep.add(cur.id());

		for (Track t : userQueue) {
			if (ahead.size() >= count) break;
			ahead.add(t);
		}
		if (waveActive) {
			for (Track t : waveQueue) {
				if (ahead.size() >= count) break;
				ahead.add(t);
			}
		} else if (repeat != Repeat.ONE) {
			List<Track> q = queue;
			int n = q.size();
			if (n > 0) {
				if (shuffle && n > 1) {
					fillShufflePlan(n);
					for (int idx : shufflePlan) {
						if (ahead.size() >= count) break;
						// Indices beyond the current list length are skipped rather than read.
						if (idx < n) ahead.add(q.get(idx));
					}
				} else {
					// Looks at most n - 1 steps ahead. With index 8, 10 tracks, count 5 and ALL,
					// this gives 9, 0, 1, 2, 3. Without ALL it gives only 9.
					for (int k = 1; k < n && ahead.size() < count; k++) {
						int ni = index + k;
						if (ni >= n) {
							if (repeat != Repeat.ALL) break;
							ni %= n;
						}
						ahead.add(q.get(ni));
					}
				}
				// При повторе всего списка держим в кэше до 40 первых треков.
				if (repeat == Repeat.ALL)
					for (int k = 0; k < Math.min(n, 40); k++) keep.add(q.get(k).id());
			}
		}

		// Lyrics are warmed for the next track before the owner filter, so they are warmed
		// whatever its platform.
		if (!ahead.isEmpty()) dev.musicplayer.lyrics.LyricsService.prefetch(ahead.get(0), provider(ahead.get(0)));
		// Прогреваем только треки того же провайдера.
		MusicProvider owner = provider(cur);
		// Tracks of other providers cannot be warmed by this engine and are removed.
		ahead.removeIf(t -> provider(t) != owner);
		owner.setPrefetch(cur.id(), ahead, keep);
	}


	/* ─── любимое ── */

	/** Поддерживает ли провайдер трека лайки. */
	public boolean canLike(Track t) {
		return t != null && provider(t).supportsLikes();
	}

	/** Лайкнул ли. */
	public boolean isLiked(Track t) {
		return canLike(t) && provider(t).isLiked(t.id());
	}

	/** Лайкнуть/разлайкнуть текущий трек, ошибку пишем в статус. */
	public void toggleLike() {
		Track t = current;
		if (!canLike(t)) return;
		MusicProvider p = provider(t);
		boolean like = !p.isLiked(t.id());
		p.setLiked(t, like).whenComplete((v, e) -> {
			if (e != null) status = T.get("status.like_failed", msg(e));
		});
	}

	/* ─── громкость ── */

	/** Изменить громкость на дельту, с зажимом в 0..1 и сохранением. */
	public void changeVolume(float delta) {
		setVolume(volume + delta);
	}

	/** Задать громкость точно, зажим 0..1 + сохранение. */
	public void setVolume(float v) {
		// Any input is clamped to 0..1: 1.3 becomes 1, and -0.2 becomes 0.
		volume = Math.max(0f, Math.min(1f, v));
		SessionState.get().volume = volume;
		SessionState.markDirty();
		applyVolume(true);
	}

	/** Беззвучие одной кнопкой: замолкает, помня свою громкость, а повторный клик
	 *  возвращает её обратно. */
	public void toggleMute() {
		var st = SessionState.get();
		if (volume > 0) {
			// The level is kept in the session, so unmuting after a restart still restores it.
			st.preMuteVolume = volume;
			setVolume(0f);
		} else {
			setVolume(st.preMuteVolume);
		}
	}

	/** Применить громкость к провайдерам с учётом громкости игры (force=true — обязательно
	 *  после явной правки {@code volume}, иначе сравнение с lastApplied не увидит перемену). */
	private void applyVolume(boolean force) {
		float eff = volume * dev.musicplayer.audio.GameVolume.factor();
		// Changes below 0.002 are skipped, so the periodic tick does not call setters on tiny
		// drift of the game volume.
		if (!force && Math.abs(eff - lastApplied) < 0.002f) return;
		lastApplied = eff;
		// Спотифаю — своя громкость без множителя игры, остальным — эффективная.
		for (MusicProvider p : providers.values()) p.setVolume(p == spotify ? volume : eff);
	}

	private static String msg(Throwable e) {
		// Every error shown to the user is also logged with its stack trace.
		MusicPlayerMod.LOGGER.warn("Lunify Music error", e);
		Throwable c = e;
		// Unwraps future wrappers: a CompletionException around IOException("timeout") gives
		// "timeout". Without a message, the simple class name is used.
		while (c.getCause() != null && (c instanceof java.util.concurrent.CompletionException
				|| c instanceof java.util.concurrent.ExecutionException)) {
			c = c.getCause();
		}
		return c.getMessage() != null ? c.getMessage() : c.getClass().getSimpleName();
	}
}
