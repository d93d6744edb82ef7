package dev.musicplayer.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import dev.musicplayer.TestDirs;
import dev.musicplayer.compat.Game;
import dev.musicplayer.controller.PlayerController;
import dev.musicplayer.model.Platform;
import dev.musicplayer.util.T;

import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;

import org.junit.jupiter.api.Test;

import standin.host.Host;

/** The player's Yandex sign-in form turns an empty token away with the code's own words. */
class PlayerScreenTest {

    @Test
    void emptyYandexTokenShowsItsError() throws Exception {
        Host host = TestDirs.host();
        PlayerController ctl = PlayerController.I;
        ctl.selectPlatform(Platform.YANDEX);
        AbstractWidget lunify = Game.screen().children().get(0);
        host.run("click " + (lunify.getX() + 2) + " " + (lunify.getY() + 2));
        assertInstanceOf(PlayerScreen.class, Game.screen());

        List<AbstractWidget> w = Game.screen().children();
        AbstractWidget confirm = w.get(w.indexOf(w.stream().filter(c -> c instanceof EditBox).findFirst().orElseThrow()) + 1);
        host.run("click " + (confirm.getX() + 2) + " " + (confirm.getY() + 2));
        String error = T.get("status.login_failed", T.get("err.ya_no_token"));
        TestDirs.waitFor(() -> ctl.status.equals(error), 5000, () -> ctl.status);
        assertFalse(ctl.yandex.isLoggedIn());
    }
}
