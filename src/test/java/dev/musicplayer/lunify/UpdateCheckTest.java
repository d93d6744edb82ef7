/*
 * Checks that the update check posts one chat notice when the site's build is newer than the
 * running one, and none when it is equal. `UpdateCheck.start` does the lookup on its own thread,
 * and `check` waits for that thread to end. Only then does `UpdateCheck.tick` turn the result into
 * a chat line for the client player set up here.
 */
package dev.musicplayer.lunify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.musicplayer.TestDirs;


import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

import org.junit.jupiter.api.Test;

import standin.web.WebServer;

/** The update check asks the site over HTTPS and says so once in chat when there is a newer build. */
class UpdateCheckTest {

    static void check() throws InterruptedException {
        UpdateCheck.start();
        // The lookup runs on a thread named `lunifymusic-update`. Joining it makes the result
        // ready before `tick` reads it, so the assertions don't race the request.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("lunifymusic-update")) t.join();
    }

    @Test
    void newerVersionGivesOneChatLineAndAnEqualOneNone() throws Exception {
        TestDirs.init();
        WebServer web = TestDirs.web();
        try {
            Minecraft mc = Minecraft.getInstance();
            mc.level = new ClientLevel();
            mc.player = new LocalPlayer(mc.level, null);
            assertEquals("1.0.0", UpdateCheck.current());

            web.site.version = "1.0.0";
            check();
            // With the site at the same version, a tick has nothing to post and chat stays empty.
            UpdateCheck.tick();
            assertEquals(0, mc.gui.chatListener().messages().size());

            web.site.version = "1.1.0";
            check();
            UpdateCheck.tick();
            // Ticking twice while the count stays at one shows that the notice is delivered only
            // once per found update.
            UpdateCheck.tick();
            assertEquals(1, mc.gui.chatListener().messages().size());
            String line = mc.gui.chatListener().messages().get(0).getString();
            assertTrue(line.contains("1.1.0") && line.contains("1.0.0"), line);
        } finally {
            web.stop();
        }
    }
}
