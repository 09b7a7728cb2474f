/*
 * Checks /ft tab completion of sub-commands, online player names and talisman ids. Each list is
 * filtered by the typed prefix and by the sender's permissions, and matching ignores case.
 */
package ft.keraune.funtalismans;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.server.SPlayer;

/** J5: tab completion of /ft. */
class TabCompletionTest extends ServerTest {

    @Test
    void completesSubCommandsPlayersAndTalismanIdsByPrefix() {
        boot();
        SPlayer op = op("Op");
        server.join("Steve");
        // An operator sees every sub-command. "R" and "GIVE st" show that both the sub-command
        // word and the prefix are matched regardless of case.
        assertEquals(List.of("give", "reload", "update"), server.tabComplete(op, "ft "));
        assertEquals(List.of("reload"), server.tabComplete(op, "ft R"));
        assertEquals(List.of("Op", "Steve"), server.tabComplete(op, "ft give "));
        assertEquals(List.of("Steve"), server.tabComplete(op, "ft GIVE st"));
        assertEquals(List.of("guardian-vest", "sphere-ikara", "tal-mraka", "tal-yarosti", "totem-phoenix"),
                server.tabComplete(op, "ft give Steve "));
        assertEquals(List.of("tal-mraka", "tal-yarosti"), server.tabComplete(op, "ft give Steve TAL-"));
        // A trailing space after the talisman id, or after reload, asks for an argument the
        // command does not take, so nothing is offered.
        assertEquals(List.of(), server.tabComplete(op, "ft give Steve tal-mraka "));
        assertEquals(List.of(), server.tabComplete(op, "ft reload "));
    }

    @Test
    void offersOnlyWhatTheSenderMayUse() {
        boot();
        SPlayer guest = server.join("Guest");
        // A player without permissions is offered nothing. Granting only funtalismans.update
        // unlocks just that sub-command, and give's arguments stay empty because give is still not
        // permitted.
        assertEquals(List.of(), server.tabComplete(guest, "ft "));
        guest.setPermission("funtalismans.update", true);
        assertEquals(List.of("update"), server.tabComplete(guest, "ft "));
        assertEquals(List.of(), server.tabComplete(guest, "ft give "));
        assertEquals(List.of(), server.tabComplete(guest, "ft give Guest "));
    }
}
